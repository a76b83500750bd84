/*
 * Stand-in for the maker's crypto framework (md.cts.cryptography).
 */
package md.cts.cryptography.certificates;

import java.util.Collection;

/**
 * A tab of the card window: its name (a translations key) and the certificate OIDs it lists.
 */
public final class CertificateOidInfo {

    private final String tabName;
    private final Collection<String> certOid;

    CertificateOidInfo(String tabName, Collection<String> certOid) {
        this.tabName = tabName;
        this.certOid = certOid;
    }

    public String getTabName() {
        return tabName;
    }

    /**
     * @return the certificate OIDs of the tab, null meaning every certificate
     */
    public Collection<String> getCertOid() {
        return certOid;
    }
}
