/*
 * Stand-in for the maker's smart-card library (md.cts.pkcs11).
 */
package md.cts.pkcs11.providers.workers;

import md.cts.cryptography.schedulers.Worker;
import md.cts.moldsign.transferobjects.models.WorkerResult;

public final class SafeDeleteWorker extends Worker {

    public SafeDeleteWorker(String file, String algorithm, int nrRetries) {
        throw new UnsupportedOperationException("issue: Encrypting files and safe delete");
    }

    @Override
    public WorkerResult call() throws Exception {
        throw new UnsupportedOperationException("issue: Encrypting files and safe delete");
    }
}
