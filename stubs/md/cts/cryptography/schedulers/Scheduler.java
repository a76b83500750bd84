/*
 * Stand-in for the maker's crypto framework (md.cts.cryptography).
 */
package md.cts.cryptography.schedulers;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import md.cts.moldsign.transferobjects.models.WorkerResult;
import md.cts.pkcs11.cards.exceptions.InvalidPinException;
import md.cts.pkcs11.cards.exceptions.OperationFailedException;

/**
 * Runs workers on an executor, each under a new session id, and keeps their results until cleanupWorker.
 */
public final class Scheduler {

    private final ExecutorService executor;
    private final Map<String, Future<WorkerResult>> results = new ConcurrentHashMap<>();

    Scheduler(ExecutorService executor) {
        this.executor = executor;
    }

    public String scheduleWorker(Worker worker) {
        String sessionId = UUID.randomUUID().toString();
        worker.setSessionId(sessionId);
        results.put(sessionId, executor.submit(worker));
        return sessionId;
    }

    /**
     * @return the worker's Future, or null for an unknown session
     */
    public Future<WorkerResult> getResult(String sessionId) {
        return results.get(sessionId);
    }

    /**
     * Waits for the worker of the session and gives back its result.
     *
     * @throws ClassCastException where the result is of another type
     */
    public <T> T getResult(String sessionId, Class<T> type) throws OperationFailedException, InvalidPinException {
        Future<WorkerResult> future = results.get(sessionId);
        if (future == null) {
            throw new OperationFailedException("session_not_found");
        }
        WorkerResult result;
        try {
            result = future.get();
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
            throw new OperationFailedException("operation_failed", ex);
        } catch (ExecutionException ex) {
            Throwable cause = ex.getCause();
            if (cause instanceof OperationFailedException) {
                throw (OperationFailedException) cause;
            }
            if (cause instanceof InvalidPinException) {
                throw (InvalidPinException) cause;
            }
            throw new OperationFailedException("operation_failed", cause);
        }
        return type.cast(result);
    }

    public void cleanupWorker(String sessionId) {
        results.remove(sessionId);
    }
}
