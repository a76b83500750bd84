/*
 * WorkerResult mapped by JAXB that holds the output path. The no-argument constructor serves JAXB,
 * the other constructor sets the path, and the getter exposes it to callers.
 */
package md.cts.moldsign.transferobjects.models;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Answer of GET /sign/pdf/...: where the signed PDF was written.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class SignPdfResponseModel implements WorkerResult {

    private String saveToPath;

    public SignPdfResponseModel() {
    }

    public SignPdfResponseModel(String saveToPath) {
        this.saveToPath = saveToPath;
    }

    public String getSaveToPath() {
        return saveToPath;
    }
}
