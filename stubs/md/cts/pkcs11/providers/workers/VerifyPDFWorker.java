/*
 * Stand-in for the maker's smart-card library (md.cts.pkcs11).
 */
package md.cts.pkcs11.providers.workers;

import md.cts.moldsign.transferobjects.models.VerifyPdfInputModel;
import md.cts.cryptography.schedulers.Worker;
import md.cts.moldsign.transferobjects.models.WorkerResult;

public final class VerifyPDFWorker extends Worker {

    public VerifyPDFWorker(VerifyPdfInputModel input) {
        throw new UnsupportedOperationException("issue: Signing and verifying PDF");
    }

    @Override
    public WorkerResult call() throws Exception {
        throw new UnsupportedOperationException("issue: Signing and verifying PDF");
    }
}
