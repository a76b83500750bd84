/*
 * Stand-in for the maker's crypto framework (md.cts.cryptography).
 */
package md.cts.cryptography.certificates;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Reads the tabs of the card window and their certificate OIDs from the resource /oids.xml.
 */
public final class OidsXml {

    private static final OidsXml instance = new OidsXml();

    private OidsXml() {
    }

    public static OidsXml get() {
        return instance;
    }

    public ArrayList<CertificateOidInfo> readOidsForTabs() {
        ArrayList<CertificateOidInfo> tabs = new ArrayList<>();
        try (InputStream in = OidsXml.class.getResourceAsStream("/oids.xml")) {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
            NodeList tabNodes = factory.newDocumentBuilder().parse(in).getElementsByTagName("tab");
            for (int i = 0; i < tabNodes.getLength(); i++) {
                Element tab = (Element) tabNodes.item(i);
                NodeList oidNodes = tab.getElementsByTagName("oid");
                List<String> oids = null;
                if (oidNodes.getLength() > 0) {
                    oids = new ArrayList<>();
                    for (int j = 0; j < oidNodes.getLength(); j++) {
                        oids.add(oidNodes.item(j).getTextContent().trim());
                    }
                }
                tabs.add(new CertificateOidInfo(tab.getAttribute("name"), oids));
            }
        } catch (IOException | ParserConfigurationException | SAXException ex) {
            throw new IllegalStateException("Cannot read /oids.xml", ex);
        }
        return tabs;
    }
}
