/*
 * WorkerResult mapped by JAXB that carries the signature string, which only the constructor sets,
 * serialised from the field. The no-argument constructor lets JAXB create it.
 */
package md.cts.moldsign.transferobjects.models;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Answer of GET /sign/PKCS11/{session}: the CMS signature, base64.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class SignSimpleDataResponseModel implements WorkerResult {

    private String signature;

    public SignSimpleDataResponseModel() {
    }

    public SignSimpleDataResponseModel(String signature) {
        this.signature = signature;
    }
}
