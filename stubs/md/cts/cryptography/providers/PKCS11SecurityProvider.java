/*
 * Stand-in for the maker's crypto framework (md.cts.cryptography).
 */
package md.cts.cryptography.providers;

import java.security.AuthProvider;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.Security;
import java.security.UnrecoverableKeyException;

import javax.security.auth.login.FailedLoginException;

import md.cts.moldsign.transferobjects.models.CertificateModel;
import md.cts.pkcs11.cards.CardReader;
import md.cts.pkcs11.cards.exceptions.InvalidPinException;
import md.cts.pkcs11.cards.exceptions.OperationFailedException;
import md.cts.pkcs11.cards.exceptions.PinLockedException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The security operations of one card, through the JDK's SunPKCS11 provider for the card's driver and slot.
 */
public final class PKCS11SecurityProvider implements SecurityOperationsProvider {

    private static final Logger logger = LoggerFactory.getLogger(PKCS11SecurityProvider.class);

    private final Provider provider;

    public PKCS11SecurityProvider(CardReader reader) {
        // slotListIndex, not slot: SunPKCS11 reads a slot id as a Java int, and SoftHSM's slot ids may exceed it
        String config = "--name=MoldSign-" + Integer.toHexString(reader.getId().hashCode())
                + "\nlibrary=" + reader.getDriverPath()
                + "\nslotListIndex=" + reader.getSlotListIndex() + "\n";
        provider = Security.getProvider("SunPKCS11").configure(config);
        logger.info("SunPKCS11 provider {} for {}", provider.getName(), reader);
    }

    @Override
    public Provider getJcaProvider() {
        return provider;
    }

    /**
     * Logs in to the card with the PIN (a login of its own each time, so that a wrong PIN is never let through
     * by an earlier login) and gives the private key whose certificate this is.
     */
    @Override
    public synchronized PrivateKey getPrivateKey(CertificateModel certificate, char[] pin) throws InvalidPinException, PinLockedException, OperationFailedException {
        if (pin == null || pin.length == 0) {
            throw new InvalidPinException("No PIN given");
        }
        KeyStore keyStore;
        try {
            ((AuthProvider) provider).logout();
            keyStore = KeyStore.getInstance("PKCS11", provider);
            keyStore.load(null, pin);
        } catch (Exception ex) {
            for (Throwable cause = ex; cause != null; cause = cause.getCause()) {
                if (String.valueOf(cause.getMessage()).contains("CKR_PIN_LOCKED")) {
                    throw new PinLockedException("The PIN is locked", ex);
                }
                if (cause instanceof FailedLoginException || cause instanceof UnrecoverableKeyException
                        || String.valueOf(cause.getMessage()).contains("CKR_PIN_INCORRECT")) {
                    throw new InvalidPinException("The PIN is incorrect", ex);
                }
            }
            logger.error("Cannot log in to the card", ex);
            throw new OperationFailedException("operation_failed", ex);
        }
        try {
            String alias = certificate.getCertificate() == null ? null : keyStore.getCertificateAlias(certificate.getCertificate());
            Key key = alias == null ? null : keyStore.getKey(alias, null);
            if (key instanceof PrivateKey) {
                return (PrivateKey) key;
            }
        } catch (GeneralSecurityException ex) {
            logger.error("Cannot read the card's key", ex);
        }
        throw new OperationFailedException("no_private_key");
    }
}
