package md.cts.moldsign.transferobjects.models.XAdES;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

import md.cts.moldsign.transferobjects.models.WorkerResult;

/**
 * A XAdES signature file: where it lies.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class XadesSignatureModelContainer implements WorkerResult {

    private String fileLocation;

    public XadesSignatureModelContainer() {
    }

    public XadesSignatureModelContainer(String fileLocation) {
        this.fileLocation = fileLocation;
    }

    public String getFileLocation() {
        return fileLocation;
    }
}
