/*
 * Stand-in for the maker's smart-card library (md.cts.pkcs11).
 */
package md.cts.pkcs11.providers.workers;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.Provider;
import java.security.SecureRandom;
import java.util.Locale;
import java.util.Map;

import md.cts.cryptography.providers.SecurityOperationsProvider;
import md.cts.cryptography.schedulers.Worker;
import md.cts.moldsign.transferobjects.models.EncryptDecryptFileResponseModel;
import md.cts.moldsign.transferobjects.models.WorkerResult;
import md.cts.pkcs11.cards.exceptions.OperationFailedException;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.cms.CMSAlgorithm;
import org.bouncycastle.cms.CMSEnvelopedDataStreamGenerator;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.PasswordRecipient;
import org.bouncycastle.cms.jcajce.JceCMSContentEncryptorBuilder;
import org.bouncycastle.cms.jcajce.JcePasswordRecipientInfoGenerator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Encrypts a file into a CMS EnvelopedData file with a password recipient (PBKDF2 with HMAC-SHA256);
 * the content is encrypted with AES-128, AES-192 or AES-256 in CBC mode.
 */
public final class EncryptCMSSymmetricWorker extends Worker {

    private static final Logger logger = LoggerFactory.getLogger(EncryptCMSSymmetricWorker.class);
    private static final Map<String, ASN1ObjectIdentifier> ALGORITHMS = Map.of(
        "AES-128", CMSAlgorithm.AES128_CBC,
        "AES-192", CMSAlgorithm.AES192_CBC,
        "AES-256", CMSAlgorithm.AES256_CBC);
    private static final int PBKDF2_ITERATIONS = 10000;

    private final SecurityOperationsProvider provider;
    private final String filePath;
    private final String saveTo;
    private final String algorithm;
    private final char[] password;

    public EncryptCMSSymmetricWorker(SecurityOperationsProvider provider, String filePath, String saveTo, String algorithm, char[] password) {
        this.provider = provider;
        this.filePath = filePath;
        this.saveTo = saveTo;
        this.algorithm = algorithm;
        this.password = password;
    }

    @Override
    public WorkerResult call() throws Exception {
        ASN1ObjectIdentifier contentAlgorithm = algorithm == null ? null : ALGORITHMS.get(algorithm.toUpperCase(Locale.ROOT));
        if (contentAlgorithm == null) {
            throw new OperationFailedException("unknown_encryption_algorithm");
        }
        if (filePath == null || !Files.isRegularFile(Paths.get(filePath))) {
            throw new OperationFailedException("file_not_found");
        }
        Provider jca = provider.getJcaProvider();
        SecureRandom random = new SecureRandom();
        byte[] salt = new byte[16];
        random.nextBytes(salt);

        CMSEnvelopedDataStreamGenerator generator = new CMSEnvelopedDataStreamGenerator();
        generator.addRecipientInfoGenerator(new JcePasswordRecipientInfoGenerator(contentAlgorithm, password)
            .setProvider(jca)
            .setPRF(PasswordRecipient.PRF.HMacSHA256)
            .setSaltAndIterationCount(salt, PBKDF2_ITERATIONS)
            .setSecureRandom(random));
        Path target = Paths.get(saveTo);
        try (InputStream in = Files.newInputStream(Paths.get(filePath));
             OutputStream out = Files.newOutputStream(target);
             OutputStream encrypting = generator.open(out,
                 new JceCMSContentEncryptorBuilder(contentAlgorithm).setProvider(jca).setSecureRandom(random).build())) {
            in.transferTo(encrypting);
        } catch (IOException | CMSException ex) {
            logger.error("Encrypting {} failed", filePath, ex);
            throw new OperationFailedException("encryption_failed", ex);
        }
        logger.info("Encrypted {} to {} with {}", filePath, saveTo, algorithm);
        return new EncryptDecryptFileResponseModel(saveTo);
    }
}
