/*
 * Stand-in for the maker's smart-card library (md.cts.pkcs11).
 */
package md.cts.pkcs11.cards.certificates;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import md.cts.cryptography.providers.CertificateProvider;
import md.cts.moldsign.transferobjects.models.CertificateModel;
import md.cts.pkcs11.cards.Card;
import md.cts.pkcs11.cards.CardReader;
import md.cts.pkcs11.cards.Cryptoki;
import md.cts.pkcs11.cards.exceptions.InvalidCardException;
import md.cts.pkcs11.cards.exceptions.OperationFailedException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The certificates of one card (one instance per reader), a certificate provider under the reader's id.
 */
public final class CardObjectManipulation implements CertificateProvider {

    private static final Logger logger = LoggerFactory.getLogger(CardObjectManipulation.class);
    private static final Map<String, CardObjectManipulation> instances = new ConcurrentHashMap<>();

    private final CardReader reader;
    private volatile List<CertificateFull> certificates = new ArrayList<>();

    private CardObjectManipulation(CardReader reader) {
        this.reader = reader;
    }

    public static CardObjectManipulation getInstance(CardReader reader) {
        // a reader found again after its driver was loaded again is a new object with the same id
        return instances.compute(reader.getId(), (id, known) -> known != null && known.reader == reader ? known : new CardObjectManipulation(reader));
    }

    public static CardObjectManipulation getInstance(Card card) {
        return getInstance(card.getReader());
    }

    /**
     * Forgets the card and its certificates.
     */
    public static void closeCard(Card card) {
        instances.remove(card.getReader().getId());
    }

    /**
     * Reads the card's certificate objects again, and which of them have a key object with the same CKA_ID.
     */
    public void refreshCertificates() throws OperationFailedException {
        Card card = reader.getCard();
        try {
            List<byte[]> keyIds = new ArrayList<>();
            for (long keyClass : new long[]{Cryptoki.CKO_PRIVATE_KEY, Cryptoki.CKO_PUBLIC_KEY}) {
                for (byte[][] key : card.readObjects(keyClass, Cryptoki.CKA_ID)) {
                    keyIds.add(key[0]);
                }
            }
            CertificateFactory factory = CertificateFactory.getInstance("X.509");
            List<CertificateFull> read = new ArrayList<>();
            for (byte[][] object : card.readObjects(Cryptoki.CKO_CERTIFICATE, Cryptoki.CKA_ID, Cryptoki.CKA_VALUE)) {
                if (object[1] == null) {
                    continue;
                }
                boolean keyPresent = object[0] != null && keyIds.stream().anyMatch(id -> Arrays.equals(id, object[0]));
                read.add(new CertificateFull((X509Certificate) factory.generateCertificate(new ByteArrayInputStream(object[1])), keyPresent));
            }
            certificates = read;
        } catch (InvalidCardException | CertificateException ex) {
            logger.error("Cannot read the certificates of {}", reader, ex);
            throw new OperationFailedException("card_read_failed", ex);
        }
    }

    public Collection<CertificateFull> getPKCS11Certificates() {
        return new ArrayList<>(certificates);
    }

    @Override
    public String getId() {
        return reader.getId();
    }

    @Override
    public Collection<CertificateModel> getCertificates(boolean withPrivateKey) {
        List<CertificateModel> models = new ArrayList<>();
        for (CertificateFull certificate : certificates) {
            if (withPrivateKey && !certificate.isPriveteKeyPresent()) {
                continue;
            }
            try {
                models.add(new CertificateModel(reader.getId(), certificate.getCertificate()));
            } catch (CertificateEncodingException ex) {
                logger.error("Cannot encode a certificate of {}", reader, ex);
            }
        }
        return models;
    }
}
