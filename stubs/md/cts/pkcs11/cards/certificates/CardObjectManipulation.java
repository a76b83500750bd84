/*
 * Stand-in for the maker's smart-card library (md.cts.pkcs11).
 */
package md.cts.pkcs11.cards.certificates;

import java.util.Collection;

import md.cts.cryptography.providers.CertificateProvider;
import md.cts.moldsign.transferobjects.models.CertificateModel;
import md.cts.pkcs11.cards.Card;
import md.cts.pkcs11.cards.CardReader;
import md.cts.pkcs11.cards.exceptions.OperationFailedException;

public final class CardObjectManipulation implements CertificateProvider {

    public static CardObjectManipulation getInstance(CardReader reader) {
        throw new UnsupportedOperationException("issue: The card");
    }

    public static CardObjectManipulation getInstance(Card card) {
        throw new UnsupportedOperationException("issue: The card");
    }

    public static void closeCard(Card card) {
        throw new UnsupportedOperationException("issue: The card");
    }

    public void refreshCertificates() throws OperationFailedException {
        throw new UnsupportedOperationException("issue: The card");
    }

    public Collection<CertificateFull> getPKCS11Certificates() {
        throw new UnsupportedOperationException("issue: The card");
    }

    @Override
    public String getId() {
        throw new UnsupportedOperationException("issue: The card");
    }

    @Override
    public Collection<CertificateModel> getCertificates(boolean withPrivateKey) {
        throw new UnsupportedOperationException("issue: The card");
    }
}
