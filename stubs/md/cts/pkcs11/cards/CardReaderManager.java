/*
 * Stand-in for the maker's smart-card library (md.cts.pkcs11).
 */
package md.cts.pkcs11.cards;

import md.cts.pkcs11.cards.observers.CardActionObserver;

public final class CardReaderManager {

    public static CardReaderManager getInstance() {
        throw new UnsupportedOperationException("issue: The card");
    }

    public void registerCardActionObserver(CardActionObserver observer) {
        throw new UnsupportedOperationException("issue: The card");
    }

    public CardSelector loadDriver(String path) {
        throw new UnsupportedOperationException("issue: The card");
    }

    public void removeDriver(String path) {
        throw new UnsupportedOperationException("issue: The card");
    }

    public void startListeners() {
        throw new UnsupportedOperationException("issue: The card");
    }

    public void stopListening() {
        throw new UnsupportedOperationException("issue: The card");
    }

    public void reloadMissingDrivers() {
        throw new UnsupportedOperationException("issue: The card");
    }
}
