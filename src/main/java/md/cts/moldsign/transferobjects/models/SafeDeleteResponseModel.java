/*
 * WorkerResult mapped by JAXB that carries one file path, which only the constructor sets. It is
 * serialised from the field, since there is no getter.
 */
package md.cts.moldsign.transferobjects.models;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Answer of GET /delete/{session}: the deleted file.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class SafeDeleteResponseModel implements WorkerResult {

    private String file;

    public SafeDeleteResponseModel() {
    }

    public SafeDeleteResponseModel(String file) {
        this.file = file;
    }
}
