/*
 * Stand-in for the maker's smart-card library (md.cts.pkcs11).
 */
package md.cts.pkcs11.cards;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.NativeLong;

import md.cts.pkcs11.cards.observers.CardActionObserver;
import md.cts.pkcs11.cards.observers.CardReaderEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Loads PKCS#11 drivers (through JNA) and tells its observers which cards come (INSERTED) and go (REMOVED).
 * The events reach the observers in order on one thread of their own, so that no caller waits for them.
 */
public final class CardReaderManager {

    private static final Logger logger = LoggerFactory.getLogger(CardReaderManager.class);
    private static final long POLL_INTERVAL_MS = 1500;
    private static final CardReaderManager instance = new CardReaderManager();

    private final List<CardActionObserver> observers = new CopyOnWriteArrayList<>();
    private final Map<String, CardSelector> drivers = new LinkedHashMap<>();
    private final Set<String> failedDrivers = new LinkedHashSet<>();
    private final Map<String, CardReader> readers = new LinkedHashMap<>();
    private final ExecutorService events = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "card-events");
        thread.setDaemon(true);
        return thread;
    });
    private Thread listener;

    private CardReaderManager() {
    }

    public static CardReaderManager getInstance() {
        return instance;
    }

    public void registerCardActionObserver(CardActionObserver observer) {
        observers.add(observer);
    }

    /**
     * Loads a PKCS#11 driver and initializes it (C_Initialize). A driver already loaded gives its selector again.
     *
     * @return the driver's selector, or null when it cannot be loaded
     */
    public synchronized CardSelector loadDriver(String path) {
        CardSelector selector = drivers.get(path);
        if (selector != null) {
            return selector;
        }
        try {
            // local symbol scope: a driver's calls to its own C_* functions must not reach a driver loaded before it
            Cryptoki cryptoki = Native.load(path, Cryptoki.class, Map.of(Library.OPTION_OPEN_FLAGS, 1));
            Cryptoki.CK_C_INITIALIZE_ARGS args = new Cryptoki.CK_C_INITIALIZE_ARGS();
            args.flags = new NativeLong(Cryptoki.CKF_OS_LOCKING_OK);
            NativeLong rv = cryptoki.C_Initialize(args);
            if (rv.longValue() != Cryptoki.CKR_CRYPTOKI_ALREADY_INITIALIZED) {
                CardSelector.check(rv, "C_Initialize");
            }
            Cryptoki.CK_INFO info = new Cryptoki.CK_INFO();
            CardSelector.check(cryptoki.C_GetInfo(info), "C_GetInfo");
            selector = new CardSelector(path, cryptoki, info);
        } catch (UnsatisfiedLinkError | RuntimeException ex) {
            logger.error("Cannot load the PKCS#11 driver {}: {}", path, String.valueOf(ex.getMessage()).lines().findFirst().orElse(""));
            failedDrivers.add(path);
            return null;
        }
        failedDrivers.remove(path);
        drivers.put(path, selector);
        logger.info("Loaded the PKCS#11 driver {}: {}", path, selector.getDriverDescription());
        if (listener != null) {
            poll(selector);
        }
        return selector;
    }

    /**
     * Reports the driver's cards REMOVED and finalizes it (C_Finalize).
     */
    public synchronized void removeDriver(String path) {
        failedDrivers.remove(path);
        CardSelector selector = drivers.remove(path);
        if (selector == null) {
            return;
        }
        for (Iterator<CardReader> it = readers.values().iterator(); it.hasNext(); ) {
            CardReader reader = it.next();
            if (reader.getDriverPath().equals(path)) {
                it.remove();
                fire(reader, CardReaderEvent.Action.REMOVED);
            }
        }
        NativeLong rv = selector.getCryptoki().C_Finalize(null);
        logger.info("Removed the PKCS#11 driver {} (C_Finalize: 0x{})", path, Long.toHexString(rv.longValue()));
    }

    /**
     * Starts a daemon thread that watches the loaded drivers' slots; its first look reports the cards present.
     */
    public synchronized void startListeners() {
        if (listener != null) {
            return;
        }
        listener = new Thread(() -> {
            while (!Thread.currentThread().isInterrupted()) {
                synchronized (this) {
                    if (listener != Thread.currentThread()) {
                        return;
                    }
                    for (CardSelector selector : drivers.values()) {
                        poll(selector);
                    }
                }
                try {
                    Thread.sleep(POLL_INTERVAL_MS);
                } catch (InterruptedException ex) {
                    return;
                }
            }
        }, "card-listener");
        listener.setDaemon(true);
        listener.start();
    }

    public synchronized void stopListening() {
        if (listener != null) {
            listener.interrupt();
            listener = null;
        }
    }

    /**
     * Loads again the drivers whose load failed.
     */
    public synchronized void reloadMissingDrivers() {
        for (String path : new ArrayList<>(failedDrivers)) {
            loadDriver(path);
        }
    }

    private void poll(CardSelector selector) {
        List<CardReader> present;
        try {
            present = selector.readReaders();
        } catch (RuntimeException ex) {
            logger.warn("Cannot read the slots of {}", selector.getDriverPath(), ex);
            present = new ArrayList<>();
        }
        Set<String> presentIds = new LinkedHashSet<>();
        for (CardReader reader : present) {
            presentIds.add(reader.getId());
            if (!readers.containsKey(reader.getId())) {
                readers.put(reader.getId(), reader);
                fire(reader, CardReaderEvent.Action.INSERTED);
            }
        }
        for (Iterator<CardReader> it = readers.values().iterator(); it.hasNext(); ) {
            CardReader reader = it.next();
            if (reader.getDriverPath().equals(selector.getDriverPath()) && !presentIds.contains(reader.getId())) {
                it.remove();
                fire(reader, CardReaderEvent.Action.REMOVED);
            }
        }
    }

    private void fire(CardReader reader, CardReaderEvent.Action action) {
        logger.info("Card {}: {}", action, reader);
        CardReaderEvent event = new CardReaderEvent(reader, action);
        events.execute(() -> {
            for (CardActionObserver observer : observers) {
                try {
                    observer.onCardAction(event);
                } catch (RuntimeException ex) {
                    logger.error("A card observer failed on {}", action, ex);
                }
            }
        });
    }
}
