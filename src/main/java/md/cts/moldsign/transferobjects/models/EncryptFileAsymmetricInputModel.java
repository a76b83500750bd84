/*
 * Read-only request body that JAXB fills from its fields: the input file, the output location, and
 * a nested CertificateModel whose getCertificate decodes the certificate.
 */
package md.cts.moldsign.transferobjects.models;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Body of POST /encrypt/asymmetric.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class EncryptFileAsymmetricInputModel {

    private String filePath;
    private String saveFileTo;
    private CertificateModel certificate;

    public String getFilePath() {
        return filePath;
    }

    public String getSaveFileTo() {
        return saveFileTo;
    }

    public CertificateModel getCertificate() {
        return certificate;
    }
}
