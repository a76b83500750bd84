/*
 * Answer mapped by JAXB with one data string, which only the constructor sets. The no-argument
 * constructor lets JAXB create it, and the class has no getter.
 */
package md.cts.moldsign.transferobjects.models;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Answer of GET /sign/data/...: the signed file, base64.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class SignDataResponseModel {

    private String data;

    public SignDataResponseModel() {
    }

    public SignDataResponseModel(String data) {
        this.data = data;
    }
}
