/*
 * Drives the running program's PDF signing and PDF verifying endpoints end to end and checks what
 * they write. Each test first sets the two settings check boxes through the real settings panel,
 * because those settings stay in the program between tests. It then POSTs a JSON request naming
 * files in the shared temp folder, reads the sessionId header and GETs sign/pdf/PKCS11/<id> for
 * the result. The written PDF is checked with PDFBox and BouncyCastle against the card's
 * signer.pem. When the preview is on, the preview dialog is answered between the POST and the GET.
 * Each test uses its own file-name letter (a to f), so tests never overwrite one another's files
 * in the shared folder.
 */
package md.cts.moldsign.clientcardmanager.server.services;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Base64;
import java.util.ResourceBundle;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import md.cts.moldsign.clientcardmanager.ProgramFixture;
import md.cts.moldsign.clientcardmanager.properties.PropertiesLoader;
import md.cts.moldsign.clientcardmanager.start.ClientCardManager;
import md.cts.moldsign.clientcardmanager.ui.configuration.popups.DriversConfigurationPanel;
import md.cts.tsa.TimeStampServer;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdfwriter.compress.CompressParameters;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.tsp.TimeStampToken;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * PDF signing (PAdES, PAdES-T) and verifying through the running program's REST service, with the test card.
 */
class SignPdfTest {

    /**
     * The preview buttons are found by their caption, so the captions are read from the same
     * bundle the program uses rather than written out here.
     */
    private static final ResourceBundle texts = ResourceBundle.getBundle("translations");

    /**
     * It is static because the static helpers write into it and all tests share one folder.
     */
    @TempDir
    static Path dir;

    @BeforeAll
    static void start() throws Exception {
        // Every test goes through ProgramFixture, so it is set up once before the first test of
        // the class.
        ProgramFixture.start();
    }

    /** POST /sign/pdf, the preview accepted; then a second PDF on the first one's PIN session, without appearance. */
    @Test
    void signsPdfsWithPreviewAndPinSession() throws Exception {
        // Appearance and preview are both on, so the first PDF gets a visible box and opens the
        // preview dialog.
        settings(true, true);
        // The pin argument is a ready JSON literal: a quoted string here, and a bare null in the
        // second request, which relies on the PIN session.
        HttpResponse<String> posted = ProgramFixture.post("sign/pdf", signPdfBody("a", "\"" + ProgramFixture.PIN + "\""));
        assertEquals(201, posted.statusCode());
        // The first job's session id also names the PIN session that the second request reuses.
        String first = posted.headers().firstValue("sessionId").orElseThrow();
        pressInDialog(texts.getString("pdfpreview.accept"));
        // keep_pin_session=1 keeps the entered PIN alive after this job, so the use_pin_session
        // requests below can sign without one.
        assertEquals(200, ProgramFixture.get("sign/pdf/PKCS11/" + first + "?keep_pin_session=1").statusCode());
        signedByCard(dir.resolve("a-signed.pdf"));
        // A signature with appearance has a widget rectangle of nonzero width.
        assertTrue(boxWidth(dir.resolve("a-signed.pdf")) > 0, "visible box");

        // Only the appearance changes here; the second PDF must come out invisible.
        settings(false, true);
        posted = ProgramFixture.post("sign/pdf?use_pin_session=" + first, signPdfBody("b", "null"));
        assertEquals(201, posted.statusCode());
        String second = posted.headers().firstValue("sessionId").orElseThrow();
        assertEquals(200, ProgramFixture.get("sign/pdf/PKCS11/" + second).statusCode());
        signedByCard(dir.resolve("b-signed.pdf"));
        // An invisible signature's widget has a zero-size rectangle, so the width is exactly 0.
        assertEquals(0, boxWidth(dir.resolve("b-signed.pdf")), "no visible box");

        // a web site that is not allowed signs nothing on the PIN session
        posted = ProgramFixture.post("sign/pdf?use_pin_session=" + first, signPdfBody("f", "null"), "Origin", "http://evil.example");
        // The same session id still exists, so the 401 comes from the foreign Origin header alone;
        // the earlier posts send no Origin.
        assertEquals(401, posted.statusCode());
    }

    @Test
    void refusedPreviewGives400() throws Exception {
        // The preview must be on, or no dialog would appear and pressInDialog would fail after its
        // wait.
        settings(true, true);
        HttpResponse<String> posted = ProgramFixture.post("sign/pdf", signPdfBody("c", "\"" + ProgramFixture.PIN + "\""));
        pressInDialog(texts.getString("pdfpreview.refuse"));
        HttpResponse<String> got = ProgramFixture.get("sign/pdf/PKCS11/" + posted.headers().firstValue("sessionId").orElseThrow());
        assertEquals(400, got.statusCode());
        // The error header carries the message text from the program's exception bundle, so the
        // comparison is with that text, not with the key.
        assertEquals(ClientCardManager.exceptionBundle.getString("pdf_preview_refused"), got.headers().firstValue("error").orElse(null));
        // After a refusal no signed file is written at all.
        assertFalse(Files.exists(dir.resolve("c-signed.pdf")));
    }

    /** POST /sign/data PAdES and PAdES-T (the time-stamp from a TSA of its own), GET the base64 of the signed PDF. */
    @Test
    void signsDataAsPadesAndPadesT() throws Exception {
        // Both settings are off, so no preview dialog blocks these data requests.
        settings(false, false);
        // Port 0 lets the system choose a free port, which getPort reads back for the URL.
        TimeStampServer tsa = new TimeStampServer(0);
        tsa.start();
        try {
            // PAdES-T takes its time-stamp from this URL. The setting is not restored afterwards.
            PropertiesLoader.setProperty("PKCS11", "tsa_url", "http://127.0.0.1:" + tsa.getPort() + "/");
            for (String format : new String[]{"PAdES", "PAdES-T"}) {
                // The Origin header is that of the allowed page, which data requests from a web
                // page carry.
                HttpResponse<String> posted = ProgramFixture.post("sign/data", signDataBody(format), "Origin", ProgramFixture.ORIGIN);
                assertEquals(201, posted.statusCode());
                HttpResponse<String> got = ProgramFixture.get("sign/data/PKCS11/" + posted.headers().firstValue("sessionId").orElseThrow()
                        + "/pdf", "Origin", ProgramFixture.ORIGIN);
                // The headers serve as the failure message, so a refused GET shows its error
                // header.
                assertEquals(200, got.statusCode(), got.headers().toString());
                Path signed = dir.resolve(format + ".pdf");
                // The answer's data field is the base64 of the signed PDF; it is written to disk
                // so signedByCard can read it like the other tests' files.
                Files.write(signed, Base64.getDecoder().decode(field(got.body(), "data")));
                SignerInformation signer = signedByCard(signed);
                // The signature time-stamp is an unsigned attribute of the SignerInfo. Plain PAdES
                // may have no unsigned attributes at all, so null is checked first.
                Attribute stamp = signer.getUnsignedAttributes() == null ? null
                        : signer.getUnsignedAttributes().get(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken);
                if (format.equals("PAdES")) {
                    assertNull(stamp);
                } else {
                    // The first attribute value is the DER of a CMS SignedData, which
                    // TimeStampToken wraps.
                    TimeStampToken token = new TimeStampToken(new CMSSignedData(stamp.getAttrValues().getObjectAt(0).toASN1Primitive().getEncoded()));
                    // The imprint must be SHA-256 of the signature value itself. This proves the
                    // stamp covers this signature and not, for example, the document.
                    assertArrayEquals(MessageDigest.getInstance("SHA-256").digest(signer.getSignature()),
                            token.getTimeStampInfo().getMessageImprintDigest());
                    // The program's own verifier must also report the stamp.
                    assertEquals("true", field(verify(signed), "timeStamped"));
                }
            }
        } finally {
            // The TSA is stopped in finally even when an assertion fails mid-loop.
            tsa.stop();
        }
    }

    /** POST /sign/pdf/verify: a signed PDF, an unsigned one, and the signed one with a byte changed in its signed range. */
    @Test
    void verifiesPdfs() throws Exception {
        settings(false, false);
        // The pin is given, so the GET can complete without a PIN session.
        HttpResponse<String> posted = ProgramFixture.post("sign/pdf", signPdfBody("d", "\"" + ProgramFixture.PIN + "\""));
        assertEquals(200, ProgramFixture.get("sign/pdf/PKCS11/" + posted.headers().firstValue("sessionId").orElseThrow()).statusCode());
        Path signed = dir.resolve("d-signed.pdf");
        String answer = verify(signed);
        // The whole answer is the failure message, so a wrong verdict shows every field.
        assertEquals("true", field(answer, "intact"), answer);
        assertTrue(field(answer, "signer").contains("CN=Test Signer"), answer);
        assertEquals("false", field(answer, "timeStamped"));
        // The unsigned original has no signer field, so field returns null.
        assertNull(field(verify(dir.resolve("d.pdf")), "signer"));

        byte[] bytes = Files.readAllBytes(signed);
        // ISO-8859-1 maps each byte to one char and back unchanged, so only the replaced letters
        // differ. "Original title" and "Originxl title" are both 14 chars, so every offset and the
        // ByteRange stay valid. The title lies in the signed range because the PDF is
        // uncompressed.
        String text = new String(bytes, StandardCharsets.ISO_8859_1).replace("Original title", "Originxl title");
        Path changed = dir.resolve("d-changed.pdf");
        Files.write(changed, text.getBytes(StandardCharsets.ISO_8859_1));
        // One changed byte inside the signed range must make the digest check fail.
        assertEquals("false", field(verify(changed), "intact"));
    }

    /** POST /sign/pdf with saveToPath the original itself: a PDF larger than PDFBox's read buffer keeps its bytes. */
    @Test
    void signsPdfInPlace() throws Exception {
        settings(false, false);
        // saveToPath is set to the original file itself, so the PDF is signed in place.
        String body = signPdfBody("e", "\"" + ProgramFixture.PIN + "\"").replace("e-signed.pdf", "e.pdf");
        Path pdf = dir.resolve("e.pdf");
        try (PDDocument doc = Loader.loadPDF(pdf())) {
            // 1 << 20 = 1,048,576 chars of subject make the file larger than one megabyte.
            doc.getDocumentInformation().setSubject("x".repeat(1 << 20));
            // NO_COMPRESSION keeps the subject as plain bytes, so the file really is that large.
            doc.save(pdf.toFile(), CompressParameters.NO_COMPRESSION);
        }
        byte[] original = Files.readAllBytes(pdf);
        HttpResponse<String> posted = ProgramFixture.post("sign/pdf", body);
        assertEquals(200, ProgramFixture.get("sign/pdf/PKCS11/" + posted.headers().firstValue("sessionId").orElseThrow()).statusCode());
        // The signed file must begin with the exact original bytes, meaning the signature was
        // appended as an incremental update and the original was never cut or rewritten while
        // being read.
        assertArrayEquals(original, Arrays.copyOf(Files.readAllBytes(pdf), original.length));
        signedByCard(pdf);
    }

    /**
     * Writes a fresh <name>.pdf and returns a PAdES request with saveToPath <name>-signed.pdf.
     * Paths go into the JSON unescaped, so the temp path must hold no quote or backslash.
     */
    private static String signPdfBody(String name, String pin) throws Exception {
        Path pdf = dir.resolve(name + ".pdf");
        Files.write(pdf, pdf());
        return "{\"certificate\":" + ProgramFixture.certificateJson() + ",\"pin\":" + pin + ",\"signFormat\":\"PAdES\",\"originalFile\":\""
                + pdf + "\",\"saveToPath\":\"" + dir.resolve(name + "-signed.pdf") + "\"}";
    }

    /**
     * Unlike signPdfBody, the PDF travels inline as base64 in data and no file path is named.
     */
    private static String signDataBody(String format) throws Exception {
        return "{\"certificate\":" + ProgramFixture.certificateJson() + ",\"pin\":\"" + ProgramFixture.PIN + "\",\"signFormat\":\""
                + format + "\",\"data\":\"" + Base64.getEncoder().encodeToString(pdf()) + "\"}";
    }

    /** A one-page PDF, uncompressed so that its title can be changed in place. */
    private static byte[] pdf() throws Exception {
        try (PDDocument doc = new PDDocument(); var out = new java.io.ByteArrayOutputStream()) {
            doc.addPage(new PDPage());
            doc.getDocumentInformation().setTitle("Original title");
            // The document is saved uncompressed, so the title's bytes appear literally in the
            // file.
            doc.save(out, CompressParameters.NO_COMPRESSION);
            return out.toByteArray();
        }
    }

    /** Checks with PDFBox and BouncyCastle that the PDF holds one signature, made by the card's key and certificate. */
    private static SignerInformation signedByCard(Path pdf) throws Exception {
        // The file is read once; getSignedContent and getContents both cut their parts out of
        // these same bytes by the signature's ByteRange and Contents.
        byte[] bytes = Files.readAllBytes(pdf);
        try (PDDocument doc = Loader.loadPDF(bytes)) {
            // Exactly one signature dictionary must exist, so an in-place signing that stacked a
            // second signature fails here.
            assertEquals(1, doc.getSignatureDictionaries().size());
            PDSignature signature = doc.getLastSignatureDictionary();
            // The CMS is detached: the signed content is the ByteRange bytes and the CMS structure
            // comes from Contents.
            CMSSignedData cms = new CMSSignedData(new CMSProcessableByteArray(signature.getSignedContent(bytes)),
                    ContentInfo.getInstance(new ASN1InputStream(signature.getContents(bytes)).readObject()));
            // Only the first signer is checked.
            SignerInformation signer = cms.getSignerInfos().getSigners().iterator().next();
            // The certificate is looked up in the CMS's own set by the signer's SID.
            X509CertificateHolder holder = (X509CertificateHolder) cms.getCertificates().getMatches(signer.getSID()).iterator().next();
            X509Certificate card = (X509Certificate) CertificateFactory.getInstance("X.509")
                    .generateCertificate(Files.newInputStream(ProgramFixture.CARD.resolve("signer.pem")));
            // The embedded certificate must be byte-for-byte the card's signer.pem.
            assertArrayEquals(card.getEncoded(), holder.getEncoded());
            // verify recomputes the digest over the ByteRange content and checks the signature
            // with the embedded certificate's key.
            assertTrue(signer.verify(new JcaSimpleSignerInfoVerifierBuilder().build(holder)));
            // The signer is returned so a caller can inspect its unsigned attributes.
            return signer;
        }
    }

    /** The width of the signature field's box on the page (0 for an invisible signature). */
    private static float boxWidth(Path pdf) throws Exception {
        try (PDDocument doc = Loader.loadPDF(pdf.toFile())) {
            // Only the first field's first widget is read; each PDF here holds one signature.
            return doc.getSignatureFields().get(0).getWidgets().get(0).getRectangle().getWidth();
        }
    }

    private static String verify(Path pdf) throws Exception {
        // Verification is also POST-then-GET: the POST answers 201 with a Location and the result
        // is fetched from there.
        HttpResponse<String> posted = ProgramFixture.post("sign/pdf/verify", "{\"file\":\"" + pdf + "\"}");
        assertEquals(201, posted.statusCode());
        String location = posted.headers().firstValue("Location").orElseThrow();
        // The path is cut from "sign/" onward, which drops the scheme, host and port of the
        // Location.
        HttpResponse<String> got = ProgramFixture.get(location.substring(location.indexOf("sign/")));
        assertEquals(200, got.statusCode());
        return got.body();
    }

    /** The value of a field in the JSON answer (Jersey's mapped notation writes every value as a string). */
    private static String field(String json, String name) {
        // Only the first quoted "name":"value" pair is found, and null is returned when there is
        // none. For example, {"intact":"true"} gives "true". A value with an escaped quote would
        // be cut short.
        Matcher m = Pattern.compile("\"" + name + "\":\"([^\"]*)\"").matcher(json);
        return m.find() ? m.group(1) : null;
    }

    /** Sets Options → Settings as a user would: the two check boxes of the settings tab. */
    private static void settings(boolean appearance, boolean preview) throws Exception {
        // invokeAndWait runs the clicks on the Swing thread and blocks until they finish, so the
        // next request already sees the new settings.
        SwingUtilities.invokeAndWait(() -> {
            DriversConfigurationPanel panel = new DriversConfigurationPanel();
            AbstractButton signature = button(panel, "Signature Appearance ON");
            AbstractButton pdfPreview = button(panel, "Pdf Preview ON");
            // A box is clicked only when its state differs. A repeated call with the same
            // arguments therefore changes nothing, and calling settings(true, true) twice toggles
            // nothing the second time.
            if (signature.isSelected() != appearance) {
                signature.doClick();
            }
            if (pdfPreview.isSelected() != preview) {
                pdfPreview.doClick();
            }
        });
    }

    /** Waits for the preview dialog and presses one of its buttons. */
    private static void pressInDialog(String text) throws Exception {
        // The loop makes up to 200 tries, 100 ms apart, so it waits about 20 seconds for the
        // dialog.
        for (int i = 0; i < 200; i++) {
            for (Window window : Window.getWindows()) {
                // Only JDialogs that are showing are searched, so hidden or disposed dialogs from
                // earlier tests are skipped.
                AbstractButton button = window instanceof JDialog && window.isShowing() ? button(window, text) : null;
                if (button != null) {
                    // invokeLater queues the click on the Swing thread and returns at once,
                    // without waiting for the dialog to act on it.
                    SwingUtilities.invokeLater(button::doClick);
                    return;
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no dialog with " + text);
    }

    /**
     * Searches depth-first through nested containers and returns the first button whose text
     * matches exactly, or null when there is none.
     */
    private static AbstractButton button(Container container, String text) {
        for (Component c : container.getComponents()) {
            if (c instanceof AbstractButton && text.equals(((AbstractButton) c).getText())) {
                return (AbstractButton) c;
            }
            AbstractButton found = c instanceof Container ? button((Container) c, text) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
