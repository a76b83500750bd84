/*
 * Stand-in for IAIK-JCE's Name: an X.500 distinguished name, read through BouncyCastle's X500Name.
 */
package iaik.asn1.structures;

import iaik.asn1.ObjectID;

import java.security.Principal;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.IETFUtils;

public final class Name implements Principal {

    private final X500Name name;

    public Name(X500Principal principal) {
        this.name = X500Name.getInstance(principal.getEncoded());
    }

    /**
     * @return the value of the first RDN of that type, or null when the name has none
     */
    public String getRDN(ObjectID type) {
        RDN[] rdns = name.getRDNs(new ASN1ObjectIdentifier(type.getID()));
        if (rdns.length == 0) {
            return null;
        }
        return IETFUtils.valueToString(rdns[0].getFirst().getValue());
    }

    @Override
    public String getName() {
        return name.toString();
    }

    @Override
    public String toString() {
        return getName();
    }
}
