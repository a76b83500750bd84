package md.cts.moldsign.clientcardmanager.server;

import com.sun.jersey.api.container.ContainerFactory;
import com.sun.jersey.api.core.DefaultResourceConfig;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import md.cts.moldsign.clientcardmanager.properties.PropertiesLoader;
import md.cts.moldsign.clientcardmanager.server.services.Encrypt;
import md.cts.moldsign.clientcardmanager.server.services.JAXBContextResolver;
import md.cts.moldsign.clientcardmanager.server.services.SafeDelete;
import md.cts.moldsign.clientcardmanager.server.services.Signature;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The local REST service: Signature, Encrypt and SafeDelete on the loopback address, HTTP port 18480 and HTTPS port 18443.
 */
public final class ApiServer {

    /**
     * The ports are public so that other code can name the same numbers the servers bind.
     */
    private static final Logger logger = LoggerFactory.getLogger(ApiServer.class);
    public static final int HTTP_PORT = 18480;
    public static final int HTTPS_PORT = 18443;
    private static final String KEY_STORE = "/localhost.vendor.example.p12";
    private static final String KEY_STORE_PASSWORD = "moldsign";

    private static List<String> allowedUrlList = new ArrayList<>();

    private final HttpServer httpServer;
    private final HttpsServer httpsServer;

    public ApiServer() throws IOException {
        // One handler serves both servers, so the HTTP and HTTPS ports answer the same resources.
        HttpHandler handler = ContainerFactory.createContainer(HttpHandler.class,
                new DefaultResourceConfig(Signature.class, Encrypt.class, SafeDelete.class, JAXBContextResolver.class));
        InetAddress loopback = InetAddress.getLoopbackAddress();

        // Bound to the loopback address only, so other hosts cannot reach the port. Backlog 0
        // means the system default.
        httpServer = HttpServer.create(new InetSocketAddress(loopback, HTTP_PORT), 0);
        httpServer.createContext("/", handler);
        // a request waiting for its result (a PIN, a preview) holds only its own thread
        httpServer.setExecutor(Executors.newCachedThreadPool());

        try {
            httpsServer = HttpsServer.create(new InetSocketAddress(loopback, HTTPS_PORT), 0);
            httpsServer.setHttpsConfigurator(new HttpsConfigurator(createSslContext()));
        } catch (IOException ex) {
            // the HTTP server frees its port only once its dispatcher has run
            httpServer.start();
            httpServer.stop(0);
            // Rethrown so that the caller sees the failure, with neither port still held.
            throw ex;
        }
        httpsServer.createContext("/", handler);
        httpsServer.setExecutor(Executors.newCachedThreadPool());
    }

    /**
     * The key of the HTTPS port: the PKCS11 settings "https_keystore" (a PKCS#12 file) and "https_keystore_password"
     * name an installation's own; without them the bundled key store.
     */
    private static SSLContext createSslContext() throws IOException {
        Properties settings = PropertiesLoader.getProperties("PKCS11");
        String keyStoreFile = settings.getProperty("https_keystore", "");
        // The default password applies both to the bundled store and to an own file set without
        // "https_keystore_password". The same password opens the store and its key.
        char[] password = settings.getProperty("https_keystore_password", KEY_STORE_PASSWORD).toCharArray();
        try (InputStream in = keyStoreFile.isEmpty() ? ApiServer.class.getResourceAsStream(KEY_STORE) : new FileInputStream(keyStoreFile)) {
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            keyStore.load(in, password);
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keyStore, password);
            SSLContext context = SSLContext.getInstance("TLS");
            // Only the key managers are set. The trust managers and the random source are the
            // platform defaults.
            context.init(kmf.getKeyManagers(), null, null);
            return context;
        } catch (GeneralSecurityException ex) {
            // Wrapped so that the constructor has a single exception type to pass on.
            throw new IOException("Cannot load the HTTPS key store", ex);
        }
    }

    public void start() {
        httpServer.start();
        httpsServer.start();
        logger.info("API listening on ports {} and {}", HTTP_PORT, HTTPS_PORT);
    }

    public void stop() {
        // stop(0) closes at once and does not wait for exchanges still running.
        httpServer.stop(0);
        httpsServer.stop(0);
    }

    /**
     * Reads the origins allowed to call the API (one regular expression a line) from the address of the
     * PKCS11 setting "allowed_url". When it cannot be read the list is empty and every origin is refused.
     */
    public static void downloadAllowedUrl() {
        List<String> list = new ArrayList<>();
        String address = PropertiesLoader.getProperties("PKCS11").getProperty("allowed_url", "");
        // An empty or unset "allowed_url" makes new URL throw MalformedURLException, which is an
        // IOException, so the list ends up empty. A file: URL is read like any other.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new URL(address).openStream(), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // Blank lines are skipped and the rest trimmed, so surrounding spaces never become
                // part of a pattern.
                if (!line.isBlank()) {
                    list.add(line.trim());
                }
            }
        } catch (IOException ex) {
            logger.error("Cannot read the allowed origins from '{}'", address, ex);
            // Drops any lines read before a failure midway, so a partly read list is never used.
            list.clear();
        }
        // The list is built apart and only then assigned, so this method never adds to a list that
        // getAllowedUrlList has already handed out.
        allowedUrlList = list;
    }

    public static List<String> getAllowedUrlList() {
        return allowedUrlList;
    }
}
