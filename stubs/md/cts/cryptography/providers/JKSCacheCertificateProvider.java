/*
 * Stand-in for the maker's crypto framework (md.cts.cryptography).
 */
package md.cts.cryptography.providers;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import md.cts.moldsign.transferobjects.models.CertificateModel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A key store file (JKS) that keeps the certificates read from cards, so that they are known without the card.
 */
public final class JKSCacheCertificateProvider implements CertificateProvider {

    private static final Logger logger = LoggerFactory.getLogger(JKSCacheCertificateProvider.class);
    private static final char[] STORE_PASSWORD = "moldsign".toCharArray();

    private final String keyStorePath;

    public JKSCacheCertificateProvider(String keyStorePath) {
        this.keyStorePath = keyStorePath;
    }

    @Override
    public String getId() {
        return "JKSCache";
    }

    /**
     * @return the cached certificates; none where withPrivateKey, for the cache holds no keys
     */
    @Override
    public Collection<CertificateModel> getCertificates(boolean withPrivateKey) {
        if (withPrivateKey) {
            return Collections.emptyList();
        }
        return readCertificates(keyStorePath, getId());
    }

    /**
     * Adds the certificates to the key store file, each under the SHA-1 of its DER encoding.
     */
    synchronized void storeCertificates(Collection<CertificateModel> certificates) {
        try {
            KeyStore keyStore = load(keyStorePath);
            for (CertificateModel model : certificates) {
                X509Certificate certificate = model.getCertificate();
                byte[] digest = MessageDigest.getInstance("SHA-1").digest(certificate.getEncoded());
                keyStore.setCertificateEntry(String.format("%040x", new BigInteger(1, digest)), certificate);
            }
            File file = new File(keyStorePath);
            file.getParentFile().mkdirs();
            try (OutputStream out = new FileOutputStream(file)) {
                keyStore.store(out, STORE_PASSWORD);
            }
        } catch (IOException | GeneralSecurityException ex) {
            logger.error("Cannot store certificates in {}", keyStorePath, ex);
        }
    }

    /**
     * @return the certificates of a key store file as certificates of the provider with that id (none when
     * there is no such file)
     */
    static List<CertificateModel> readCertificates(String path, String providerId) {
        List<CertificateModel> models = new ArrayList<>();
        try {
            KeyStore keyStore = load(path);
            for (String alias : Collections.list(keyStore.aliases())) {
                Certificate certificate = keyStore.getCertificate(alias);
                if (certificate instanceof X509Certificate) {
                    models.add(new CertificateModel(providerId, (X509Certificate) certificate));
                }
            }
        } catch (IOException | GeneralSecurityException ex) {
            logger.error("Cannot read certificates from {}", path, ex);
        }
        return models;
    }

    private static KeyStore load(String path) throws IOException, GeneralSecurityException {
        KeyStore keyStore = KeyStore.getInstance("JKS");
        File file = new File(path);
        if (file.isFile()) {
            try (InputStream in = new FileInputStream(file)) {
                keyStore.load(in, STORE_PASSWORD);
            }
        } else {
            keyStore.load(null, null);
        }
        return keyStore;
    }
}
