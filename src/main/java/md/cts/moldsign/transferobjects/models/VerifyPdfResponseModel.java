package md.cts.moldsign.transferobjects.models;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Answer of GET /sign/pdf/verify/{session}: the signatures of the PDF, none for an unsigned one.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class VerifyPdfResponseModel implements WorkerResult {

    private List<PdfSignature> signatures = new ArrayList<>();

    public VerifyPdfResponseModel() {
    }

    public VerifyPdfResponseModel(List<PdfSignature> signatures) {
        this.signatures = signatures;
    }

    /**
     * One signature: its signer, its signing time, whether its digest and signature check out (intact) and
     * whether it carries a signature time-stamp.
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    public static class PdfSignature {

        private String signer;
        private String signingTime;
        private boolean intact;
        private boolean timeStamped;

        PdfSignature() {
        }

        public PdfSignature(String signer, String signingTime, boolean intact, boolean timeStamped) {
            this.signer = signer;
            this.signingTime = signingTime;
            this.intact = intact;
            this.timeStamped = timeStamped;
        }
    }
}
