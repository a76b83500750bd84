/*
 * Stand-in for the maker's smart-card library (md.cts.pkcs11).
 */
package md.cts.pkcs11.providers.workers;

import java.util.List;

import md.cts.cryptography.providers.SecurityOperationsProvider;
import md.cts.cryptography.schedulers.Worker;
import md.cts.moldsign.transferobjects.models.WorkerResult;

public final class VerifySignedFileWorker extends Worker {

    public VerifySignedFileWorker(SecurityOperationsProvider provider, String signature, List<String> signedFiles, String signatureId) {
        throw new UnsupportedOperationException("issue: Signing and verifying files (XAdES) and data");
    }

    @Override
    public WorkerResult call() throws Exception {
        throw new UnsupportedOperationException("issue: Signing and verifying files (XAdES) and data");
    }
}
