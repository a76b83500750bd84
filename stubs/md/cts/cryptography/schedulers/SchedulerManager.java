/*
 * Stand-in for the maker's crypto framework (md.cts.cryptography).
 */
package md.cts.cryptography.schedulers;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

/**
 * Holds the default scheduler and the named ones; a named scheduler ("PKCS11") runs one card operation at a time.
 */
public final class SchedulerManager {

    private static final Scheduler defaultScheduler = new Scheduler(Executors.newCachedThreadPool());
    private static final Map<String, Scheduler> schedulers = new ConcurrentHashMap<>();

    private SchedulerManager() {
    }

    public static Scheduler getDefault() {
        return defaultScheduler;
    }

    public static Scheduler get(String name) {
        return schedulers.computeIfAbsent(name, n -> new Scheduler(Executors.newSingleThreadExecutor()));
    }
}
