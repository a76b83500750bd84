/*
 * Keeps the application's view of inserted cards in step with reader events. On insertion it
 * refreshes the card's certificates and creates a CardManipulation, calling addTray on it. It then
 * registers the card both as a certificate source and as a security-operations provider under the
 * reader id. On removal it undoes each of those steps and asks the reader manager to reload
 * missing drivers, but only for readers it saw inserted.
 */
package md.cts.moldsign.clientcardmanager.start;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import md.cts.cryptography.providers.GlobalCertificateProvider;
import md.cts.cryptography.providers.PKCS11SecurityProvider;
import md.cts.cryptography.providers.SecurityOperationsProviderManager;
import md.cts.moldsign.clientcardmanager.models.CardManipulation;
import md.cts.pkcs11.cards.CardReader;
import md.cts.pkcs11.cards.CardReaderManager;
import md.cts.pkcs11.cards.certificates.CardObjectManipulation;
import md.cts.pkcs11.cards.exceptions.OperationFailedException;
import md.cts.pkcs11.cards.observers.CardActionObserver;
import md.cts.pkcs11.cards.observers.CardReaderEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class CardManager implements CardActionObserver {

    private static final Logger logger = LoggerFactory.getLogger(CardManager.class);
    public final List<CardReader> cardReaderList = new ArrayList<>();
    /**
     * Maps each reader to the CardManipulation made at insertion; if a reader has no entry here,
     * the removal branch does nothing.
     */
    private final HashMap<CardReader, CardManipulation> initializedCards = new HashMap<>();

    @Override
    public void onCardAction(CardReaderEvent event) {

        CardReader cardReader = event.getReader();
        if (event.getAction() == CardReaderEvent.Action.INSERTED) {
            try {
                // A failed refresh is only logged; the registration steps below still run.
                CardObjectManipulation.getInstance(cardReader).refreshCertificates();
            } catch (OperationFailedException ex) {
                logger.error("Cannot read certificates", ex);
            }

            CardManipulation cm = new CardManipulation(cardReader);
            // A second INSERTED event for the same reader replaces the map entry but appends the
            // reader to cardReaderList again.
            initializedCards.put(cardReader, cm);
            cardReaderList.add(cardReader);

            cm.addTray();

            // The false flag matches every other registration except the trusted JKS provider in
            // ClientCardManager.
            GlobalCertificateProvider.get().registerProvider(CardObjectManipulation.getInstance(cardReader), false);
            SecurityOperationsProviderManager.registerProvider(cardReader.getId(), new PKCS11SecurityProvider(cardReader));

        } else if (event.getAction() == CardReaderEvent.Action.REMOVED) {
            CardManipulation cm = initializedCards.get(cardReader);
            if (cm != null) {
                cm.closeTray();
                initializedCards.remove(cardReader);
                cardReaderList.remove(cardReader);

                SecurityOperationsProviderManager.removeProvider(cardReader.getId());

                GlobalCertificateProvider.get().removeProvider(cardReader.getId());

                // Runs only after this reader's registrations are gone, and only for readers found
                // in initializedCards.
                CardReaderManager.getInstance().reloadMissingDrivers();
            }
        }
    }
}
