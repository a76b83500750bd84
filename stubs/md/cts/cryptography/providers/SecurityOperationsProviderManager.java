/*
 * Stand-in for the maker's crypto framework (md.cts.cryptography).
 */
package md.cts.cryptography.providers;

import java.security.PrivateKey;
import java.security.Provider;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import md.cts.moldsign.transferobjects.models.CertificateModel;
import md.cts.pkcs11.cards.exceptions.OperationFailedException;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public final class SecurityOperationsProviderManager {

    private static final Map<String, SecurityOperationsProvider> providers = new ConcurrentHashMap<>();
    private static final SecurityOperationsProvider softwareProvider = new SoftwareProvider();

    private SecurityOperationsProviderManager() {
    }

    public static void registerProvider(String id, SecurityOperationsProvider provider) {
        providers.put(id, provider);
    }

    public static void removeProvider(String id) {
        providers.remove(id);
    }

    /**
     * @return the provider registered under that id, or null
     */
    public static SecurityOperationsProvider getProvider(String id) {
        return id == null ? null : providers.get(id);
    }

    /**
     * @return a software provider with no card, for operations that need no private key
     */
    public static SecurityOperationsProvider getDefault() {
        return softwareProvider;
    }

    private static final class SoftwareProvider implements SecurityOperationsProvider {

        private final Provider provider = new BouncyCastleProvider();

        @Override
        public Provider getJcaProvider() {
            return provider;
        }

        @Override
        public PrivateKey getPrivateKey(CertificateModel certificate, char[] pin) throws OperationFailedException {
            throw new OperationFailedException("no_private_key");
        }
    }
}
