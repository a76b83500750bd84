/*
 * Stand-in for the maker's crypto framework (md.cts.cryptography).
 */
package md.cts.cryptography.schedulers;

import java.util.concurrent.Callable;

import md.cts.moldsign.transferobjects.models.WorkerResult;

/**
 * One operation that a Scheduler runs under its session id.
 */
public abstract class Worker implements Callable<WorkerResult> {

    protected String sessionId;

    void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }
}
