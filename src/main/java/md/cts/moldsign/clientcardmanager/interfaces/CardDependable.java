package md.cts.moldsign.clientcardmanager.interfaces;

import md.cts.pkcs11.cards.Card;

/**
 * Implemented by views that must redraw themselves from the current state of a card.
 */
public interface CardDependable {
    
    /**
     * Refresh all data from the selected card
     * @param c Card to take data from
     */
    public void refreshCardInfo(final Card c);
}
