package md.cts.moldsign.transferobjects.models;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

import md.cts.moldsign.transferobjects.models.XAdES.XadesSignatureModel;

/**
 * Answer of GET /sign/file/verify/{session}: valid when each signature checked is valid, and each signature with its result.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class VerifySignedFileResponseModel implements WorkerResult {

    private boolean valid;
    private List<XadesSignatureModel> signatures;

    public VerifySignedFileResponseModel() {
    }

    public VerifySignedFileResponseModel(boolean valid, List<XadesSignatureModel> signatures) {
        this.valid = valid;
        this.signatures = signatures;
    }
}
