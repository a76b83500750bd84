/*
 * Read-only request body that JAXB fills from its fields: the input file, the output location, the
 * algorithm name and the password. There are no setters or constructor arguments, so only
 * unmarshalling can fill it.
 */
package md.cts.moldsign.transferobjects.models;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Body of POST /encrypt/symmetric.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class EncryptDecryptFileSymmetricInputModel {

    private String filePath;
    private String saveFileTo;
    private String algorithm;
    private String password;

    public String getFilePath() {
        return filePath;
    }

    public String getSaveFileTo() {
        return saveFileTo;
    }

    public String getAlgorithm() {
        return algorithm;
    }

    public String getPassword() {
        return password;
    }
}
