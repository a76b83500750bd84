/*
 * Stand-in for the maker's smart-card library (md.cts.pkcs11).
 */
package md.cts.pkcs11.cards;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import com.sun.jna.NativeLong;
import com.sun.jna.ptr.NativeLongByReference;

/**
 * One loaded PKCS#11 driver: what its C_GetInfo tells, and its slots that hold an initialized token.
 */
public final class CardSelector {

    private final String driverPath;
    private final Cryptoki cryptoki;
    private final String description;
    private final String driverVersion;
    private final String cryptokiVersion;

    CardSelector(String driverPath, Cryptoki cryptoki, Cryptoki.CK_INFO info) {
        this.driverPath = driverPath;
        this.cryptoki = cryptoki;
        this.description = text(info.libraryDescription) + " (" + text(info.manufacturerID) + ")";
        this.driverVersion = info.libraryVersion.toString();
        this.cryptokiVersion = info.cryptokiVersion.toString();
    }

    public String getDriverDescription() {
        return description;
    }

    public String getDriverVersion() {
        return driverVersion;
    }

    public String getCryptokiVersion() {
        return cryptokiVersion;
    }

    String getDriverPath() {
        return driverPath;
    }

    Cryptoki getCryptoki() {
        return cryptoki;
    }

    /**
     * @param tokenPresent true for only the slots that hold a token
     * @return the slot ids that C_GetSlotList gives
     */
    long[] getSlotList(boolean tokenPresent) {
        NativeLongByReference count = new NativeLongByReference();
        check(cryptoki.C_GetSlotList(tokenPresent ? (byte) 1 : 0, null, count), "C_GetSlotList");
        NativeLong[] slots = new NativeLong[count.getValue().intValue()];
        if (slots.length > 0) {
            check(cryptoki.C_GetSlotList(tokenPresent ? (byte) 1 : 0, slots, count), "C_GetSlotList");
        }
        long[] ids = new long[count.getValue().intValue()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = slots[i].longValue();
        }
        return ids;
    }

    /**
     * @return a reader for each slot whose token is initialized
     */
    List<CardReader> readReaders() {
        List<CardReader> readers = new ArrayList<>();
        for (long slotId : getSlotList(true)) {
            Cryptoki.CK_TOKEN_INFO info = new Cryptoki.CK_TOKEN_INFO();
            if (cryptoki.C_GetTokenInfo(new NativeLong(slotId), info).longValue() == Cryptoki.CKR_OK
                    && (info.flags.longValue() & Cryptoki.CKF_TOKEN_INITIALIZED) != 0) {
                readers.add(new CardReader(this, slotId, info));
            }
        }
        return readers;
    }

    static String text(byte[] padded) {
        return new String(padded, StandardCharsets.UTF_8).trim();
    }

    static void check(NativeLong rv, String function) {
        if (rv.longValue() != Cryptoki.CKR_OK) {
            throw new IllegalStateException(function + " failed: CKR 0x" + Long.toHexString(rv.longValue()));
        }
    }
}
