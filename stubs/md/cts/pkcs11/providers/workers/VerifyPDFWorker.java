/*
 * Stand-in for the maker's smart-card library (md.cts.pkcs11).
 */
package md.cts.pkcs11.providers.workers;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.Provider;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import md.cts.cryptography.providers.SecurityOperationsProviderManager;
import md.cts.cryptography.schedulers.Worker;
import md.cts.moldsign.transferobjects.models.VerifyPdfInputModel;
import md.cts.moldsign.transferobjects.models.VerifyPdfResponseModel;
import md.cts.moldsign.transferobjects.models.VerifyPdfResponseModel.PdfSignature;
import md.cts.moldsign.transferobjects.models.WorkerResult;
import md.cts.pkcs11.cards.exceptions.OperationFailedException;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.operator.OperatorCreationException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Lists the signatures of a PDF: signer, signing time, whether each is intact (the digest of the signed byte range
 * and the CMS signature check out) and whether it carries a signature time-stamp.
 */
public final class VerifyPDFWorker extends Worker {

    private static final Logger logger = LoggerFactory.getLogger(VerifyPDFWorker.class);

    private final VerifyPdfInputModel input;

    public VerifyPDFWorker(VerifyPdfInputModel input) {
        this.input = input;
    }

    @Override
    public WorkerResult call() throws Exception {
        if (input == null || input.getFile() == null || !Files.isRegularFile(Paths.get(input.getFile()))) {
            throw new OperationFailedException("file_not_found");
        }
        byte[] pdf = Files.readAllBytes(Paths.get(input.getFile()));
        List<PdfSignature> signatures = new ArrayList<>();
        try (PDDocument doc = Loader.loadPDF(pdf)) {
            for (PDSignature signature : doc.getSignatureDictionaries()) {
                signatures.add(check(signature, pdf));
            }
        }
        logger.info("{}: {} signature(s)", input.getFile(), signatures.size());
        return new VerifyPdfResponseModel(signatures);
    }

    private static PdfSignature check(PDSignature signature, byte[] pdf) throws Exception {
        String signingTime = signature.getSignDate() == null ? null
                : new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX").format(signature.getSignDate().getTime());
        CMSSignedData cms;
        // the CMS is followed by the zeros that fill the rest of the space /Contents keeps for it
        try (ASN1InputStream in = new ASN1InputStream(signature.getContents(pdf))) {
            cms = new CMSSignedData(new CMSProcessableByteArray(signature.getSignedContent(pdf)), ContentInfo.getInstance(in.readObject()));
        } catch (CMSException | IOException | IllegalArgumentException ex) {
            logger.warn("unreadable signature", ex);
            return new PdfSignature(signature.getName(), signingTime, false, false);
        }
        SignerInformation signer = cms.getSignerInfos().getSigners().iterator().next();
        @SuppressWarnings("unchecked")
        Collection<X509CertificateHolder> certificates = cms.getCertificates().getMatches(signer.getSID());
        String signerName = signature.getName();
        boolean intact = false;
        if (!certificates.isEmpty()) {
            X509CertificateHolder certificate = certificates.iterator().next();
            signerName = certificate.getSubject().toString();
            Provider provider = SecurityOperationsProviderManager.getDefault().getJcaProvider();
            try {
                intact = signer.verify(new JcaSimpleSignerInfoVerifierBuilder().setProvider(provider).build(certificate));
            } catch (CMSException | OperatorCreationException ex) {
                logger.info("signature of {} not intact: {}", signerName, ex.getMessage());
            }
        }
        boolean timeStamped = signer.getUnsignedAttributes() != null
                && signer.getUnsignedAttributes().get(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken) != null;
        return new PdfSignature(signerName, signingTime, intact, timeStamped);
    }
}
