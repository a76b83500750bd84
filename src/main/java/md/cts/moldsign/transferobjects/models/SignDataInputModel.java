/*
 * Request body that JAXB binds from its fields. Its getters give the certificate, PIN, format,
 * payload, content type and callback id and URL. SignFileInputModel and SignPdfInputModel copy its
 * certificate and PIN, and the PDF model also copies its format.
 */
package md.cts.moldsign.transferobjects.models;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Body of POST /sign/data: base64 data to sign as XAdES, PAdES or PAdES-T with the card key of the certificate.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class SignDataInputModel {

    private CertificateModel certificate;
    private String pin;
    private String signFormat;
    private String data;
    private String contentType;
    private String httpCallBackID;
    private String httpCallBackURL;
    /**
     * This is the one field with a setter and no getter, so code here can set it but never read it
     * back.
     */
    private String requester;

    public CertificateModel getCertificate() {
        return certificate;
    }

    public String getPin() {
        return pin;
    }

    public String getSignFormat() {
        return signFormat;
    }

    public String getData() {
        return data;
    }

    public String getContentType() {
        return contentType;
    }

    public String getHttpCallBackID() {
        return httpCallBackID;
    }

    public String getHttpCallBackURL() {
        return httpCallBackURL;
    }

    public void setRequester(String requester) {
        this.requester = requester;
    }
}
