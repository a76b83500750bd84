/*
 * Stand-in for the maker's smart-card library (md.cts.pkcs11).
 */
package md.cts.pkcs11.cards.observers;

import md.cts.pkcs11.cards.CardReader;

public final class CardReaderEvent {

    public enum Action { INSERTED, REMOVED }

    private final CardReader reader;
    private final Action action;

    public CardReaderEvent(CardReader reader, Action action) {
        this.reader = reader;
        this.action = action;
    }

    public CardReader getReader() {
        return reader;
    }

    public Action getAction() {
        return action;
    }
}
