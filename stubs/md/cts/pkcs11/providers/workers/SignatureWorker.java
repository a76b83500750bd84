/*
 * Stand-in for the maker's smart-card library (md.cts.pkcs11).
 */
package md.cts.pkcs11.providers.workers;

import java.io.InputStream;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.List;

import md.cts.cryptography.providers.SecurityOperationsProvider;
import md.cts.moldsign.transferobjects.models.CertificateModel;
import md.cts.cryptography.schedulers.Worker;
import md.cts.moldsign.transferobjects.models.SignSimpleDataResponseModel;
import md.cts.moldsign.transferobjects.models.WorkerResult;
import md.cts.pkcs11.cards.exceptions.InvalidPinException;
import md.cts.pkcs11.cards.exceptions.OperationFailedException;
import md.cts.pkcs11.cards.exceptions.PinLockedException;

import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Signs data with the card key of a certificate: a CMS SignedData holding the data and the certificate, answered base64.
 */
public final class SignatureWorker extends Worker {

    private static final Logger logger = LoggerFactory.getLogger(SignatureWorker.class);

    private final SecurityOperationsProvider provider;
    private final InputStream data;
    private final CertificateModel certificate;
    private final char[] pin;

    public SignatureWorker(SecurityOperationsProvider provider, InputStream data, CertificateModel certificate, char[] pin) {
        this.provider = provider;
        this.data = data;
        this.certificate = certificate;
        this.pin = pin;
    }

    @Override
    public WorkerResult call() throws Exception {
        if (pin == null || pin.length == 0) {
            throw new InvalidPinException("No PIN given");
        }
        if (provider == null) {
            throw new OperationFailedException("card_not_found");
        }
        X509Certificate cert = certificate.getCertificate();
        if (cert == null) {
            throw new OperationFailedException("invalid_certificate");
        }
        PrivateKey key;
        try {
            key = provider.getPrivateKey(certificate, pin);
        } catch (PinLockedException ex) {
            throw new OperationFailedException("pin_locked", ex);
        }
        try {
            ContentSigner signer = new JcaContentSignerBuilder("SHA256withRSA").setProvider(provider.getJcaProvider()).build(key);
            CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
            generator.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().build()).build(signer, cert));
            generator.addCertificates(new JcaCertStore(List.of(cert)));
            byte[] signed = generator.generate(new CMSProcessableByteArray(data.readAllBytes()), true).getEncoded(ASN1Encoding.DER);
            return new SignSimpleDataResponseModel(Base64.getEncoder().encodeToString(signed));
        } catch (Exception ex) {
            logger.error("Cannot sign the data", ex);
            throw new OperationFailedException("signing_failed", ex);
        }
    }
}
