/*
 * Stand-in for the maker's crypto framework (md.cts.cryptography).
 */
package md.cts.cryptography.certificates;

import java.util.ArrayList;

public final class OidsXml {

    public static OidsXml get() {
        throw new UnsupportedOperationException("issue: The card");
    }

    public ArrayList<CertificateOidInfo> readOidsForTabs() {
        throw new UnsupportedOperationException("issue: The card");
    }
}
