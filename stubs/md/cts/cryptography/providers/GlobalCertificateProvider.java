/*
 * Stand-in for the maker's crypto framework (md.cts.cryptography).
 */
package md.cts.cryptography.providers;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import md.cts.pkcs11.cards.certificates.CardObjectManipulation;
import md.cts.pkcs11.cards.exceptions.OperationFailedException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps the certificate providers (trusted or not) by id, and stores the certificates of the card providers in
 * the cache provider's key store file.
 */
public final class GlobalCertificateProvider {

    private static final Logger logger = LoggerFactory.getLogger(GlobalCertificateProvider.class);
    private static final GlobalCertificateProvider instance = new GlobalCertificateProvider();

    private final Map<String, CertificateProvider> providers = new ConcurrentHashMap<>();
    private final Map<String, CertificateProvider> trustedProviders = new ConcurrentHashMap<>();
    private volatile JKSCacheCertificateProvider cacheProvider;

    private GlobalCertificateProvider() {
    }

    public static GlobalCertificateProvider get() {
        return instance;
    }

    public void registerProvider(CertificateProvider provider, boolean trusted) {
        (trusted ? trustedProviders : providers).put(provider.getId(), provider);
        cacheCardCertificates(provider);
    }

    public void removeProvider(String id) {
        providers.remove(id);
        trustedProviders.remove(id);
    }

    public void setCacheProvider(JKSCacheCertificateProvider cacheProvider) {
        this.cacheProvider = cacheProvider;
    }

    /**
     * Reads the certificates of the cards again and stores them in the cache.
     */
    public void refreshProviderCertificates() {
        for (CertificateProvider provider : providers.values()) {
            if (provider instanceof CardObjectManipulation) {
                try {
                    ((CardObjectManipulation) provider).refreshCertificates();
                } catch (OperationFailedException ex) {
                    logger.error("Cannot read the certificates of {}", provider.getId(), ex);
                }
            }
            cacheCardCertificates(provider);
        }
    }

    private void cacheCardCertificates(CertificateProvider provider) {
        JKSCacheCertificateProvider cache = cacheProvider;
        if (cache != null && provider instanceof CardObjectManipulation) {
            cache.storeCertificates(provider.getCertificates(false));
        }
    }
}
