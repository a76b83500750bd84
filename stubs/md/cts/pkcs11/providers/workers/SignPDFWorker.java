/*
 * Stand-in for the maker's smart-card library (md.cts.pkcs11).
 */
package md.cts.pkcs11.providers.workers;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.text.Normalizer;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

import md.cts.cryptography.providers.SecurityOperationsProvider;
import md.cts.cryptography.providers.SecurityOperationsProviderManager;
import md.cts.cryptography.schedulers.Worker;
import md.cts.moldsign.clientcardmanager.properties.PropertiesLoader;
import md.cts.moldsign.transferobjects.models.SignPdfInputModel;
import md.cts.moldsign.transferobjects.models.SignPdfResponseModel;
import md.cts.moldsign.transferobjects.models.WorkerResult;
import md.cts.pkcs11.cards.exceptions.InvalidPinException;
import md.cts.pkcs11.cards.exceptions.OperationFailedException;
import md.cts.pkcs11.cards.exceptions.PinLockedException;
import md.cts.pkcs11.providers.pin_providers.PinDistributor;
import md.cts.pkcs11.providers.pin_providers.SingleTimePinProvider;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.common.PDStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.pdfbox.pdmodel.graphics.form.PDFormXObject;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationWidget;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceDictionary;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceStream;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.ExternalSigningSupport;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.SignatureOptions;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
import org.apache.pdfbox.pdmodel.interactive.form.PDSignatureField;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.bouncycastle.asn1.ASN1String;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.asn1.ess.ESSCertIDv2;
import org.bouncycastle.asn1.ess.SigningCertificateV2;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSAttributeTableGenerator;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.DefaultSignedAttributeTableGenerator;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.tsp.TSPAlgorithms;
import org.bouncycastle.tsp.TSPException;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampRequestGenerator;
import org.bouncycastle.tsp.TimeStampResponse;
import org.bouncycastle.tsp.TimeStampToken;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Signs a PDF (PAdES: a detached CMS in the PDF's signature dictionary, saved as an incremental update) with the card
 * key of the input's certificate. With the signature appearance a box on the first page names the signer and the
 * time, and with the preview the user first accepts or refuses that page. PAdES-T adds a signature time-stamp from
 * the time-stamp server that the PKCS11 setting tsa_url names.
 */
public final class SignPDFWorker extends Worker {

    private static final Logger logger = LoggerFactory.getLogger(SignPDFWorker.class);

    /** Where the box stands on the first page, from its lower left corner. */
    private static final PDRectangle BOX = new PDRectangle(40, 40, 240, 50);

    private final SignPdfInputModel input;
    private final boolean usePdfPreview;
    private final boolean signatureAppearance;

    /**
     * @param tempDir the program's temporary folder; unused, the work is done in memory
     */
    public SignPDFWorker(String tempDir, SignPdfInputModel input, boolean usePdfPreview, boolean signatureAppearance) {
        this.input = input;
        this.usePdfPreview = usePdfPreview;
        this.signatureAppearance = signatureAppearance;
    }

    @Override
    public WorkerResult call() throws Exception {
        String pin = input.getPin();
        logger.info("signing {} (PIN given: {})", input.getOriginalFile(), pin != null && !pin.isEmpty());
        if (pin == null || pin.isEmpty()) {
            throw new InvalidPinException("PIN required");
        }
        X509Certificate cert = input.getCertificate() == null ? null : input.getCertificate().getCertificate();
        if (cert == null) {
            throw new OperationFailedException("invalid_certificate");
        }
        SecurityOperationsProvider provider = SecurityOperationsProviderManager.getProvider(input.getCertificate().getProviderId());
        if (provider == null) {
            throw new OperationFailedException("no_private_key");
        }
        boolean timeStamp = "PAdES-T".equalsIgnoreCase(input.getSignFormat());
        String signer = commonName(cert);
        Calendar signDate = Calendar.getInstance();
        String[] lines = {"Signed by: " + plain(signer),
                "Date: " + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z").format(signDate.getTime())};

        if (signatureAppearance && usePdfPreview && !accepted(preview(lines))) {
            throw new OperationFailedException("pdf_preview_refused");
        }
        PrivateKey key;
        try {
            key = provider.getPrivateKey(input.getCertificate(), pin.toCharArray());
        } catch (PinLockedException ex) {
            throw new OperationFailedException("pin_locked", ex);
        }

        // saveToPath may be the original: it is read in full first and written only once the signed document is made
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (PDDocument doc = Loader.loadPDF(Files.readAllBytes(Paths.get(input.getOriginalFile())));
             SignatureOptions options = new SignatureOptions()) {
            PDSignature signature = new PDSignature();
            signature.setFilter(PDSignature.FILTER_ADOBE_PPKLITE);
            signature.setSubFilter(PDSignature.SUBFILTER_ETSI_CADES_DETACHED);
            signature.setName(signer);
            signature.setSignDate(signDate);
            options.setPreferredSignatureSize(SignatureOptions.DEFAULT_SIGNATURE_SIZE * 2);
            if (signatureAppearance) {
                options.setVisualSignature(template(doc.getPage(0).getMediaBox(), lines));
                options.setPage(0);
            }
            doc.addSignature(signature, options);
            ExternalSigningSupport external = doc.saveIncrementalForExternalSigning(out);
            external.setSignature(cms(external.getContent(), key, cert, provider, timeStamp));
        }
        Files.write(Paths.get(input.getSaveToPath()), out.toByteArray());
        PinDistributor.get().setPinProviderForSession(sessionId, new SingleTimePinProvider(pin));
        logger.info("signed into {}", input.getSaveToPath());
        return new SignPdfResponseModel(input.getSaveToPath());
    }

    private byte[] cms(InputStream content, PrivateKey key, X509Certificate cert, SecurityOperationsProvider provider,
                       boolean timeStamp) throws Exception {
        String algorithm = "SHA256with" + ("EC".equals(key.getAlgorithm()) ? "ECDSA" : key.getAlgorithm());
        ContentSigner contentSigner = new JcaContentSignerBuilder(algorithm).setProvider(provider.getJcaProvider()).build(key);
        Attribute signingCertificate = new Attribute(PKCSObjectIdentifiers.id_aa_signingCertificateV2, new DERSet(
                new SigningCertificateV2(new ESSCertIDv2(MessageDigest.getInstance("SHA-256").digest(cert.getEncoded())))));
        // PAdES: the signing certificate is a signed attribute, and the signing time is the dictionary's /M only
        CMSAttributeTableGenerator signedAttributes = parameters -> new DefaultSignedAttributeTableGenerator(
                new AttributeTable(signingCertificate)).getAttributes(parameters).remove(CMSAttributes.signingTime);

        CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
        generator.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().build())
                .setSignedAttributeGenerator(signedAttributes).build(contentSigner, cert));
        generator.addCertificates(new JcaCertStore(List.of(cert)));
        CMSSignedData signed = generator.generate(new CMSProcessableByteArray(content.readAllBytes()), false);
        if (timeStamp) {
            SignerInformation signerInfo = signed.getSignerInfos().getSigners().iterator().next();
            TimeStampToken token = timeStampToken(signerInfo.getSignature());
            Attribute attribute = new Attribute(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken,
                    new DERSet(token.toCMSSignedData().toASN1Structure()));
            signerInfo = SignerInformation.replaceUnsignedAttributes(signerInfo, new AttributeTable(attribute));
            signed = CMSSignedData.replaceSigners(signed, new SignerInformationStore(signerInfo));
        }
        return signed.getEncoded();
    }

    /** Asks the time-stamp server of the tsa_url setting for a token over the signature value. */
    private TimeStampToken timeStampToken(byte[] signatureValue) throws Exception {
        String url = PropertiesLoader.getProperties("PKCS11").getProperty("tsa_url");
        if (url == null || url.trim().isEmpty()) {
            throw new OperationFailedException("tsa_url_missing");
        }
        TimeStampRequestGenerator requestGenerator = new TimeStampRequestGenerator();
        requestGenerator.setCertReq(true);
        TimeStampRequest request = requestGenerator.generate(TSPAlgorithms.SHA256,
                MessageDigest.getInstance("SHA-256").digest(signatureValue), new BigInteger(64, new SecureRandom()));
        try {
            HttpURLConnection connection = (HttpURLConnection) URI.create(url.trim()).toURL().openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/timestamp-query");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(request.getEncoded());
            }
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("time-stamp server answered " + connection.getResponseCode());
            }
            TimeStampResponse response;
            try (InputStream in = connection.getInputStream()) {
                response = new TimeStampResponse(in.readAllBytes());
            }
            response.validate(request);
            if (response.getTimeStampToken() == null) {
                throw new TSPException("time-stamp refused: " + response.getStatusString());
            }
            return response.getTimeStampToken();
        } catch (IOException | TSPException | IllegalArgumentException ex) {
            throw new OperationFailedException("tsa_failed", ex);
        }
    }

    /** A one-page document holding the signature field with its box, as PDFBox takes a visible signature. */
    private static InputStream template(PDRectangle mediaBox, String[] lines) throws IOException {
        try (PDDocument doc = new PDDocument()) {
            PDPage page = new PDPage(mediaBox);
            doc.addPage(page);
            PDAcroForm acroForm = new PDAcroForm(doc);
            doc.getDocumentCatalog().setAcroForm(acroForm);
            acroForm.setSignaturesExist(true);
            acroForm.setAppendOnly(true);
            acroForm.getCOSObject().setDirect(true);
            PDSignatureField field = new PDSignatureField(acroForm);
            acroForm.getFields().add(field);
            PDAnnotationWidget widget = field.getWidgets().get(0);
            widget.setRectangle(box(mediaBox));
            widget.setPage(page);
            widget.setAppearance(appearance(doc, lines));
            page.getAnnotations().add(widget);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            doc.save(bytes);
            return new ByteArrayInputStream(bytes.toByteArray());
        }
    }

    private static PDRectangle box(PDRectangle mediaBox) {
        return new PDRectangle(mediaBox.getLowerLeftX() + BOX.getLowerLeftX(), mediaBox.getLowerLeftY() + BOX.getLowerLeftY(),
                BOX.getWidth(), BOX.getHeight());
    }

    /** The box: a frame with the lines of text in it. */
    private static PDAppearanceDictionary appearance(PDDocument doc, String[] lines) throws IOException {
        PDFormXObject form = new PDFormXObject(new PDStream(doc));
        form.setResources(new PDResources());
        form.setFormType(1);
        form.setBBox(new PDRectangle(BOX.getWidth(), BOX.getHeight()));
        PDAppearanceStream stream = new PDAppearanceStream(form.getCOSObject());
        try (PDPageContentStream cs = new PDPageContentStream(doc, stream)) {
            cs.setStrokingColor(Color.DARK_GRAY);
            cs.addRect(1, 1, BOX.getWidth() - 2, BOX.getHeight() - 2);
            cs.stroke();
            cs.beginText();
            cs.setFont(new PDType1Font(Standard14Fonts.FontName.HELVETICA), 9);
            cs.setLeading(13);
            cs.newLineAtOffset(6, BOX.getHeight() - 19);
            for (String line : lines) {
                cs.showText(line);
                cs.newLine();
            }
            cs.endText();
        }
        PDAppearanceDictionary appearance = new PDAppearanceDictionary();
        appearance.getCOSObject().setDirect(true);
        appearance.setNormalAppearance(stream);
        return appearance;
    }

    /** The first page as it will look signed: the PDF read again, with the box added to that copy only. */
    private BufferedImage preview(String[] lines) throws IOException {
        try (PDDocument doc = Loader.loadPDF(new File(input.getOriginalFile()))) {
            PDPage page = doc.getPage(0);
            PDAnnotationWidget widget = new PDAnnotationWidget();
            widget.setRectangle(box(page.getMediaBox()));
            widget.setAppearance(appearance(doc, lines));
            page.getAnnotations().add(widget);
            // the whole page, at most 680 pixels high
            return new PDFRenderer(doc).renderImage(0, Math.min(1.25f, 680 / page.getMediaBox().getHeight()));
        }
    }

    /** Shows the preview in a modal dialog and waits for Accept or Refuse (closing refuses). */
    private static boolean accepted(BufferedImage image) throws Exception {
        boolean[] accepted = {false};
        SwingUtilities.invokeAndWait(() -> {
            ResourceBundle bundle = ResourceBundle.getBundle("translations");
            JDialog dialog = new JDialog((java.awt.Frame) null, bundle.getString("pdfpreview.title"), true);
            dialog.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
            JButton accept = new JButton(bundle.getString("pdfpreview.accept"));
            accept.addActionListener(e -> {
                accepted[0] = true;
                dialog.dispose();
            });
            JButton refuse = new JButton(bundle.getString("pdfpreview.refuse"));
            refuse.addActionListener(e -> dialog.dispose());
            JPanel buttons = new JPanel();
            buttons.add(accept);
            buttons.add(refuse);
            dialog.add(new JLabel(new ImageIcon(image)), BorderLayout.CENTER);
            dialog.add(buttons, BorderLayout.SOUTH);
            dialog.pack();
            dialog.setLocationRelativeTo(null);
            dialog.setAlwaysOnTop(true);
            dialog.setVisible(true);
        });
        logger.info("PDF preview {}", accepted[0] ? "accepted" : "refused");
        return accepted[0];
    }

    /** The certificate's common name, or its whole subject where it has none. */
    private static String commonName(X509Certificate cert) {
        X500Name subject = X500Name.getInstance(cert.getSubjectX500Principal().getEncoded());
        RDN[] cn = subject.getRDNs(BCStyle.CN);
        return cn.length > 0 ? ((ASN1String) cn[0].getFirst().getValue()).getString() : subject.toString();
    }

    /** The text in letters that the box's standard font can show (diacritics dropped). */
    private static String plain(String text) {
        return Normalizer.normalize(text, Normalizer.Form.NFD).replaceAll("\\p{M}", "").replaceAll("[^\\x20-\\x7E]", "?");
    }
}
