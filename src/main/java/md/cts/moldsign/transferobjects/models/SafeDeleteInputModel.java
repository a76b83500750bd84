package md.cts.moldsign.transferobjects.models;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Body of POST /delete: the file to overwrite nrRetries times with the algorithm's pattern, then delete.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class SafeDeleteInputModel {

    private String file;
    private String algorithm;
    private int nrRetries;

    public String getFile() {
        return file;
    }

    public String getAlgorithm() {
        return algorithm;
    }

    public int getNrRetries() {
        return nrRetries;
    }
}
