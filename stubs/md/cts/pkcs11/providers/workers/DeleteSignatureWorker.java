/*
 * Stand-in for the maker's smart-card library (md.cts.pkcs11).
 */
package md.cts.pkcs11.providers.workers;

import md.cts.cryptography.providers.SecurityOperationsProvider;
import md.cts.moldsign.transferobjects.models.DeleteSignatureInputModel;
import md.cts.cryptography.schedulers.Worker;
import md.cts.moldsign.transferobjects.models.WorkerResult;
import md.cts.moldsign.transferobjects.models.XAdES.XadesSignatureModelContainer;
import md.cts.pkcs11.cards.exceptions.OperationFailedException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Removes one signature (by id) from a XAdES signature file and writes the file back.
 */
public final class DeleteSignatureWorker extends Worker {

    private static final Logger logger = LoggerFactory.getLogger(DeleteSignatureWorker.class);

    private final DeleteSignatureInputModel input;

    public DeleteSignatureWorker(SecurityOperationsProvider provider, DeleteSignatureInputModel input) {
        this.input = input;
    }

    @Override
    public WorkerResult call() throws Exception {
        if (input == null || input.getSignatureFile() == null) {
            throw new OperationFailedException("signature_file_unreadable");
        }
        Document document = XAdESFiles.load(input.getSignatureFile());
        Element signature = XAdESFiles.find(document, input.getSignatureId());
        signature.getParentNode().removeChild(signature);
        XAdESFiles.save(document, input.getSignatureFile());
        logger.info("Removed signature {} from {}", input.getSignatureId(), input.getSignatureFile());
        return new XadesSignatureModelContainer(input.getSignatureFile(), XAdESFiles.describeAll(document));
    }
}
