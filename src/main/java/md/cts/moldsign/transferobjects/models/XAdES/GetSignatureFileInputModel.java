package md.cts.moldsign.transferobjects.models.XAdES;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Body of POST /sign/file/info: the signature file whose signatures are listed.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class GetSignatureFileInputModel {

    private String signatureFile;

    public String getSignatureFile() {
        return signatureFile;
    }
}
