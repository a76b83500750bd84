/*
 * Stand-in for the maker's smart-card library (md.cts.pkcs11).
 */
package md.cts.pkcs11.cards;

public final class CardReader {

    public String getId() {
        throw new UnsupportedOperationException("issue: The card");
    }

    public String getName() {
        throw new UnsupportedOperationException("issue: The card");
    }

    public Card getCard() {
        throw new UnsupportedOperationException("issue: The card");
    }
}
