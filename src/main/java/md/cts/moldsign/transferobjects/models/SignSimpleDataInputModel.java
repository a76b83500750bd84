package md.cts.moldsign.transferobjects.models;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Body of POST /sign: data to sign as CMS with the card key of the certificate.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class SignSimpleDataInputModel {

    private CertificateModel certificate;
    private String pin;
    private String data;

    public CertificateModel getCertificate() {
        return certificate;
    }

    public String getPin() {
        return pin;
    }

    public String getData() {
        return data;
    }
}
