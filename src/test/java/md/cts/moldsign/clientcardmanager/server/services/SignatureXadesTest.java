/*
 * Tests the card signing REST API through POST-then-GET pairs. A POST answers 201 with a Location,
 * and sometimes a sessionId, and result() strips the scheme and host from the Location and GETs
 * that path. The tests cover CMS data signing checked with BouncyCastle against signer.pem, XAdES
 * file signing with a kept PIN session, and XAdES data delivered both in the answer and to a
 * callback on a local HttpServer. They also list, verify and delete signatures in an ab.xml that
 * signTwoFiles fills with two signatures. Answers are read with a regex over the mapped JSON, not
 * with a JSON parser.
 */
package md.cts.moldsign.clientcardmanager.server.services;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import md.cts.moldsign.clientcardmanager.ProgramFixture;

import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Signing data (CMS) and files (XAdES) with the test card through the REST API, and listing, verifying and
 * deleting the signatures of a signature file.
 */
class SignatureXadesTest {

    /**
     * The folder is an instance field, so JUnit gives each test its own folder and signTwoFiles
     * always starts without an ab.xml.
     */
    @TempDir
    Path dir;

    @BeforeAll
    static void startProgram() throws Exception {
        // All requests go through ProgramFixture, so it is set up once before the first test.
        ProgramFixture.start();
    }

    @Test
    void signedDataVerifiesWithTheCardCertificateAndAWrongPinGets401() throws Exception {
        // "1234" is the PIN these tests use for the card, since the request must succeed, and
        // "0000" below is a wrong one.
        HttpResponse<String> signed = result(ProgramFixture.post("sign", body("\"pin\":\"1234\",\"data\":\"hello card\"")));
        assertEquals(200, signed.statusCode());
        // The first signature value is the base64 of a CMS SignedData.
        CMSSignedData cms = new CMSSignedData(Base64.getDecoder().decode(field(signed.body(), "signature").get(0)));
        SignerInformation signer = cms.getSignerInfos().getSigners().iterator().next();
        X509Certificate certificate = (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(Files.newInputStream(ProgramFixture.CARD.resolve("signer.pem")));
        assertTrue(signer.verify(new JcaSimpleSignerInfoVerifierBuilder().build(certificate)));
        // The content is encapsulated, so the CMS itself gives back the signed bytes of "hello
        // card".
        assertArrayEquals("hello card".getBytes(), (byte[]) cms.getSignedContent().getContent());

        // result() asserts that the POST was 201, so the wrong PIN is only refused when the GET
        // runs the job.
        assertEquals(401, result(ProgramFixture.post("sign", body("\"pin\":\"0000\",\"data\":\"hello card\""))).statusCode());
    }

    @Test
    void aKeptPinSessionSignsTheSecondFileWithoutPin() throws Exception {
        // The pin fragment ends with a comma, because fileBody puts the rest of the fields
        // straight after it.
        HttpResponse<String> first = ProgramFixture.post("sign/file", fileBody("\"pin\":\"1234\",", "a.txt", "a.xml", null));
        String session = first.headers().firstValue("sessionId").orElseThrow();
        // keep_pin_session=1 keeps this PIN alive for the next request.
        assertEquals(200, ProgramFixture.get(path(first) + "?keep_pin_session=1").statusCode());

        // An empty pin fragment leaves the pin field out entirely; the session supplies the PIN.
        HttpResponse<String> second = ProgramFixture.post("sign/file?use_pin_session=" + session, fileBody("", "b.txt", "b.xml", null));
        assertEquals(201, second.statusCode());
        assertEquals(200, result(second).statusCode());
        // The XAdES reference names the signed file by its bare name, not by its full path.
        assertTrue(Files.readString(dir.resolve("b.xml")).contains("URI=\"b.txt\""));

        // An unknown session id is refused with 410 on the POST itself, before any GET.
        assertEquals(410, ProgramFixture.post("sign/file?use_pin_session=unknown", fileBody("", "b.txt", "c.xml", null)).statusCode());
    }

    @Test
    void dataSignedForAWebPageIsAnsweredAndPostedToItsCallback() throws Exception {
        // The listener's handler completes the future on the server's thread, and the test waits
        // on it below.
        CompletableFuture<String> callback = new CompletableFuture<>();
        // The listener binds to a free loopback port (port 0), and its actual port goes into the
        // callback URL.
        HttpServer listener = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        listener.createContext("/hook", exchange -> {
            // It records the HTTPCallBack header value, a space and the body, so one string checks
            // both.
            callback.complete(exchange.getRequestHeaders().getFirst("HTTPCallBack") + " "
                    + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // A length of -1 sends the 200 with no response body.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        listener.start();
        try {
            HttpResponse<String> posted = ProgramFixture.post("sign/data", body("\"pin\":\"1234\",\"signFormat\":\"XAdES\",\"data\":\""
                    + Base64.getEncoder().encodeToString("web page data".getBytes()) + "\",\"httpCallBackID\":\"cb-1\","
                    + "\"httpCallBackURL\":\"http://127.0.0.1:" + listener.getAddress().getPort() + "/hook\""), "Origin", ProgramFixture.ORIGIN);
            assertEquals(201, posted.statusCode());
            HttpResponse<String> answer = ProgramFixture.get(path(posted), "Origin", ProgramFixture.ORIGIN);
            assertEquals(200, answer.statusCode());
            // The answer allows the calling page by echoing its Origin in the CORS header.
            assertEquals(ProgramFixture.ORIGIN, answer.headers().firstValue("Access-Control-Allow-Origin").orElse(null));
            String data = field(answer.body(), "data").get(0);
            // The data decodes to XML holding a ds:Signature element.
            assertTrue(new String(Base64.getDecoder().decode(data), StandardCharsets.UTF_8).contains("<ds:Signature"));
            // The callback must carry id cb-1 and exactly the same base64 data as the answer; it
            // is awaited for at most 10 seconds.
            assertEquals("cb-1 " + data, callback.get(10, TimeUnit.SECONDS));
        } finally {
            // The listener is stopped in finally, with no delay, even when an assertion fails.
            listener.stop(0);
        }
    }

    @Test
    void infoListsEachSignatureOfTheFile() throws Exception {
        List<String> ids = signTwoFiles();
        // The info answer lists the signature ids in the same order as the second signing returned
        // them.
        String info = result(ProgramFixture.post("sign/file/info", "{\"signatureFile\":\"" + dir.resolve("ab.xml") + "\"}")).body();
        assertEquals(ids, field(info, "id"));
        assertEquals(List.of("O=MoldSign Test,CN=Test Signer", "O=MoldSign Test,CN=Test Signer"), field(info, "signer"));
    }

    @Test
    void verifyTellsNotValidAfterOneByteOfASignedFileChanged() throws Exception {
        signTwoFiles();
        String request = "{\"signature\":\"" + dir.resolve("ab.xml") + "\",\"signedFiles\":[\"" + dir.resolve("a.txt") + "\",\"" + dir.resolve("b.txt") + "\"]}";
        // Before the change, all three valid values are true.
        assertEquals(List.of("true", "true", "true"), field(result(ProgramFixture.post("sign/file/verify", request)).body(), "valid"));

        byte[] content = Files.readAllBytes(dir.resolve("a.txt"));
        // Flipping the lowest bit of the first byte turns 'c' (0x63) of "content of a.txt" into
        // 'b' (0x62). After that, the first two values turn false and the third stays true.
        content[0] ^= 1;
        Files.write(dir.resolve("a.txt"), content);
        assertEquals(List.of("false", "false", "true"), field(result(ProgramFixture.post("sign/file/verify", request)).body(), "valid"));
    }

    @Test
    void deleteLeavesTheOtherSignature() throws Exception {
        List<String> ids = signTwoFiles();
        String request = "{\"signatureFile\":\"" + dir.resolve("ab.xml") + "\",\"signatureId\":\"" + ids.get(0) + "\"}";
        HttpResponse<String> deleted = result(ProgramFixture.post("sign/file/delete", request));
        assertEquals(List.of(ids.get(1)), field(deleted.body(), "id"));
        // Splitting on "<ds:Signature " gives one more piece than there are matches, so one is
        // subtracted. The trailing space keeps "<ds:SignatureValue" from counting.
        assertEquals(1, Files.readString(dir.resolve("ab.xml")).split("<ds:Signature ").length - 1);

        // The same id is gone, so deleting it again gives 400 with the error text in a header.
        HttpResponse<String> again = result(ProgramFixture.post("sign/file/delete", request));
        assertEquals(400, again.statusCode());
        assertEquals("The signature file holds no signature with this id", again.headers().firstValue("error").orElse(null));
    }

    /** Signs a.txt, then b.txt beside it, into ab.xml; gives the two signature ids. */
    private List<String> signTwoFiles() throws Exception {
        // The first signing creates ab.xml. The second names ab.xml both as signatureFile and as
        // destination, so the signature for b.txt is added beside the first one.
        result(ProgramFixture.post("sign/file", fileBody("\"pin\":\"1234\",", "a.txt", "ab.xml", null)));
        HttpResponse<String> both = result(ProgramFixture.post("sign/file", fileBody("\"pin\":\"1234\",", "b.txt", "ab.xml", "ab.xml")));
        List<String> ids = field(both.body(), "id");
        // The second answer lists both signatures, so exactly two ids are expected.
        assertEquals(2, ids.size());
        return ids;
    }

    /**
     * Writes "content of <source>" into the source file, then builds the request. The pin is a raw
     * JSON fragment: either "\"pin\":\"1234\"," or an empty string.
     */
    private String fileBody(String pin, String source, String destination, String signatureFile) throws Exception {
        Files.writeString(dir.resolve(source), "content of " + source);
        // The signatureFile field is only sent when an existing signature file is named.
        return body(pin + "\"sourceFile\":\"" + dir.resolve(source) + "\",\"destinationFile\":\"" + dir.resolve(destination) + "\""
                + (signatureFile == null ? "" : ",\"signatureFile\":\"" + dir.resolve(signatureFile) + "\""));
    }

    private static String body(String fields) throws Exception {
        // Every request starts with the card's certificate, followed by the caller's fields.
        return "{\"certificate\":" + ProgramFixture.certificateJson() + "," + fields + "}";
    }

    private static String path(HttpResponse<String> created) {
        return created.headers().firstValue("Location").orElseThrow().replaceFirst("^https?://[^/]+/", "");
    }

    /** Fetches the result that a POST's Location names. */
    private static HttpResponse<String> result(HttpResponse<String> created) throws Exception {
        // Each POST here must answer 201 Created before its result is fetched.
        assertEquals(201, created.statusCode());
        return ProgramFixture.get(path(created));
    }

    /** The values of every JSON field of that name, in order (the mapped JSON gives a one-element list as an object). */
    private static List<String> field(String json, String name) {
        List<String> values = new ArrayList<>();
        // Collects every match in order, so a missing field gives an empty list rather than null.
        Matcher matcher = Pattern.compile("\"" + name + "\":\"([^\"]*)\"").matcher(json);
        while (matcher.find()) {
            values.add(matcher.group(1));
        }
        return values;
    }
}
