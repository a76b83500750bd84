/*
 * Stand-in for the maker's smart-card library (md.cts.pkcs11).
 */
package md.cts.pkcs11.cards.observers;

public interface CardActionObserver {

    void onCardAction(CardReaderEvent event);
}
