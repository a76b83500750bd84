/*
 * Request body that JAXB binds from its fields, or that is built from a SignDataInputModel to
 * reuse that request's certificate and PIN for signing a file. The PIN and the signature file can
 * still be replaced after construction.
 */
package md.cts.moldsign.transferobjects.models;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Body of POST /sign/file: sign sourceFile into the XAdES signature file destinationFile, added beside the
 * signatures of signatureFile where that is given.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class SignFileInputModel {

    private CertificateModel certificate;
    private String pin;
    private String sourceFile;
    private String destinationFile;
    private String signatureFile;

    public SignFileInputModel() {
    }

    /**
     * Copies only the certificate and PIN from the data request and shares the same
     * CertificateModel object. signatureFile stays null until setSignatureFile is called.
     */
    public SignFileInputModel(SignDataInputModel input, String sourceFile, String destinationFile) {
        this.certificate = input.getCertificate();
        this.pin = input.getPin();
        this.sourceFile = sourceFile;
        this.destinationFile = destinationFile;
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

    public String getSourceFile() {
        return sourceFile;
    }

    public String getDestinationFile() {
        return destinationFile;
    }

    public String getSignatureFile() {
        return signatureFile;
    }

    public void setSignatureFile(String signatureFile) {
        this.signatureFile = signatureFile;
    }
}
