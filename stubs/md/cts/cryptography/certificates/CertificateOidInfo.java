/*
 * Stand-in for the maker's crypto framework (md.cts.cryptography).
 */
package md.cts.cryptography.certificates;

import java.util.Collection;

public final class CertificateOidInfo {

    public String getTabName() {
        throw new UnsupportedOperationException("issue: The card");
    }

    /**
     * @return the certificate OIDs of the tab, null meaning every certificate
     */
    public Collection<String> getCertOid() {
        throw new UnsupportedOperationException("issue: The card");
    }
}
