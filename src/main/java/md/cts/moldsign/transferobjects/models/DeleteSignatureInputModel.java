package md.cts.moldsign.transferobjects.models;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Body of POST /sign/file/delete: the signature to remove from a signature file.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class DeleteSignatureInputModel {

    private String signatureFile;
    private String signatureId;

    public String getSignatureFile() {
        return signatureFile;
    }

    public String getSignatureId() {
        return signatureId;
    }
}
