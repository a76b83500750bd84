/*
 * Exercises the program's encryption and secure-delete endpoints through the shared running
 * instance, then checks each output independently. Encrypted files are opened with Bouncy Castle
 * CMS parsers, using either the password or the test card's private key read through a separate
 * SunPKCS11 provider. The service answers each POST with a session, and the result comes from the
 * Location it names; run wraps both steps. Every test works in its own JUnit temporary folder.
 */
package md.cts.moldsign.clientcardmanager;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.Security;
import java.util.Collections;
import java.util.Random;

import md.cts.moldsign.clientcardmanager.start.ClientCardManager;

import org.bouncycastle.cms.CMSEnvelopedDataParser;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.Recipient;
import org.bouncycastle.cms.RecipientInformation;
import org.bouncycastle.cms.jcajce.JceKeyTransEnvelopedRecipient;
import org.bouncycastle.cms.jcajce.JcePasswordEnvelopedRecipient;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class EncryptSafeDeleteTest {

    /**
     * One Bouncy Castle provider instance is handed to the recipients explicitly; the code never
     * registers it with Security.
     */
    private static final Provider BC = new BouncyCastleProvider();

    @TempDir
    Path dir;

    @BeforeAll
    static void startProgram() throws Exception {
        ProgramFixture.start();
    }

    /** POSTs the body, then GETs the session that the Location header names. */
    private static HttpResponse<String> run(String path, String json) throws Exception {
        // The fixture's origin is sent so that the origin check passes; a created session must
        // answer 201.
        HttpResponse<String> created = ProgramFixture.post(path, json, "Origin", ProgramFixture.ORIGIN);
        assertEquals(201, created.statusCode());
        return ProgramFixture.get(URI.create(created.headers().firstValue("Location").orElseThrow()).getPath().substring(1));
    }

    private static byte[] open(Path file, Recipient recipient) throws Exception {
        try (var in = Files.newInputStream(file)) {
            // Only the first recipient is used; each file written here is expected to have exactly
            // one.
            RecipientInformation info = new CMSEnvelopedDataParser(in).getRecipientInfos().getRecipients().iterator().next();
            return info.getContentStream(recipient).getContentStream().readAllBytes();
        }
    }

    private Path plainFile() throws Exception {
        // The fixed seed makes the content the same on every run.
        byte[] data = new byte[70000];
        new Random(6).nextBytes(data);
        return Files.write(dir.resolve("plain.bin"), data);
    }

    @Test
    void symmetricFileOpensOnlyWithItsPasswordAndUnknownAlgorithmFails() throws Exception {
        Path plain = plainFile();
        Path encrypted = dir.resolve("plain.p7m");
        HttpResponse<String> done = run("encrypt/symmetric", "{\"filePath\":\"" + plain + "\",\"saveFileTo\":\"" + encrypted
            + "\",\"algorithm\":\"aes-192\",\"password\":\"s3cret\"}");
        assertEquals(200, done.statusCode());
        assertTrue(done.body().contains(encrypted.toString()));
        assertArrayEquals(Files.readAllBytes(plain), open(encrypted, new JcePasswordEnvelopedRecipient("s3cret".toCharArray()).setProvider(BC)));
        // A wrong password must make decryption fail with CMSException.
        assertThrows(CMSException.class, () -> open(encrypted, new JcePasswordEnvelopedRecipient("other".toCharArray()).setProvider(BC)));

        HttpResponse<String> unknown = run("encrypt/symmetric", "{\"filePath\":\"" + plain + "\",\"saveFileTo\":\"" + dir.resolve("x.p7m")
            + "\",\"algorithm\":\"DES\",\"password\":\"s3cret\"}");
        // An algorithm name the service does not know must give 400 with the translated message in
        // the error header.
        assertEquals(400, unknown.statusCode());
        assertEquals(ClientCardManager.exceptionBundle.getString("unknown_encryption_algorithm"), unknown.headers().firstValue("error").orElse(null));
    }

    @Test
    void asymmetricFileOpensWithTheCardKey() throws Exception {
        Path plain = plainFile();
        Path encrypted = dir.resolve("card.p7m");
        HttpResponse<String> done = run("encrypt/asymmetric", "{\"filePath\":\"" + plain + "\",\"saveFileTo\":\"" + encrypted
            + "\",\"certificate\":" + ProgramFixture.certificateJson() + "}");
        assertEquals(200, done.statusCode());

        // A second SunPKCS11 instance on slot 0 of the same SoftHSM library opens the card
        // directly and logs in with the fixture's PIN to get the private key.
        Provider card = Security.getProvider("SunPKCS11").configure("--name=EncryptTest\nlibrary=/usr/lib/softhsm/libsofthsm2.so\nslotListIndex=0\n");
        KeyStore store = KeyStore.getInstance("PKCS11", card);
        store.load(null, ProgramFixture.PIN.toCharArray());
        PrivateKey key = null;
        // If there are several key entries, the last one wins; the test card is expected to hold a
        // single key.
        for (String alias : Collections.list(store.aliases())) {
            if (store.isKeyEntry(alias)) {
                key = (PrivateKey) store.getKey(alias, null);
            }
        }
        // The card's provider unwraps the content key, which must come back in an encodable form
        // so that Bouncy Castle can decrypt the content with it.
        assertArrayEquals(Files.readAllBytes(plain), open(encrypted,
            new JceKeyTransEnvelopedRecipient(key).setProvider(card).setContentProvider(BC).setMustProduceEncodableUnwrappedKey(true)));
    }

    @Test
    void safeDeleteOverwritesThenRemovesAndMissingFileFails() throws Exception {
        Path file = plainFile();
        // A hard link shares the file's data, so after the path is deleted the test can still read
        // what the overwrite left.
        Path link = Files.createLink(dir.resolve("link.bin"), file);
        // With the zeros algorithm and two passes, the content is expected to end as 70000 zero
        // bytes.
        HttpResponse<String> done = run("delete", "{\"file\":\"" + file + "\",\"algorithm\":\"zeros\",\"nrRetries\":2}");
        assertEquals(200, done.statusCode());
        assertFalse(Files.exists(file));
        // the hard link still shows the overwritten content
        assertArrayEquals(new byte[70000], Files.readAllBytes(link));

        // The file is gone by now, so this delete must fail with file_not_found whatever algorithm
        // is named.
        HttpResponse<String> missing = run("delete", "{\"file\":\"" + file + "\",\"algorithm\":\"DoD 5220.22-M\",\"nrRetries\":1}");
        assertEquals(400, missing.statusCode());
        assertEquals(ClientCardManager.exceptionBundle.getString("file_not_found"), missing.headers().firstValue("error").orElse(null));
    }
}
