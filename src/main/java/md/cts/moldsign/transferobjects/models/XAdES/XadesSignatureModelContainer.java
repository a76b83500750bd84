/*
 * WorkerResult mapped by JAXB that pairs a file location with its signature list. Its three
 * constructors let callers give both, the location alone, or neither for JAXB. Only the location
 * can be read back.
 */
package md.cts.moldsign.transferobjects.models.XAdES;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

import md.cts.moldsign.transferobjects.models.WorkerResult;

/**
 * A XAdES signature file: where it lies, and the signatures it holds.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class XadesSignatureModelContainer implements WorkerResult {

    private String fileLocation;
    private List<XadesSignatureModel> signatures;

    public XadesSignatureModelContainer() {
    }

    /**
     * Leaves signatures null, which differs from an empty list passed to the two-argument form.
     */
    public XadesSignatureModelContainer(String fileLocation) {
        this.fileLocation = fileLocation;
    }

    public XadesSignatureModelContainer(String fileLocation, List<XadesSignatureModel> signatures) {
        this.fileLocation = fileLocation;
        this.signatures = signatures;
    }

    public String getFileLocation() {
        return fileLocation;
    }
}
