/*
 * Stand-in for IAIK-JCE's provider class (a commercial library that no registry serves):
 * registering "IAIK" registers BouncyCastle, which does the cryptographic work here.
 */
package iaik.security.provider;

import java.security.Security;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public final class IAIK {

    private IAIK() {
    }

    public static void addAsProvider() {
        if (Security.getProvider(BouncyCastleProvider.PROVIDER_NAME) == null) {
            Security.addProvider(new BouncyCastleProvider());
        }
    }
}
