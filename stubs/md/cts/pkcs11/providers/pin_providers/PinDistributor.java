/*
 * Stand-in for the maker's smart-card library (md.cts.pkcs11).
 */
package md.cts.pkcs11.providers.pin_providers;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps the PIN of each signing session, so that a later request may name that session instead of a PIN.
 */
public final class PinDistributor {

    private static final PinDistributor instance = new PinDistributor();
    private final Map<String, SingleTimePinProvider> sessions = new ConcurrentHashMap<>();

    public static PinDistributor get() {
        return instance;
    }

    public void setPinProviderForSession(String sessionId, SingleTimePinProvider provider) {
        sessions.put(sessionId, provider);
    }

    /**
     * @return the PIN of the session, or null when there is none
     */
    public char[] getPinForSesssion(String sessionId) {
        SingleTimePinProvider provider = sessions.get(sessionId);
        return provider == null ? null : provider.getPin();
    }

    public void clearPinSession(String sessionId) {
        sessions.remove(sessionId);
    }
}
