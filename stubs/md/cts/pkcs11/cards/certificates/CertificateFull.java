/*
 * Stand-in for the maker's smart-card library (md.cts.pkcs11).
 */
package md.cts.pkcs11.cards.certificates;

import iaik.asn1.ObjectID;
import iaik.x509.X509Certificate;

public final class CertificateFull {

    public boolean isPriveteKeyPresent() {
        throw new UnsupportedOperationException("issue: The card");
    }

    public X509Certificate getCert() {
        throw new UnsupportedOperationException("issue: The card");
    }

    public void save(String path) {
        throw new UnsupportedOperationException("issue: The card");
    }

    public boolean checkCertOidMatch(ObjectID oid) {
        throw new UnsupportedOperationException("issue: The card");
    }
}
