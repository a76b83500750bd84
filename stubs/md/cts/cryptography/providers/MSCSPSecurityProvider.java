/*
 * Stand-in for the maker's provider over the Windows certificate store (MSCSP). The program reaches it only
 * where Single.isWindows; there is no Windows certificate store here, so it offers no certificates and no keys.
 */
package md.cts.cryptography.providers;

import java.security.PrivateKey;
import java.security.Provider;
import java.util.Collection;
import java.util.Collections;

import md.cts.moldsign.transferobjects.models.CertificateModel;
import md.cts.pkcs11.cards.exceptions.OperationFailedException;

public final class MSCSPSecurityProvider implements SecurityOperationsProvider, CertificateProvider {

    @Override
    public String getId() {
        return "MSCSP";
    }

    @Override
    public Collection<CertificateModel> getCertificates(boolean withPrivateKey) {
        return Collections.emptyList();
    }

    @Override
    public Provider getJcaProvider() {
        return SecurityOperationsProviderManager.getDefault().getJcaProvider();
    }

    @Override
    public PrivateKey getPrivateKey(CertificateModel certificate, char[] pin) throws OperationFailedException {
        throw new OperationFailedException("no_private_key");
    }
}
