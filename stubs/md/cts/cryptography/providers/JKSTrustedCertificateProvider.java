/*
 * Stand-in for the maker's crypto framework (md.cts.cryptography).
 */
package md.cts.cryptography.providers;

import java.io.File;
import java.util.Collection;
import java.util.Collections;

import md.cts.moldsign.transferobjects.models.CertificateModel;
import md.gov.stisc.Single;

/**
 * The trusted certificates of the key store file trusted.jks in the application's data folder (none where
 * there is no such file).
 */
public final class JKSTrustedCertificateProvider implements CertificateProvider {

    private final String keyStorePath;

    public JKSTrustedCertificateProvider() {
        keyStorePath = Single.appDataDirectory + File.separator + "trusted.jks";
    }

    @Override
    public String getId() {
        return "JKSTrusted";
    }

    /**
     * @return the trusted certificates; none where withPrivateKey, for the key store holds no keys
     */
    @Override
    public Collection<CertificateModel> getCertificates(boolean withPrivateKey) {
        if (withPrivateKey) {
            return Collections.emptyList();
        }
        return JKSCacheCertificateProvider.readCertificates(keyStorePath, getId());
    }
}
