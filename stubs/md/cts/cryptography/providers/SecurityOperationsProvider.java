/*
 * Stand-in for the maker's crypto framework (md.cts.cryptography).
 */
package md.cts.cryptography.providers;

import java.security.PrivateKey;
import java.security.Provider;

import md.cts.moldsign.transferobjects.models.CertificateModel;
import md.cts.pkcs11.cards.exceptions.InvalidPinException;
import md.cts.pkcs11.cards.exceptions.OperationFailedException;
import md.cts.pkcs11.cards.exceptions.PinLockedException;

/**
 * Does the security operations of one key holder (a card, or software where no private key is needed).
 */
public interface SecurityOperationsProvider {

    /**
     * @return the JCA provider that each cryptographic call of an operation names
     */
    Provider getJcaProvider();

    /**
     * @return the private key that belongs to the certificate, unlocked with the PIN
     */
    PrivateKey getPrivateKey(CertificateModel certificate, char[] pin) throws InvalidPinException, PinLockedException, OperationFailedException;
}
