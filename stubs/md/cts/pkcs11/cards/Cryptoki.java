/*
 * Stand-in for the maker's smart-card library (md.cts.pkcs11): the PKCS#11 (Cryptoki 2.40) functions and
 * structures that the card layer calls, bound to the card's driver through JNA. CK_ULONG is a C unsigned long
 * (NativeLong); structures use the platform's default alignment, as PKCS#11 prescribes on Unix.
 */
package md.cts.pkcs11.cards;

import com.sun.jna.Library;
import com.sun.jna.NativeLong;
import com.sun.jna.Pointer;
import com.sun.jna.Structure;
import com.sun.jna.ptr.NativeLongByReference;

/**
 * The Cryptoki functions of a PKCS#11 driver that the card layer uses.
 */
public interface Cryptoki extends Library {

    long CKR_OK = 0x0;
    long CKR_PIN_INCORRECT = 0xA0;
    long CKR_PIN_LOCKED = 0xA4;
    long CKR_USER_ALREADY_LOGGED_IN = 0x100;
    long CKR_USER_ANOTHER_ALREADY_LOGGED_IN = 0x104;
    long CKR_CRYPTOKI_ALREADY_INITIALIZED = 0x191;

    long CKF_OS_LOCKING_OK = 0x2;
    long CKF_RW_SESSION = 0x2;
    long CKF_SERIAL_SESSION = 0x4;
    long CKF_USER_PIN_LOCKED = 0x40000;
    long CKF_TOKEN_INITIALIZED = 0x400;
    long CKF_SO_PIN_LOCKED = 0x400000;

    long CKU_SO = 0;

    long CKA_CLASS = 0x0;
    long CKA_VALUE = 0x11;
    long CKA_ID = 0x102;

    long CKO_CERTIFICATE = 1;
    long CKO_PUBLIC_KEY = 2;
    long CKO_PRIVATE_KEY = 3;

    NativeLong C_Initialize(CK_C_INITIALIZE_ARGS initArgs);

    NativeLong C_Finalize(Pointer reserved);

    NativeLong C_GetInfo(CK_INFO info);

    NativeLong C_GetSlotList(byte tokenPresent, NativeLong[] slotList, NativeLongByReference count);

    NativeLong C_GetTokenInfo(NativeLong slotId, CK_TOKEN_INFO info);

    NativeLong C_OpenSession(NativeLong slotId, NativeLong flags, Pointer application, Pointer notify, NativeLongByReference session);

    NativeLong C_CloseSession(NativeLong session);

    NativeLong C_Login(NativeLong session, NativeLong userType, byte[] pin, NativeLong pinLen);

    NativeLong C_Logout(NativeLong session);

    NativeLong C_SetPIN(NativeLong session, byte[] oldPin, NativeLong oldLen, byte[] newPin, NativeLong newLen);

    NativeLong C_InitPIN(NativeLong session, byte[] pin, NativeLong pinLen);

    NativeLong C_FindObjectsInit(NativeLong session, CK_ATTRIBUTE[] template, NativeLong count);

    NativeLong C_FindObjects(NativeLong session, NativeLong[] objects, NativeLong maxCount, NativeLongByReference count);

    NativeLong C_FindObjectsFinal(NativeLong session);

    NativeLong C_GetAttributeValue(NativeLong session, NativeLong object, CK_ATTRIBUTE[] template, NativeLong count);

    @Structure.FieldOrder({"major", "minor"})
    class CK_VERSION extends Structure {
        public byte major;
        public byte minor;

        @Override
        public String toString() {
            return (major & 0xFF) + "." + (minor & 0xFF);
        }
    }

    @Structure.FieldOrder({"CreateMutex", "DestroyMutex", "LockMutex", "UnlockMutex", "flags", "pReserved"})
    class CK_C_INITIALIZE_ARGS extends Structure {
        public Pointer CreateMutex;
        public Pointer DestroyMutex;
        public Pointer LockMutex;
        public Pointer UnlockMutex;
        public NativeLong flags;
        public Pointer pReserved;
    }

    @Structure.FieldOrder({"cryptokiVersion", "manufacturerID", "flags", "libraryDescription", "libraryVersion"})
    class CK_INFO extends Structure {
        public CK_VERSION cryptokiVersion;
        public byte[] manufacturerID = new byte[32];
        public NativeLong flags;
        public byte[] libraryDescription = new byte[32];
        public CK_VERSION libraryVersion;
    }

    @Structure.FieldOrder({"label", "manufacturerID", "model", "serialNumber", "flags", "ulMaxSessionCount",
            "ulSessionCount", "ulMaxRwSessionCount", "ulRwSessionCount", "ulMaxPinLen", "ulMinPinLen",
            "ulTotalPublicMemory", "ulFreePublicMemory", "ulTotalPrivateMemory", "ulFreePrivateMemory",
            "hardwareVersion", "firmwareVersion", "utcTime"})
    class CK_TOKEN_INFO extends Structure {
        public byte[] label = new byte[32];
        public byte[] manufacturerID = new byte[32];
        public byte[] model = new byte[16];
        public byte[] serialNumber = new byte[16];
        public NativeLong flags;
        public NativeLong ulMaxSessionCount;
        public NativeLong ulSessionCount;
        public NativeLong ulMaxRwSessionCount;
        public NativeLong ulRwSessionCount;
        public NativeLong ulMaxPinLen;
        public NativeLong ulMinPinLen;
        public NativeLong ulTotalPublicMemory;
        public NativeLong ulFreePublicMemory;
        public NativeLong ulTotalPrivateMemory;
        public NativeLong ulFreePrivateMemory;
        public CK_VERSION hardwareVersion;
        public CK_VERSION firmwareVersion;
        public byte[] utcTime = new byte[16];
    }

    @Structure.FieldOrder({"type", "pValue", "ulValueLen"})
    class CK_ATTRIBUTE extends Structure {
        public NativeLong type;
        public Pointer pValue;
        public NativeLong ulValueLen;
    }
}
