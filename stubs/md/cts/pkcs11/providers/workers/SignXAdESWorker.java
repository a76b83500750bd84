/*
 * Stand-in for the maker's smart-card library (md.cts.pkcs11).
 */
package md.cts.pkcs11.providers.workers;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.Base64;
import java.util.List;
import java.util.UUID;

import javax.xml.crypto.OctetStreamData;
import javax.xml.crypto.URIDereferencer;
import javax.xml.crypto.URIReferenceException;
import javax.xml.crypto.dom.DOMStructure;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.XMLObject;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;

import md.cts.cryptography.providers.SecurityOperationsProvider;
import md.cts.cryptography.providers.SecurityOperationsProviderManager;
import md.cts.cryptography.schedulers.Worker;
import md.cts.moldsign.transferobjects.models.SignFileInputModel;
import md.cts.moldsign.transferobjects.models.WorkerResult;
import md.cts.moldsign.transferobjects.models.XAdES.XadesSignatureModelContainer;
import md.cts.pkcs11.cards.exceptions.InvalidPinException;
import md.cts.pkcs11.cards.exceptions.OperationFailedException;
import md.cts.pkcs11.cards.exceptions.PinLockedException;
import md.cts.pkcs11.providers.pin_providers.PinDistributor;
import md.cts.pkcs11.providers.pin_providers.SingleTimePinProvider;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Signs a file with the card key of the input's certificate into a XAdES signature file (a detached ds:Signature
 * added beside those of the input's signature file, where that exists), and keeps the PIN for its session.
 */
public final class SignXAdESWorker extends Worker {

    private static final Logger logger = LoggerFactory.getLogger(SignXAdESWorker.class);

    private final SignFileInputModel input;

    public SignXAdESWorker(SignFileInputModel input) {
        this.input = input;
    }

    @Override
    public WorkerResult call() throws Exception {
        // the resource may set the PIN of a pin session after it made this worker: read it only now
        String pin = input.getPin();
        if (pin == null || pin.isEmpty()) {
            throw new InvalidPinException("No PIN given");
        }
        if (input.getCertificate() == null || input.getCertificate().getCertificate() == null) {
            throw new OperationFailedException("invalid_certificate");
        }
        SecurityOperationsProvider provider = SecurityOperationsProviderManager.getProvider(input.getCertificate().getProviderId());
        if (provider == null) {
            throw new OperationFailedException("card_not_found");
        }
        File source = new File(input.getSourceFile());
        if (!source.isFile()) {
            throw new OperationFailedException("file_not_found");
        }

        PrivateKey key;
        try {
            key = provider.getPrivateKey(input.getCertificate(), pin.toCharArray());
        } catch (PinLockedException ex) {
            throw new OperationFailedException("pin_locked", ex);
        }

        String signatureFile = input.getSignatureFile();
        Document document;
        if (signatureFile != null && new File(signatureFile).isFile()) {
            document = XAdESFiles.load(signatureFile);
        } else {
            document = XAdESFiles.newDocument();
            document.appendChild(document.createElement(XAdESFiles.ROOT));
        }

        try {
            sign(document, provider, key, input.getCertificate().getCertificate(), source);
        } catch (Exception ex) {
            logger.error("Cannot sign {}", source, ex);
            throw new OperationFailedException("signing_failed", ex);
        }
        XAdESFiles.save(document, input.getDestinationFile());
        logger.info("Signed {} into {}", source, input.getDestinationFile());

        PinDistributor.get().setPinProviderForSession(sessionId, new SingleTimePinProvider(pin));
        return new XadesSignatureModelContainer(input.getDestinationFile(), XAdESFiles.describeAll(document));
    }

    /**
     * Adds to the document's root a ds:Signature over the file (by name) and the XAdES signed properties.
     */
    private static void sign(Document document, SecurityOperationsProvider provider, PrivateKey key, X509Certificate certificate, File source) throws Exception {
        XMLSignatureFactory factory = XMLSignatureFactory.getInstance("DOM");
        String signatureId = "S-" + UUID.randomUUID();
        String propertiesId = signatureId + "-SignedProperties";

        Element properties = signedProperties(document, certificate, signatureId, propertiesId);
        DigestMethod sha256 = factory.newDigestMethod(DigestMethod.SHA256, null);
        List<Reference> references = List.of(
                factory.newReference(XAdESFiles.uriOf(source), sha256),
                factory.newReference("#" + propertiesId, sha256,
                        List.of(factory.newTransform(CanonicalizationMethod.EXCLUSIVE, (TransformParameterSpec) null)),
                        XAdESFiles.SIGNED_PROPERTIES_TYPE, null));
        SignedInfo signedInfo = factory.newSignedInfo(
                factory.newCanonicalizationMethod(CanonicalizationMethod.EXCLUSIVE, (C14NMethodParameterSpec) null),
                factory.newSignatureMethod(SignatureMethod.RSA_SHA256, null), references);
        KeyInfoFactory keyInfoFactory = factory.getKeyInfoFactory();
        KeyInfo keyInfo = keyInfoFactory.newKeyInfo(List.of(keyInfoFactory.newX509Data(List.of(certificate))));
        XMLObject object = factory.newXMLObject(List.of(new DOMStructure(properties)), null, null, null);
        XMLSignature signature = factory.newXMLSignature(signedInfo, keyInfo, List.of(object), signatureId, null);

        DOMSignContext context = new DOMSignContext(key, document.getDocumentElement());
        context.putNamespacePrefix(XMLSignature.XMLNS, "ds");
        context.setIdAttributeNS((Element) properties.getFirstChild(), null, "Id");
        context.setProperty("org.jcp.xml.dsig.internal.dom.SignatureProvider", provider.getJcaProvider());
        URIDereferencer standard = factory.getURIDereferencer();
        context.setURIDereferencer((reference, ctx) -> {
            if (reference.getURI().startsWith("#")) {
                return standard.dereference(reference, ctx);
            }
            try {
                return new OctetStreamData(Files.newInputStream(source.toPath()));
            } catch (IOException ex) {
                throw new URIReferenceException(ex);
            }
        });
        signature.sign(context);
    }

    /**
     * @return xades:QualifyingProperties with the signing time and the signing certificate's digest
     */
    private static Element signedProperties(Document document, X509Certificate certificate, String signatureId, String propertiesId) throws Exception {
        String ds = XMLSignature.XMLNS;
        String xades = XAdESFiles.XADES_NS;
        Element qualifying = document.createElementNS(xades, "xades:QualifyingProperties");
        qualifying.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:xades", xades);
        qualifying.setAttribute("Target", "#" + signatureId);
        Element signedProperties = child(qualifying, xades, "xades:SignedProperties");
        signedProperties.setAttribute("Id", propertiesId);
        Element signatureProperties = child(signedProperties, xades, "xades:SignedSignatureProperties");
        child(signatureProperties, xades, "xades:SigningTime")
                .setTextContent(DateTimeFormatter.ISO_OFFSET_DATE_TIME.format(OffsetDateTime.now(ZoneOffset.UTC).truncatedTo(ChronoUnit.SECONDS)));
        Element cert = child(child(signatureProperties, xades, "xades:SigningCertificate"), xades, "xades:Cert");
        Element digest = child(cert, xades, "xades:CertDigest");
        child(digest, ds, "ds:DigestMethod").setAttribute("Algorithm", DigestMethod.SHA256);
        child(digest, ds, "ds:DigestValue").setTextContent(
                Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(certificate.getEncoded())));
        Element issuerSerial = child(cert, xades, "xades:IssuerSerial");
        child(issuerSerial, ds, "ds:X509IssuerName").setTextContent(certificate.getIssuerX500Principal().getName());
        child(issuerSerial, ds, "ds:X509SerialNumber").setTextContent(certificate.getSerialNumber().toString());
        return qualifying;
    }

    private static Element child(Element parent, String namespace, String qualifiedName) {
        Element element = parent.getOwnerDocument().createElementNS(namespace, qualifiedName);
        parent.appendChild(element);
        return element;
    }
}
