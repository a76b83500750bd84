/*
 * Request body that JAXB binds from its fields, or that is derived from a SignDataInputModel so a
 * data-signing request can run as a PDF signing. Only the PIN has a setter, and every other field
 * is fixed once the object is built.
 */
package md.cts.moldsign.transferobjects.models;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Body of POST /sign/pdf: sign originalFile into saveToPath with the card key of the certificate
 * (signFormat PAdES, or PAdES-T for a signature time-stamp).
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class SignPdfInputModel {

    private CertificateModel certificate;
    private String pin;
    private String originalFile;
    private String saveToPath;
    private String signFormat;

    public SignPdfInputModel() {
    }

    /**
     * Takes the certificate, PIN and sign format from the data request and shares its
     * CertificateModel object. Only the two paths come from the caller.
     */
    public SignPdfInputModel(SignDataInputModel input, String originalFile, String saveToPath) {
        this.certificate = input.getCertificate();
        this.pin = input.getPin();
        this.signFormat = input.getSignFormat();
        this.originalFile = originalFile;
        this.saveToPath = saveToPath;
    }

    public CertificateModel getCertificate() {
        return certificate;
    }

    public String getPin() {
        return pin;
    }

    public void setPin(String pin) {
        this.pin = pin;
    }

    public String getOriginalFile() {
        return originalFile;
    }

    public String getSaveToPath() {
        return saveToPath;
    }

    public String getSignFormat() {
        return signFormat;
    }
}
