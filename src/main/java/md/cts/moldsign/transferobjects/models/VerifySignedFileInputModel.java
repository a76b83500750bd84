package md.cts.moldsign.transferobjects.models;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Body of POST /sign/file/verify: the signature file, the files it signs, and the signature to check
 * (each signature where signatureId is empty).
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class VerifySignedFileInputModel {

    private String signature;
    private List<String> signedFiles;
    private String signatureId;

    public String getSignature() {
        return signature;
    }

    public List<String> getSignedFiles() {
        return signedFiles;
    }

    public String getSignatureId() {
        return signatureId;
    }
}
