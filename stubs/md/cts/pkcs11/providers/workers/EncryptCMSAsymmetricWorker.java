/*
 * Stand-in for the maker's smart-card library (md.cts.pkcs11).
 */
package md.cts.pkcs11.providers.workers;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.Provider;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;

import md.cts.cryptography.providers.SecurityOperationsProvider;
import md.cts.cryptography.providers.SecurityOperationsProviderManager;
import md.cts.cryptography.schedulers.Worker;
import md.cts.moldsign.transferobjects.models.CertificateModel;
import md.cts.moldsign.transferobjects.models.EncryptDecryptFileResponseModel;
import md.cts.moldsign.transferobjects.models.WorkerResult;
import md.cts.pkcs11.cards.exceptions.OperationFailedException;

import org.bouncycastle.cms.CMSAlgorithm;
import org.bouncycastle.cms.CMSEnvelopedDataStreamGenerator;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.jcajce.JceCMSContentEncryptorBuilder;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientInfoGenerator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Encrypts a file into a CMS EnvelopedData file (AES-256-CBC) for one certificate, by RSA key transport,
 * so that the holder of the certificate's private key can open it.
 */
public final class EncryptCMSAsymmetricWorker extends Worker {

    private static final Logger logger = LoggerFactory.getLogger(EncryptCMSAsymmetricWorker.class);

    private final String filePath;
    private final String saveTo;
    private final CertificateModel certificate;

    /**
     * @param provider the provider of the certificate's key holder; unused, as encrypting needs only the public key
     *                 and is done in software
     */
    public EncryptCMSAsymmetricWorker(SecurityOperationsProvider provider, String filePath, String saveTo, CertificateModel certificate) {
        this.filePath = filePath;
        this.saveTo = saveTo;
        this.certificate = certificate;
    }

    @Override
    public WorkerResult call() throws Exception {
        X509Certificate cert = certificate == null ? null : certificate.getCertificate();
        if (cert == null) {
            throw new OperationFailedException("invalid_certificate");
        }
        if (filePath == null || !Files.isRegularFile(Paths.get(filePath))) {
            throw new OperationFailedException("file_not_found");
        }
        Provider jca = SecurityOperationsProviderManager.getDefault().getJcaProvider();
        CMSEnvelopedDataStreamGenerator generator = new CMSEnvelopedDataStreamGenerator();
        try {
            generator.addRecipientInfoGenerator(new JceKeyTransRecipientInfoGenerator(cert).setProvider(jca));
        } catch (CertificateEncodingException ex) {
            throw new OperationFailedException("invalid_certificate", ex);
        }
        try (InputStream in = Files.newInputStream(Paths.get(filePath));
             OutputStream out = Files.newOutputStream(Paths.get(saveTo));
             OutputStream encrypting = generator.open(out,
                 new JceCMSContentEncryptorBuilder(CMSAlgorithm.AES256_CBC).setProvider(jca).build())) {
            in.transferTo(encrypting);
        } catch (IOException | CMSException ex) {
            logger.error("Encrypting {} failed", filePath, ex);
            throw new OperationFailedException("encryption_failed", ex);
        }
        logger.info("Encrypted {} to {} for {}", filePath, saveTo, cert.getSubjectX500Principal());
        return new EncryptDecryptFileResponseModel(saveTo);
    }
}
