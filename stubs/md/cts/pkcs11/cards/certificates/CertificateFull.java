/*
 * Stand-in for the maker's smart-card library (md.cts.pkcs11).
 */
package md.cts.pkcs11.cards.certificates;

import iaik.asn1.ObjectID;
import iaik.x509.X509Certificate;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateParsingException;
import java.util.List;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x509.CertificatePolicies;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.PolicyInformation;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A certificate object of a card, and whether a key object with the same CKA_ID is on the card.
 */
public final class CertificateFull {

    private static final Logger logger = LoggerFactory.getLogger(CertificateFull.class);

    private final java.security.cert.X509Certificate certificate;
    private final boolean privateKeyPresent;

    CertificateFull(java.security.cert.X509Certificate certificate, boolean privateKeyPresent) {
        this.certificate = certificate;
        this.privateKeyPresent = privateKeyPresent;
    }

    public boolean isPriveteKeyPresent() {
        return privateKeyPresent;
    }

    public X509Certificate getCert() {
        return new X509Certificate(certificate);
    }

    /**
     * Writes the certificate (DER) to the file; a failure is logged.
     */
    public void save(String path) {
        try {
            Files.write(Paths.get(path), certificate.getEncoded());
        } catch (IOException | CertificateEncodingException ex) {
            logger.error("Cannot save the certificate to {}", path, ex);
        }
    }

    /**
     * @return true where the OID is one of the certificate's extended key usages or certificate policies
     */
    public boolean checkCertOidMatch(ObjectID oid) {
        try {
            List<String> usages = certificate.getExtendedKeyUsage();
            if (usages != null && usages.contains(oid.getID())) {
                return true;
            }
            byte[] policies = certificate.getExtensionValue(Extension.certificatePolicies.getId());
            if (policies != null) {
                ASN1ObjectIdentifier wanted = new ASN1ObjectIdentifier(oid.getID());
                for (PolicyInformation policy : CertificatePolicies.getInstance(JcaX509ExtensionUtils.parseExtensionValue(policies)).getPolicyInformation()) {
                    if (policy.getPolicyIdentifier().equals(wanted)) {
                        return true;
                    }
                }
            }
        } catch (CertificateParsingException | IOException ex) {
            logger.error("Cannot read the extensions of {}", certificate.getSubjectX500Principal(), ex);
        }
        return false;
    }

    java.security.cert.X509Certificate getCertificate() {
        return certificate;
    }
}
