/*
 * Stand-in for the maker's crypto framework (md.cts.cryptography).
 */
package md.cts.cryptography.providers;

public final class GlobalCertificateProvider {

    public static GlobalCertificateProvider get() {
        throw new UnsupportedOperationException("issue: The card");
    }

    public void registerProvider(CertificateProvider provider, boolean trusted) {
        throw new UnsupportedOperationException("issue: The card");
    }

    public void removeProvider(String id) {
        throw new UnsupportedOperationException("issue: The card");
    }

    public void setCacheProvider(JKSCacheCertificateProvider cacheProvider) {
        throw new UnsupportedOperationException("issue: The card");
    }

    public void refreshProviderCertificates() {
        throw new UnsupportedOperationException("issue: The card");
    }
}
