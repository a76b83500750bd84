/*
 * Stand-in for the maker's smart-card library (md.cts.pkcs11).
 */
package md.cts.pkcs11.cards.exceptions;

public class PinLockedException extends Exception {

    public PinLockedException(String message) {
        super(message);
    }

    public PinLockedException(String message, Throwable cause) {
        super(message, cause);
    }
}
