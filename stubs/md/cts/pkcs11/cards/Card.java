/*
 * Stand-in for the maker's smart-card library (md.cts.pkcs11).
 */
package md.cts.pkcs11.cards;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import com.sun.jna.Memory;
import com.sun.jna.NativeLong;
import com.sun.jna.ptr.NativeLongByReference;

import md.cts.pkcs11.cards.exceptions.InvalidCardException;
import md.cts.pkcs11.cards.exceptions.InvalidPinException;
import md.cts.pkcs11.cards.exceptions.PinLockedException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The token in a reader: what C_GetTokenInfo tells of it, and its PIN (user PIN) and PUK (SO PIN).
 */
public final class Card {

    private static final Logger logger = LoggerFactory.getLogger(Card.class);

    private final CardReader reader;
    private volatile Cryptoki.CK_TOKEN_INFO info;

    Card(CardReader reader, Cryptoki.CK_TOKEN_INFO info) {
        this.reader = reader;
        this.info = info;
    }

    public CardReader getReader() {
        return reader;
    }

    public String getSerialNumber() {
        return CardSelector.text(info.serialNumber);
    }

    public String getCardVersion() {
        return info.firmwareVersion.toString();
    }

    /**
     * Reads the token information again.
     */
    public void readTokenInfo() throws InvalidCardException {
        Cryptoki.CK_TOKEN_INFO fresh = new Cryptoki.CK_TOKEN_INFO();
        long rv = reader.getCryptoki().C_GetTokenInfo(new NativeLong(reader.getSlotId()), fresh).longValue();
        if (rv != Cryptoki.CKR_OK) {
            throw new InvalidCardException("C_GetTokenInfo failed: CKR 0x" + Long.toHexString(rv));
        }
        info = fresh;
    }

    public long getTotalPrivateMemory() {
        return info.ulTotalPrivateMemory.longValue();
    }

    public long getFreePrivateMemory() {
        return info.ulFreePrivateMemory.longValue();
    }

    public long getTotalPublicMemory() {
        return info.ulTotalPublicMemory.longValue();
    }

    public long getFreePublicMemory() {
        return info.ulFreePublicMemory.longValue();
    }

    public boolean isPinLocked() {
        return (info.flags.longValue() & Cryptoki.CKF_USER_PIN_LOCKED) != 0;
    }

    public boolean isPukLocked() {
        return (info.flags.longValue() & Cryptoki.CKF_SO_PIN_LOCKED) != 0;
    }

    /**
     * Changes the user PIN (C_SetPIN).
     */
    public void changePin(char[] oldPin, char[] newPin) throws InvalidPinException, PinLockedException {
        Cryptoki ck = reader.getCryptoki();
        NativeLong session = openSession(true);
        try {
            byte[] oldBytes = bytes(oldPin);
            byte[] newBytes = bytes(newPin);
            checkPin(ck.C_SetPIN(session, oldBytes, new NativeLong(oldBytes.length), newBytes, new NativeLong(newBytes.length)), "PIN");
        } finally {
            ck.C_CloseSession(session);
        }
    }

    /**
     * Sets a new user PIN with the PUK: logs in as security officer and calls C_InitPIN.
     */
    public void resetPin(char[] puk, char[] newPin) throws InvalidPinException, PinLockedException {
        Cryptoki ck = reader.getCryptoki();
        NativeLong session = openSession(true);
        try {
            byte[] pukBytes = bytes(puk);
            NativeLong rv = ck.C_Login(session, new NativeLong(Cryptoki.CKU_SO), pukBytes, new NativeLong(pukBytes.length));
            if (rv.longValue() == Cryptoki.CKR_USER_ANOTHER_ALREADY_LOGGED_IN) {
                // the user is logged in (the token's login is shared by all sessions of this process)
                ck.C_Logout(session);
                rv = ck.C_Login(session, new NativeLong(Cryptoki.CKU_SO), pukBytes, new NativeLong(pukBytes.length));
            }
            if (rv.longValue() != Cryptoki.CKR_USER_ALREADY_LOGGED_IN) {
                checkPin(rv, "PUK");
            }
            try {
                byte[] newBytes = bytes(newPin);
                CardSelector.check(ck.C_InitPIN(session, newBytes, new NativeLong(newBytes.length)), "C_InitPIN");
            } finally {
                ck.C_Logout(session);
            }
        } finally {
            ck.C_CloseSession(session);
        }
    }

    /**
     * Reads the token information again; a failure is only logged.
     */
    public void refreshCard() {
        try {
            readTokenInfo();
        } catch (InvalidCardException ex) {
            logger.error("Cannot refresh the card {}", reader, ex);
        }
    }

    /**
     * Reads, without login, attributes of each object of one class (CKA_CLASS).
     *
     * @return for each object the values of the attributes asked, in their order (null where it has none)
     */
    public List<byte[][]> readObjects(long objectClass, long... attributeTypes) throws InvalidCardException {
        Cryptoki ck = reader.getCryptoki();
        NativeLong session;
        try {
            session = openSession(false);
        } catch (IllegalStateException ex) {
            throw new InvalidCardException(ex.getMessage(), ex);
        }
        try {
            Memory classValue = new Memory(NativeLong.SIZE);
            classValue.setNativeLong(0, new NativeLong(objectClass));
            Cryptoki.CK_ATTRIBUTE[] template = (Cryptoki.CK_ATTRIBUTE[]) new Cryptoki.CK_ATTRIBUTE().toArray(1);
            template[0].type = new NativeLong(Cryptoki.CKA_CLASS);
            template[0].pValue = classValue;
            template[0].ulValueLen = new NativeLong(NativeLong.SIZE);
            checkRead(ck.C_FindObjectsInit(session, template, new NativeLong(1)), "C_FindObjectsInit");
            List<NativeLong> handles = new ArrayList<>();
            try {
                NativeLong[] found = new NativeLong[16];
                NativeLongByReference count = new NativeLongByReference();
                do {
                    for (int i = 0; i < found.length; i++) {
                        found[i] = new NativeLong(0);
                    }
                    checkRead(ck.C_FindObjects(session, found, new NativeLong(found.length), count), "C_FindObjects");
                    for (int i = 0; i < count.getValue().intValue(); i++) {
                        handles.add(found[i]);
                    }
                } while (count.getValue().intValue() > 0);
            } finally {
                ck.C_FindObjectsFinal(session);
            }
            List<byte[][]> objects = new ArrayList<>();
            for (NativeLong handle : handles) {
                byte[][] values = new byte[attributeTypes.length][];
                for (int i = 0; i < attributeTypes.length; i++) {
                    values[i] = readAttribute(ck, session, handle, attributeTypes[i]);
                }
                objects.add(values);
            }
            return objects;
        } finally {
            ck.C_CloseSession(session);
        }
    }

    private static byte[] readAttribute(Cryptoki ck, NativeLong session, NativeLong object, long type) {
        Cryptoki.CK_ATTRIBUTE[] attribute = (Cryptoki.CK_ATTRIBUTE[]) new Cryptoki.CK_ATTRIBUTE().toArray(1);
        attribute[0].type = new NativeLong(type);
        if (ck.C_GetAttributeValue(session, object, attribute, new NativeLong(1)).longValue() != Cryptoki.CKR_OK
                || attribute[0].ulValueLen.longValue() < 0) {
            return null;
        }
        int length = attribute[0].ulValueLen.intValue();
        if (length == 0) {
            return new byte[0];
        }
        Memory value = new Memory(length);
        attribute[0].pValue = value;
        if (ck.C_GetAttributeValue(session, object, attribute, new NativeLong(1)).longValue() != Cryptoki.CKR_OK) {
            return null;
        }
        return value.getByteArray(0, attribute[0].ulValueLen.intValue());
    }

    private NativeLong openSession(boolean readWrite) {
        long flags = Cryptoki.CKF_SERIAL_SESSION | (readWrite ? Cryptoki.CKF_RW_SESSION : 0);
        NativeLongByReference session = new NativeLongByReference();
        CardSelector.check(reader.getCryptoki().C_OpenSession(new NativeLong(reader.getSlotId()), new NativeLong(flags), null, null, session),
                "C_OpenSession");
        return session.getValue();
    }

    private static void checkPin(NativeLong rv, String what) throws InvalidPinException, PinLockedException {
        if (rv.longValue() == Cryptoki.CKR_PIN_INCORRECT) {
            throw new InvalidPinException("The " + what + " is incorrect");
        }
        if (rv.longValue() == Cryptoki.CKR_PIN_LOCKED) {
            throw new PinLockedException("The " + what + " is locked");
        }
        CardSelector.check(rv, "PIN operation");
    }

    private static void checkRead(NativeLong rv, String function) throws InvalidCardException {
        if (rv.longValue() != Cryptoki.CKR_OK) {
            throw new InvalidCardException(function + " failed: CKR 0x" + Long.toHexString(rv.longValue()));
        }
    }

    private static byte[] bytes(char[] pin) {
        ByteBuffer encoded = StandardCharsets.UTF_8.encode(CharBuffer.wrap(pin));
        byte[] result = new byte[encoded.remaining()];
        encoded.get(result);
        return result;
    }
}
