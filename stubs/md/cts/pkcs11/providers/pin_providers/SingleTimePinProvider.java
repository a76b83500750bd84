/*
 * Stand-in for the maker's smart-card library (md.cts.pkcs11).
 */
package md.cts.pkcs11.providers.pin_providers;

/**
 * Holds the PIN that one signing session used.
 */
public final class SingleTimePinProvider {

    private final String pin;

    public SingleTimePinProvider(String pin) {
        this.pin = pin;
    }

    char[] getPin() {
        return pin == null ? null : pin.toCharArray();
    }
}
