/*
 * Stand-in for the maker's smart-card library (md.cts.pkcs11).
 */
package md.cts.pkcs11.providers.workers;

import java.io.InputStream;

import md.cts.cryptography.providers.SecurityOperationsProvider;
import md.cts.moldsign.transferobjects.models.CertificateModel;
import md.cts.cryptography.schedulers.Worker;
import md.cts.moldsign.transferobjects.models.WorkerResult;

public final class SignatureWorker extends Worker {

    public SignatureWorker(SecurityOperationsProvider provider, InputStream data, CertificateModel certificate, char[] pin) {
        throw new UnsupportedOperationException("issue: Signing and verifying files (XAdES) and data");
    }

    @Override
    public WorkerResult call() throws Exception {
        throw new UnsupportedOperationException("issue: Signing and verifying files (XAdES) and data");
    }
}
