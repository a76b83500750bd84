/*
 * Stand-in for the maker's smart-card library (md.cts.pkcs11).
 */
package md.cts.pkcs11.providers.workers;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.crypto.KeySelector;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.OctetStreamData;
import javax.xml.crypto.URIDereferencer;
import javax.xml.crypto.URIReferenceException;
import javax.xml.crypto.dsig.XMLSignatureException;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;

import md.cts.cryptography.providers.SecurityOperationsProvider;
import md.cts.cryptography.schedulers.Worker;
import md.cts.moldsign.transferobjects.models.VerifySignedFileResponseModel;
import md.cts.moldsign.transferobjects.models.WorkerResult;
import md.cts.moldsign.transferobjects.models.XAdES.XadesSignatureModel;
import md.cts.pkcs11.cards.exceptions.OperationFailedException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Checks one signature of a XAdES signature file (by id), or each of them, against the signed files, matched to
 * the signatures' references by file name: valid only where neither the file nor the signature changed.
 */
public final class VerifySignedFileWorker extends Worker {

    private static final Logger logger = LoggerFactory.getLogger(VerifySignedFileWorker.class);

    private final SecurityOperationsProvider provider;
    private final String signature;
    private final List<String> signedFiles;
    private final String signatureId;

    public VerifySignedFileWorker(SecurityOperationsProvider provider, String signature, List<String> signedFiles, String signatureId) {
        this.provider = provider;
        this.signature = signature;
        this.signedFiles = signedFiles;
        this.signatureId = signatureId;
    }

    @Override
    public WorkerResult call() throws Exception {
        if (signature == null) {
            throw new OperationFailedException("signature_file_unreadable");
        }
        Document document = XAdESFiles.load(signature);
        List<Element> toCheck = signatureId == null || signatureId.isEmpty()
                ? XAdESFiles.signatures(document) : List.of(XAdESFiles.find(document, signatureId));
        if (toCheck.isEmpty()) {
            throw new OperationFailedException("signature_not_found");
        }
        Map<String, File> files = new HashMap<>();
        if (signedFiles != null) {
            for (String path : signedFiles) {
                files.put(new File(path).getName(), new File(path));
            }
        }

        boolean allValid = true;
        List<XadesSignatureModel> results = new ArrayList<>();
        for (Element element : toCheck) {
            boolean valid = validate(element, files);
            XadesSignatureModel model = XAdESFiles.describe(element);
            model.setValid(valid);
            results.add(model);
            allValid &= valid;
        }
        return new VerifySignedFileResponseModel(allValid, results);
    }

    private boolean validate(Element element, Map<String, File> files) {
        String id = element.getAttribute("Id");
        X509Certificate certificate = XAdESFiles.certificate(element);
        if (certificate == null) {
            logger.info("Signature {}: no signer certificate", id);
            return false;
        }
        XMLSignatureFactory factory = XMLSignatureFactory.getInstance("DOM");
        DOMValidateContext context = new DOMValidateContext(KeySelector.singletonKeySelector(certificate.getPublicKey()), element);
        NodeList properties = element.getElementsByTagNameNS("*", "SignedProperties");
        for (int i = 0; i < properties.getLength(); i++) {
            context.setIdAttributeNS((Element) properties.item(i), null, "Id");
        }
        context.setProperty("org.jcp.xml.dsig.internal.dom.SignatureProvider", provider.getJcaProvider());
        URIDereferencer standard = factory.getURIDereferencer();
        context.setURIDereferencer((reference, ctx) -> {
            String uri = reference.getURI();
            if (uri == null || uri.isEmpty() || uri.startsWith("#")) {
                return standard.dereference(reference, ctx);
            }
            File file = files.get(XAdESFiles.nameOf(uri));
            if (file == null) {
                throw new URIReferenceException("signed file not given: " + uri);
            }
            try {
                return new OctetStreamData(Files.newInputStream(file.toPath()));
            } catch (IOException ex) {
                throw new URIReferenceException(ex);
            }
        });
        try {
            boolean valid = factory.unmarshalXMLSignature(context).validate(context);
            logger.info("Signature {}: {}", id, valid ? "valid" : "not valid");
            return valid;
        } catch (MarshalException | XMLSignatureException ex) {
            logger.info("Signature {}: not valid", id, ex);
            return false;
        }
    }
}
