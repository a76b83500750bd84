/*
 * Stand-in for the maker's smart-card library (md.cts.pkcs11).
 */
package md.cts.pkcs11.cards;

/**
 * A slot of a loaded driver that holds an initialized token. Equal readers have the same id: driver, slot and
 * token serial number.
 */
public final class CardReader {

    private final CardSelector selector;
    private final long slotId;
    private final String id;
    private final String name;
    private final Card card;

    CardReader(CardSelector selector, long slotId, Cryptoki.CK_TOKEN_INFO info) {
        this.selector = selector;
        this.slotId = slotId;
        this.name = CardSelector.text(info.label);
        this.id = selector.getDriverPath() + "#" + slotId + "#" + CardSelector.text(info.serialNumber);
        this.card = new Card(this, info);
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public Card getCard() {
        return card;
    }

    /**
     * @return the path of the PKCS#11 driver that serves this reader (for the JDK's SunPKCS11 provider)
     */
    public String getDriverPath() {
        return selector.getDriverPath();
    }

    /**
     * @return the index of this reader's slot in the driver's list of all slots (SunPKCS11's slotListIndex)
     */
    public int getSlotListIndex() {
        long[] slots = selector.getSlotList(false);
        for (int i = 0; i < slots.length; i++) {
            if (slots[i] == slotId) {
                return i;
            }
        }
        throw new IllegalStateException("The slot of " + name + " is gone");
    }

    Cryptoki getCryptoki() {
        return selector.getCryptoki();
    }

    long getSlotId() {
        return slotId;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof CardReader && ((CardReader) other).id.equals(id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    @Override
    public String toString() {
        return name + " [" + id + "]";
    }
}
