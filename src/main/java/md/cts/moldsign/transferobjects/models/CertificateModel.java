package md.cts.moldsign.transferobjects.models;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A certificate (base64 DER in JSON) and the id of the provider that holds its key.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class CertificateModel {

    private String providerId;
    private byte[] certificate;

    public CertificateModel() {
    }

    public CertificateModel(String providerId, X509Certificate certificate) throws CertificateEncodingException {
        this.providerId = providerId;
        this.certificate = certificate.getEncoded();
    }

    public String getProviderId() {
        return providerId;
    }

    /**
     * @return the certificate, or null when the body holds none that can be read
     */
    public X509Certificate getCertificate() {
        if (certificate == null) {
            return null;
        }
        try {
            return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(certificate));
        } catch (CertificateException ex) {
            return null;
        }
    }
}
