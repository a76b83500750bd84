/*
 * Stand-in for the maker's smart-card library (md.cts.pkcs11).
 */
package md.cts.pkcs11.providers.workers;

import md.cts.moldsign.transferobjects.models.SignPdfInputModel;
import md.cts.cryptography.schedulers.Worker;
import md.cts.moldsign.transferobjects.models.WorkerResult;

public final class SignPDFWorker extends Worker {

    public SignPDFWorker(String tempDir, SignPdfInputModel input, boolean usePdfPreview, boolean signatureAppearance) {
        throw new UnsupportedOperationException("issue: Signing and verifying PDF");
    }

    @Override
    public WorkerResult call() throws Exception {
        throw new UnsupportedOperationException("issue: Signing and verifying PDF");
    }
}
