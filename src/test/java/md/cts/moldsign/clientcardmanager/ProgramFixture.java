/*
 * Holds the shared setup for tests against one live program. prepare builds the card, the HTTPS
 * key store and the settings files; start calls prepare and main once under the class lock, then
 * polls until both card and provider are ready. The post, get and send helpers all go through one
 * private send that adds the JSON Accept header. started is the only state, and it is set only
 * after the card check succeeds, so after a failed start the next caller tries again.
 */
package md.cts.moldsign.clientcardmanager;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import md.cts.cryptography.providers.SecurityOperationsProviderManager;
import md.cts.moldsign.clientcardmanager.start.ClientCardManager;
import md.cts.pkcs11.cards.CardReader;

/**
 * Starts the program once per test JVM as a user would: a fresh test card (stubs/make-test-card.sh into
 * target/softhsm, which surefire's SOFTHSM2_CONF names), the settings in the user's config folder, then
 * ClientCardManager.main. Gives HTTP helpers for its REST service.
 */
public final class ProgramFixture {

    /**
     * The PIN is used by tests that log in to the token directly.
     */
    public static final String PIN = "1234";
    public static final String PUK = "87654321";
    public static final String ORIGIN = "http://localhost:8000";
    /**
     * The path is absolute so that it stays valid when handed to the script and written into the
     * settings.
     */
    public static final Path CARD = Paths.get("target", "softhsm").toAbsolutePath();
    /**
     * The folder under the user's home that the settings are written to; prepare deletes and
     * recreates its parent.
     */
    public static final Path CONFIG = Paths.get(System.getProperty("user.home"), ".moldsign", "config");
    private static final HttpClient http = HttpClient.newHttpClient();
    private static boolean started;

    private ProgramFixture() {
    }

    /** Makes the test card and the settings, without starting the program. */
    public static void prepare() throws Exception {
        // A fresh card every run, so nothing from an earlier run remains on the token.
        deleteTree(CARD);
        Process p = new ProcessBuilder("bash", "stubs/make-test-card.sh", CARD.toString()).inheritIO().start();
        if (p.waitFor() != 0) {
            throw new IllegalStateException("make-test-card.sh failed");
        }
        // the installation's own key for the HTTPS port
        p = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(), "-genkeypair", "-keyalg", "RSA",
                "-dname", "CN=localhost.vendor.example", "-ext", "san=dns:localhost.vendor.example", "-storetype", "PKCS12",
                "-keystore", CARD.resolve("https.p12").toString(), "-storepass", "own-password").inheritIO().start();
        // Without this key store, the https_keystore setting written below would name a missing
        // file.
        if (p.waitFor() != 0) {
            throw new IllegalStateException("keytool failed");
        }
        // Deleting the whole parent folder leaves only the two settings files written here.
        deleteTree(CONFIG.getParent());
        Files.createDirectories(CONFIG);
        // allowed_url is a file URI to the origin list that ApiServer.downloadAllowedUrl reads;
        // https_keystore and its password make createSslContext load the key made above instead of
        // the bundled one.
        Files.writeString(CONFIG.resolve("PKCS11.properties"), "driver_lib=/usr/lib/softhsm/libsofthsm2.so\nuse_mscsp=false\n"
                + "allowed_url=" + Paths.get("stubs", "allowed-origins.txt").toUri() + "\n"
                + "https_keystore=" + CARD.resolve("https.p12") + "\nhttps_keystore_password=own-password\n");
        Files.writeString(CONFIG.resolve("Locale.properties"), "Locale=\n");
    }

    /** Starts the program (once per JVM) and waits until the test card is inserted. */
    public static synchronized void start() throws Exception {
        // The synchronized method and this flag together make repeated or concurrent calls from
        // different test classes start the program only once.
        if (started) {
            return;
        }
        prepare();
        ClientCardManager.main(new String[0]);
        // Polls up to 300 times, 100 ms apart (about 30 seconds).
        for (int i = 0; i < 300 && !inserted(); i++) {
            Thread.sleep(100);
        }
        if (!inserted()) {
            throw new IllegalStateException("the test card was not inserted");
        }
        started = true;
    }

    /**
     * A reader alone is not enough: the security provider for that reader's id must also be
     * registered before requests that use the card can work.
     */
    private static boolean inserted() {
        return !ClientCardManager.ccm.cardManager.cardReaderList.isEmpty()
                && SecurityOperationsProviderManager.getProvider(reader().getId()) != null;
    }

    public static CardReader reader() {
        return ClientCardManager.ccm.cardManager.cardReaderList.get(0);
    }

    /** The card's certificate with a key, as the JSON body part that clients send. */
    public static String certificateJson() throws Exception {
        String pem = Files.readString(CARD.resolve("signer.pem"));
        // Strips the PEM armour lines and all whitespace, leaving the base64 DER that
        // CertificateModel reads into its byte array field.
        String der = pem.replaceAll("-----[A-Z ]+-----", "").replaceAll("\\s", "");
        return "{\"providerId\":\"" + reader().getId() + "\",\"certificate\":\"" + der + "\"}";
    }

    public static HttpResponse<String> post(String path, String json, String... headers) throws IOException, InterruptedException {
        return send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:18480/" + path))
                .POST(HttpRequest.BodyPublishers.ofString(json)).header("Content-Type", "application/json"), headers);
    }

    public static HttpResponse<String> get(String path, String... headers) throws IOException, InterruptedException {
        return send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:18480/" + path)).GET(), headers);
    }

    public static HttpResponse<String> send(String method, String path, String... headers) throws IOException, InterruptedException {
        return send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:18480/" + path)).method(method, HttpRequest.BodyPublishers.noBody()), headers);
    }

    /**
     * Every request asks for JSON; extra headers come as name and value pairs, and
     * HttpRequest.Builder.headers rejects an odd count.
     */
    private static HttpResponse<String> send(HttpRequest.Builder builder, String... headers) throws IOException, InterruptedException {
        builder.header("Accept", "application/json");
        if (headers.length > 0) {
            builder.headers(headers);
        }
        return http.send(builder.build(), HttpResponse.BodyHandlers.ofString());
    }

    private static void deleteTree(Path path) throws IOException {
        if (Files.exists(path)) {
            try (var walk = Files.walk(path)) {
                // Reverse path order puts each child before its parent, so every directory is
                // already empty when it is deleted.
                for (Path p : walk.sorted((a, b) -> b.compareTo(a)).toList()) {
                    Files.delete(p);
                }
            }
        }
    }
}
