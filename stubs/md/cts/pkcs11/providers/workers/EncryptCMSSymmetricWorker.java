/*
 * Stand-in for the maker's smart-card library (md.cts.pkcs11).
 */
package md.cts.pkcs11.providers.workers;

import md.cts.cryptography.providers.SecurityOperationsProvider;
import md.cts.cryptography.schedulers.Worker;
import md.cts.moldsign.transferobjects.models.WorkerResult;

public final class EncryptCMSSymmetricWorker extends Worker {

    public EncryptCMSSymmetricWorker(SecurityOperationsProvider provider, String filePath, String saveTo, String algorithm, char[] password) {
        throw new UnsupportedOperationException("issue: Encrypting files and safe delete");
    }

    @Override
    public WorkerResult call() throws Exception {
        throw new UnsupportedOperationException("issue: Encrypting files and safe delete");
    }
}
