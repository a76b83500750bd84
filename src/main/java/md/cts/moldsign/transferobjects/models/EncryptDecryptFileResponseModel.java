/*
 * WorkerResult mapped by JAXB with a single path field, which only the constructor sets. It is
 * serialised from the field, since the class has no getter.
 */
package md.cts.moldsign.transferobjects.models;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Answer of GET /encrypt/...: the written file.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class EncryptDecryptFileResponseModel implements WorkerResult {

    private String file;

    /**
     * JAXB needs this no-argument constructor to create the object.
     */
    public EncryptDecryptFileResponseModel() {
    }

    public EncryptDecryptFileResponseModel(String file) {
        this.file = file;
    }
}
