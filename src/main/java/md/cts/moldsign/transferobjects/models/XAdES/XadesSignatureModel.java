package md.cts.moldsign.transferobjects.models.XAdES;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * One signature of a XAdES signature file: its id, signer and signing time, and (when it was checked) whether it is valid.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class XadesSignatureModel {

    private String id;
    private String signer;
    private String signingTime;
    private Boolean valid;

    public XadesSignatureModel() {
    }

    public XadesSignatureModel(String id, String signer, String signingTime) {
        this.id = id;
        this.signer = signer;
        this.signingTime = signingTime;
    }

    public void setValid(Boolean valid) {
        this.valid = valid;
    }
}
