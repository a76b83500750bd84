/*
 * Drives the running program end to end: the shared instance from ProgramFixture is checked over
 * its HTTP and HTTPS ports, and its Swing dialogs and settings panels are built directly and
 * worked by clicking components found in their trees. The tests then read back the property files
 * the panels write into the config folder and the JVM system properties they set. find walks a
 * container recursively, so the assertions rely on component order within each panel (first
 * checkbox, first and second text field, first and second radio button).
 */
package md.cts.moldsign.clientcardmanager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.SystemTray;
import java.awt.Window;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import md.cts.moldsign.clientcardmanager.properties.PropertiesLoader;
import md.cts.moldsign.clientcardmanager.start.ClientCardManager;
import md.cts.moldsign.clientcardmanager.ui.configuration.popups.LanguageConfigurationPanel;
import md.cts.moldsign.clientcardmanager.ui.configuration.popups.ProxyConfigurationPanel;
import md.cts.moldsign.clientcardmanager.ui.popups.AboutPageDialog;
import md.cts.moldsign.clientcardmanager.ui.popups.PortsUnavailableDialog;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ClientCardManagerTest {

    /**
     * This runs once per class, but ProgramFixture.start returns early after its first success, so
     * every test class in the JVM shares one program, one test card and one config folder.
     */
    @BeforeAll
    static void startProgram() throws Exception {
        ProgramFixture.start();
    }

    @Test
    void startAnswersOnBothPortsAndRefusesUnknownOrigins() throws Exception {
        // The tray icon is checked only where the platform offers a system tray; elsewhere the
        // check is skipped.
        if (SystemTray.isSupported()) {
            assertTrue(SystemTray.getSystemTray().getTrayIcons().length > 0);
        }
        // A preflight OPTIONS request sent without an Origin header is expected to succeed with a
        // wildcard allow-origin header.
        HttpResponse<String> options = ProgramFixture.send("OPTIONS", "sign/data");
        assertEquals(200, options.statusCode());
        assertEquals("*", options.headers().firstValue("Access-Control-Allow-Origin").orElse(null));

        // This origin is expected to match none of the patterns read from the allowed_url list, so
        // the request gets 401 with the reason in an error response header rather than in the
        // body.
        HttpResponse<String> refused = ProgramFixture.post("sign/data", "{\"signFormat\":\"XAdES\",\"data\":\"aGk=\"}", "Origin", "http://evil.example");
        assertEquals(401, refused.statusCode());
        assertEquals("Web site not authorized", refused.headers().firstValue("error").orElse(null));

        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        // the key store that the settings name, not the bundled one
        try (InputStream in = Files.newInputStream(ProgramFixture.CARD.resolve("https.p12"))) {
            keyStore.load(in, "own-password".toCharArray());
        }
        // The key store holds the self-signed pair that keytool made, so its certificate serves as
        // the only trust anchor; a handshake with any other server key would fail.
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(keyStore);
        SSLContext ssl = SSLContext.getInstance("TLS");
        // No key managers are given, so the client does not authenticate; only the server's
        // certificate is checked.
        ssl.init(null, tmf.getTrustManagers(), null);
        // The host name must match the subject alternative name the fixture gave the certificate,
        // or the client's host name check fails.
        HttpResponse<String> https = HttpClient.newBuilder().sslContext(ssl).build().send(HttpRequest.newBuilder(
                URI.create("https://localhost.vendor.example:18443/sign/data")).method("OPTIONS", HttpRequest.BodyPublishers.noBody()).build(),
                HttpResponse.BodyHandlers.ofString());
        assertEquals(200, https.statusCode());
    }

    @Test
    void secondStartShowsPortsUnavailableUntilClosed() throws Exception {
        // The fixture's instance already listens on both ports, so the check must report them
        // taken.
        assertFalse(ClientCardManager.checkPortsAvailable());
        PortsUnavailableDialog dialog = new PortsUnavailableDialog();
        // init is called while this thread holds the dialog's monitor, and the thread then waits
        // on it; the test expects that disposing the dialog wakes the thread.
        Thread waiter = new Thread(() -> {
            synchronized (dialog) {
                dialog.init();
                try {
                    dialog.wait();
                } catch (InterruptedException ignored) {
                    Thread.currentThread().interrupt();
                }
            }
        });
        waiter.start();
        JDialog shown = null;
        // Polls up to 50 times, 100 ms apart (about five seconds), for a showing dialog whose
        // labels mention the HTTP port.
        for (int i = 0; i < 50 && shown == null; i++) {
            Thread.sleep(100);
            for (Window w : Window.getWindows()) {
                if (w instanceof JDialog && w.isShowing() && texts(w).stream().anyMatch(t -> t.contains("18480"))) {
                    shown = (JDialog) w;
                }
            }
        }
        assertTrue(shown != null);
        // The waiter must still be blocked while the dialog is showing.
        assertTrue(waiter.isAlive());
        // Disposal runs on the event dispatch thread, as Swing requires for component changes; the
        // join then gives the waiter five seconds to wake.
        SwingUtilities.invokeAndWait(shown::dispose);
        waiter.join(5000);
        assertFalse(waiter.isAlive());
    }

    @Test
    void aboutShowsPageAndVersion() throws Exception {
        AboutPageDialog about = new AboutPageDialog(null, false);
        JEditorPane page = find(about, JEditorPane.class).get(0);
        // The editor pane is expected to have loaded AboutPage.html, and some label to carry the
        // version text.
        assertTrue(page.getPage().toString().endsWith("/AboutPage.html"));
        assertTrue(find(about, JLabel.class).stream().anyMatch(l -> l.getText() != null && l.getText().contains("2.2.5")));
        about.dispose();
    }

    @Test
    void proxyIsSavedAndAppliedOrSwitchedOff() throws Exception {
        ProxyConfigurationPanel panel = new ProxyConfigurationPanel();
        JCheckBox useProxy = find(panel, JCheckBox.class).get(0);
        List<JTextField> fields = find(panel, JTextField.class);
        // The first checkbox turns proxy use on, which must enable the host and port fields, the
        // first two text fields in tree order.
        useProxy.doClick();
        assertTrue(fields.get(0).isEnabled());
        fields.get(0).setText("proxy.test");
        fields.get(1).setText("3128");
        // Saving is expected to write the three http_proxy_ keys to PKCS11.properties and to set
        // http.proxyHost and http.proxyPort, which are system properties and so hold for the whole
        // JVM.
        panel.onSaveConfiguration();
        String saved = Files.readString(ProgramFixture.CONFIG.resolve("PKCS11.properties"));
        assertTrue(saved.contains("http_proxy_use=true") && saved.contains("http_proxy_url=proxy.test") && saved.contains("http_proxy_port=3128"));
        assertEquals("proxy.test", System.getProperty("http.proxyHost"));
        assertEquals("3128", System.getProperty("http.proxyPort"));

        // A second click turns proxy use off and disables both fields; the saved file must then
        // record http_proxy_use=false.
        useProxy.doClick();
        assertFalse(fields.get(0).isEnabled() || fields.get(1).isEnabled());
        panel.onSaveConfiguration();
        assertTrue(Files.readString(ProgramFixture.CONFIG.resolve("PKCS11.properties")).contains("http_proxy_use=false"));
    }

    @Test
    void romanianIsSavedAndUsedAtTheNextStart() throws Exception {
        LanguageConfigurationPanel panel = new LanguageConfigurationPanel();
        // The second radio button is expected to be Romanian, so saving writes Locale=ro.
        find(panel, JRadioButton.class).get(1).doClick();
        panel.onSaveConfiguration();
        assertTrue(Files.readString(ProgramFixture.CONFIG.resolve("Locale.properties")).contains("Locale=ro"));

        // The loader's map is cleared so that the next getProperties reads Locale.properties from
        // disk again, as at a fresh start.
        PropertiesLoader.getPropertiesMap().clear();
        String locale = PropertiesLoader.getProperties("Locale").getProperty("Locale", "");
        assertEquals("Opțiuni", ResourceBundle.getBundle("translations", new Locale(locale)).getString("splashscreen.menuitem.options"));

        // saved again before anything read the settings
        PropertiesLoader.getPropertiesMap().clear();
        // The first radio button writes Locale=en, so the file no longer holds ro.
        find(panel, JRadioButton.class).get(0).doClick();
        panel.onSaveConfiguration();
        assertTrue(Files.readString(ProgramFixture.CONFIG.resolve("Locale.properties")).contains("Locale=en"));
    }

    /**
     * Depth-first: each match is added before the matches among its own children, so list indexes
     * follow tree order.
     */
    private static <T> List<T> find(Container root, Class<T> type) {
        List<T> found = new ArrayList<>();
        for (Component c : root.getComponents()) {
            if (type.isInstance(c)) {
                found.add(type.cast(c));
            }
            if (c instanceof Container) {
                found.addAll(find((Container) c, type));
            }
        }
        return found;
    }

    /**
     * String.valueOf turns a null label text into the string "null", so the contains check in the
     * caller never meets null.
     */
    private static List<String> texts(Container root) {
        List<String> texts = new ArrayList<>();
        for (JLabel label : find(root, JLabel.class)) {
            texts.add(String.valueOf(label.getText()));
        }
        return texts;
    }
}
