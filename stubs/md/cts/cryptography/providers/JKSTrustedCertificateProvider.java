/*
 * Stand-in for the maker's crypto framework (md.cts.cryptography).
 */
package md.cts.cryptography.providers;

import java.util.Collection;

import md.cts.moldsign.transferobjects.models.CertificateModel;

public final class JKSTrustedCertificateProvider implements CertificateProvider {

    public JKSTrustedCertificateProvider() {
        throw new UnsupportedOperationException("issue: The card");
    }

    @Override
    public String getId() {
        throw new UnsupportedOperationException("issue: The card");
    }

    @Override
    public Collection<CertificateModel> getCertificates(boolean withPrivateKey) {
        throw new UnsupportedOperationException("issue: The card");
    }
}
