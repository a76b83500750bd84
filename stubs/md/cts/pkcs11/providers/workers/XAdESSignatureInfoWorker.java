/*
 * Stand-in for the maker's smart-card library (md.cts.pkcs11).
 */
package md.cts.pkcs11.providers.workers;

import md.cts.cryptography.providers.SecurityOperationsProvider;
import md.cts.cryptography.schedulers.Worker;
import md.cts.moldsign.transferobjects.models.WorkerResult;
import md.cts.moldsign.transferobjects.models.XAdES.XadesSignatureModelContainer;
import md.cts.pkcs11.cards.exceptions.OperationFailedException;

/**
 * Lists the signatures of a XAdES signature file: id, signer and signing time of each.
 */
public final class XAdESSignatureInfoWorker extends Worker {

    private final String signatureFile;

    public XAdESSignatureInfoWorker(SecurityOperationsProvider provider, String signatureFile) {
        this.signatureFile = signatureFile;
    }

    @Override
    public WorkerResult call() throws Exception {
        if (signatureFile == null) {
            throw new OperationFailedException("signature_file_unreadable");
        }
        return new XadesSignatureModelContainer(signatureFile, XAdESFiles.describeAll(XAdESFiles.load(signatureFile)));
    }
}
