/*
 * Stand-in for the maker's smart-card library (md.cts.pkcs11).
 */
package md.cts.pkcs11.cards;

import md.cts.pkcs11.cards.exceptions.InvalidCardException;
import md.cts.pkcs11.cards.exceptions.InvalidPinException;
import md.cts.pkcs11.cards.exceptions.PinLockedException;

public final class Card {

    public CardReader getReader() {
        throw new UnsupportedOperationException("issue: The card");
    }

    public String getSerialNumber() {
        throw new UnsupportedOperationException("issue: The card");
    }

    public String getCardVersion() {
        throw new UnsupportedOperationException("issue: The card");
    }

    public void readTokenInfo() throws InvalidCardException {
        throw new UnsupportedOperationException("issue: The card");
    }

    public long getTotalPrivateMemory() {
        throw new UnsupportedOperationException("issue: The card");
    }

    public long getFreePrivateMemory() {
        throw new UnsupportedOperationException("issue: The card");
    }

    public long getTotalPublicMemory() {
        throw new UnsupportedOperationException("issue: The card");
    }

    public long getFreePublicMemory() {
        throw new UnsupportedOperationException("issue: The card");
    }

    public boolean isPinLocked() {
        throw new UnsupportedOperationException("issue: The card");
    }

    public boolean isPukLocked() {
        throw new UnsupportedOperationException("issue: The card");
    }

    public void changePin(char[] oldPin, char[] newPin) throws InvalidPinException, PinLockedException {
        throw new UnsupportedOperationException("issue: The card");
    }

    public void resetPin(char[] puk, char[] newPin) throws InvalidPinException, PinLockedException {
        throw new UnsupportedOperationException("issue: The card");
    }

    public void refreshCard() {
        throw new UnsupportedOperationException("issue: The card");
    }
}
