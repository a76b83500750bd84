/*
 * Stand-in for the maker's smart-card library (md.cts.pkcs11).
 */
package md.cts.pkcs11.cards;

public final class CardSelector {

    public String getDriverDescription() {
        throw new UnsupportedOperationException("issue: The card");
    }

    public String getDriverVersion() {
        throw new UnsupportedOperationException("issue: The card");
    }

    public String getCryptokiVersion() {
        throw new UnsupportedOperationException("issue: The card");
    }
}
