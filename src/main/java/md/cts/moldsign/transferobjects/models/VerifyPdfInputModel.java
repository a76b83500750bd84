package md.cts.moldsign.transferobjects.models;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Body of POST /sign/pdf/verify: the PDF whose signatures are listed.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class VerifyPdfInputModel {

    private String file;

    public String getFile() {
        return file;
    }
}
