package md.cts.moldsign.transferobjects.models;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Answer of GET /sign/pdf/verify/{session}.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class VerifyPdfResponseModel implements WorkerResult {
}
