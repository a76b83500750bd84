/*
 * Stand-in for the maker's smart-card library (md.cts.pkcs11).
 */
package md.cts.pkcs11.cards.exceptions;

public class InvalidPinException extends Exception {

    public InvalidPinException(String message) {
        super(message);
    }

    public InvalidPinException(String message, Throwable cause) {
        super(message, cause);
    }
}
