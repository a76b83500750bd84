/*
 * Stand-in for the maker's smart-card library (md.cts.pkcs11): the XML handling that its XAdES workers share.
 */
package md.cts.pkcs11.providers.workers;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.xml.XMLConstants;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import md.cts.moldsign.transferobjects.models.XAdES.XadesSignatureModel;
import md.cts.pkcs11.cards.exceptions.OperationFailedException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A signature file: a root element holding ds:Signature elements, each with an Id, a detached reference to the
 * signed file by name and the XAdES signed properties.
 */
final class XAdESFiles {

    static final String ROOT = "XAdESSignatures";
    static final String XADES_NS = "http://uri.etsi.org/01903/v1.3.2#";
    static final String SIGNED_PROPERTIES_TYPE = "http://uri.etsi.org/01903#SignedProperties";

    private static final Logger logger = LoggerFactory.getLogger(XAdESFiles.class);

    private XAdESFiles() {
    }

    static Document newDocument() throws OperationFailedException {
        try {
            return builderFactory().newDocumentBuilder().newDocument();
        } catch (Exception ex) {
            throw new OperationFailedException("signature_file_unreadable", ex);
        }
    }

    static Document load(String path) throws OperationFailedException {
        try {
            return builderFactory().newDocumentBuilder().parse(new File(path));
        } catch (Exception ex) {
            logger.error("Cannot read the signature file {}", path, ex);
            throw new OperationFailedException("signature_file_unreadable", ex);
        }
    }

    static void save(Document document, String path) throws OperationFailedException {
        try {
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
            transformer.transform(new DOMSource(document), new StreamResult(new File(path)));
        } catch (Exception ex) {
            logger.error("Cannot write the signature file {}", path, ex);
            throw new OperationFailedException("signature_file_unwritable", ex);
        }
    }

    private static DocumentBuilderFactory builderFactory() throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
        return factory;
    }

    static List<Element> signatures(Document document) {
        List<Element> list = new ArrayList<>();
        NodeList nodes = document.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature");
        for (int i = 0; i < nodes.getLength(); i++) {
            list.add((Element) nodes.item(i));
        }
        return list;
    }

    static Element find(Document document, String signatureId) throws OperationFailedException {
        for (Element signature : signatures(document)) {
            if (signature.getAttribute("Id").equals(signatureId)) {
                return signature;
            }
        }
        throw new OperationFailedException("signature_not_found");
    }

    /**
     * @return the signer certificate of the signature's KeyInfo, or null
     */
    static X509Certificate certificate(Element signature) {
        Element value = first(signature, XMLSignature.XMLNS, "X509Certificate");
        if (value == null) {
            return null;
        }
        try {
            byte[] der = Base64.getMimeDecoder().decode(value.getTextContent());
            return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(der));
        } catch (CertificateException | IllegalArgumentException ex) {
            return null;
        }
    }

    static XadesSignatureModel describe(Element signature) {
        X509Certificate certificate = certificate(signature);
        Element time = first(signature, null, "SigningTime");
        return new XadesSignatureModel(signature.getAttribute("Id"),
                certificate == null ? null : certificate.getSubjectX500Principal().getName(),
                time == null ? null : time.getTextContent().trim());
    }

    static List<XadesSignatureModel> describeAll(Document document) {
        List<XadesSignatureModel> list = new ArrayList<>();
        for (Element signature : signatures(document)) {
            list.add(describe(signature));
        }
        return list;
    }

    /**
     * @return the first descendant element of that name (in any namespace when namespace is null), or null
     */
    static Element first(Element parent, String namespace, String localName) {
        NodeList nodes = parent.getElementsByTagNameNS(namespace == null ? "*" : namespace, localName);
        for (int i = 0; i < nodes.getLength(); i++) {
            Node node = nodes.item(i);
            if (node instanceof Element) {
                return (Element) node;
            }
        }
        return null;
    }

    /**
     * @return the reference URI naming a signed file (its name, percent-encoded where a URI needs it)
     */
    static String uriOf(File file) {
        try {
            return new URI(null, null, file.getName(), null).toASCIIString();
        } catch (URISyntaxException ex) {
            throw new IllegalArgumentException(ex);
        }
    }

    /**
     * @return the file name that a reference URI names
     */
    static String nameOf(String uri) {
        try {
            return new File(new URI(uri).getPath()).getName();
        } catch (URISyntaxException ex) {
            return uri;
        }
    }
}
