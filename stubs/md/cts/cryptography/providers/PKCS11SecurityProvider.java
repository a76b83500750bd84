/*
 * Stand-in for the maker's crypto framework (md.cts.cryptography).
 */
package md.cts.cryptography.providers;

import java.security.PrivateKey;
import java.security.Provider;

import md.cts.moldsign.transferobjects.models.CertificateModel;
import md.cts.pkcs11.cards.CardReader;
import md.cts.pkcs11.cards.exceptions.InvalidPinException;
import md.cts.pkcs11.cards.exceptions.OperationFailedException;
import md.cts.pkcs11.cards.exceptions.PinLockedException;

/**
 * The security operations of one card, through the JDK's SunPKCS11 provider for the card's driver and slot.
 */
public final class PKCS11SecurityProvider implements SecurityOperationsProvider {

    public PKCS11SecurityProvider(CardReader reader) {
        throw new UnsupportedOperationException("issue: The card");
    }

    @Override
    public Provider getJcaProvider() {
        throw new UnsupportedOperationException("issue: The card");
    }

    @Override
    public PrivateKey getPrivateKey(CertificateModel certificate, char[] pin) throws InvalidPinException, PinLockedException, OperationFailedException {
        throw new UnsupportedOperationException("issue: The card");
    }
}
