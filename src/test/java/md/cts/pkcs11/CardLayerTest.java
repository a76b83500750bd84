/*
 * Tests the card layer inside the running program. Each test waits until the SoftHSM2 token
 * labelled as CARD appears in the program's live reader list. It then builds the card window and
 * the diagnostics dialog without showing them and reads their Swing components, changes and resets
 * the PIN, and removes and loads drivers. The tests share the program's state, so each puts things
 * back: the PIN is reset through the PUK, driver_lib is restored in finally, and removed drivers
 * are loaded again. Most checks poll through await for about 10 seconds, because readers and
 * providers appear asynchronously. assertSigns proves a card works by signing with the provider
 * registered under the reader's id and verifying with the card's certificate.
 */
package md.cts.pkcs11;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.SystemTray;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.swing.ImageIcon;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import md.cts.cryptography.providers.SecurityOperationsProvider;
import md.cts.cryptography.providers.SecurityOperationsProviderManager;
import md.cts.moldsign.clientcardmanager.ProgramFixture;
import md.cts.moldsign.clientcardmanager.panels.MainPanel;
import md.cts.moldsign.clientcardmanager.panels.TablePanelHolder;
import md.cts.moldsign.clientcardmanager.properties.PropertiesLoader;
import md.cts.moldsign.clientcardmanager.start.ClientCardManager;
import md.cts.moldsign.clientcardmanager.ui.popups.DiagnosticDialog;
import md.cts.moldsign.transferobjects.models.CertificateModel;
import md.cts.pkcs11.cards.Card;
import md.cts.pkcs11.cards.CardReader;
import md.cts.pkcs11.cards.CardReaderManager;
import md.cts.pkcs11.cards.certificates.CardObjectManipulation;
import md.cts.pkcs11.cards.certificates.CertificateFull;
import md.cts.pkcs11.cards.exceptions.InvalidPinException;
import md.gov.stisc.Single;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The card jobs, through the running program's card layer, card window and dialogs. */
class CardLayerTest {

    /**
     * SoftHSM2's PKCS#11 library, which also serves as the configured driver_lib.
     */
    private static final String DRIVER = "/usr/lib/softhsm/libsofthsm2.so";
    /**
     * The token label, which the program shows as the reader's name.
     */
    private static final String CARD = "FS USB Test Card";

    @BeforeAll
    static void start() throws Exception {
        ProgramFixture.start();
    }

    @Test
    void cardWindowShowsCardAndSavesCertificate() throws Exception {
        CardReader reader = reader(CARD);
        Card card = reader.getCard();
        // When a system tray exists, one of its icons carries the card's name as tooltip; without
        // a tray the check passes.
        assertTrue(!SystemTray.isSupported() || Arrays.stream(SystemTray.getSystemTray().getTrayIcons()).anyMatch(i -> CARD.equals(i.getToolTip())));
        MainPanel panel = new MainPanel(card, null);
        panel.refreshCardInfo(card);
        List<String> fields = find(panel, JTextField.class).stream().map(JTextField::getText).toList();
        // The window's text fields must include the serial number, the version and the free memory
        // shown as a number.
        assertTrue(fields.containsAll(List.of(card.getSerialNumber(), card.getCardVersion(), String.valueOf(card.getFreePublicMemory()))), fields.toString());
        assertEquals("OK", panel.jtfPinStatus.getText());
        assertEquals("OK", panel.jtfPukStatus.getText());

        JTabbedPane tabs = find(panel, JTabbedPane.class).get(0);
        assertEquals(List.of("Authentication", "Signature"), List.of(tabs.getTitleAt(0), tabs.getTitleAt(1)));
        // Authentication lists the signer (key icon); Signature also lists the certificate without key (no-key icon)
        for (int t = 0; t < 2; t++) {
            JTable table = find((Container) tabs.getComponentAt(t), JTable.class).get(0);
            List<String> rows = new ArrayList<>();
            for (int r = 0; r < table.getRowCount(); r++) {
                // The icon description holds the image path; the part from the last '/' on, for
                // example "/icon_certificate.png", is joined to the name column.
                String icon = ((ImageIcon) table.getValueAt(r, 0)).getDescription();
                rows.add(table.getValueAt(r, 1) + icon.substring(icon.lastIndexOf('/')));
            }
            // Rows are sorted, so the check does not depend on the table's order.
            rows.sort(null);
            assertEquals(t == 0 ? List.of("Test Signer (MoldSign Test)/icon_certificate.png")
                    : List.of("Test Root (MoldSign Test)/icon_certificate_no_key.png", "Test Signer (MoldSign Test)/icon_certificate.png"), rows);
        }
        List<CertificateFull> all = new ArrayList<>(CardObjectManipulation.getInstance(reader).getPKCS11Certificates());
        assertEquals(2, all.size());
        // Of the two certificates, exactly one has no private key.
        assertEquals(1, all.stream().filter(c -> !c.isPriveteKeyPresent()).count());
        // The certificate model carries the reader's id as its provider id.
        assertEquals(reader.getId(), certificate(reader).getProviderId());

        // Display certificate data: the selected row of the table as the user sorted it is saved as a .der file in the temp folder
        TablePanelHolder holder = (TablePanelHolder) tabs.getComponentAt(1);
        JTable table = find(holder, JTable.class).get(0);
        // The sort on the name column is toggled, and toggled again if view row 0 is still model
        // row 0. With two rows, view row 0 then always differs from model row 0, which proves the
        // saved file follows the sorted view.
        table.getRowSorter().toggleSortOrder(1);
        if (table.convertRowIndexToModel(0) == 0) {
            table.getRowSorter().toggleSortOrder(1);
        }
        table.setRowSelectionInterval(0, 0);
        String shown = String.valueOf(table.getValueAt(0, 1));
        // The existing names are kept so that only a newly written .der counts.
        List<String> before = Arrays.asList(new File(Single.appTempDir).list());
        holder.displayCertificateData();
        File[] saved = new File(Single.appTempDir).listFiles((dir, name) -> name.endsWith(".der") && !before.contains(name));
        assertEquals(1, saved.length);
        // The saved file must be the DER of the shown certificate: signer.pem for "Test Signer…",
        // otherwise nokey.pem.
        assertArrayEquals(certificate(shown.startsWith("Test Signer") ? "signer.pem" : "nokey.pem").getEncoded(), Files.readAllBytes(saved[0].toPath()));
    }

    @Test
    void changePinAndNewPinViaPuk() throws Exception {
        CardReader reader = reader(CARD);
        Card card = reader.getCard();
        // A wrong old PIN is refused and leaves the PIN unchanged.
        assertThrows(InvalidPinException.class, () -> card.changePin("9999".toCharArray(), "5678".toCharArray()));
        card.changePin(ProgramFixture.PIN.toCharArray(), "5678".toCharArray());
        assertSigns(reader, "5678");
        // a wrong PIN after a right one is not let through
        assertThrows(InvalidPinException.class, () -> assertSigns(reader, ProgramFixture.PIN));

        // A wrong PUK is refused too.
        assertThrows(InvalidPinException.class, () -> card.resetPin("11111111".toCharArray(), "4321".toCharArray()));
        // The original PIN is restored, so the later tests and other classes can still sign with
        // ProgramFixture.PIN.
        card.resetPin(ProgramFixture.PUK.toCharArray(), ProgramFixture.PIN.toCharArray());
        assertSigns(reader, ProgramFixture.PIN);
        // The temporary PIN no longer works after the reset.
        assertThrows(InvalidPinException.class, () -> assertSigns(reader, "5678"));
    }

    @Test
    void diagnosticsTellsDrivers() throws Exception {
        // pom.xml exists but is not a PKCS#11 library, so loading it must fail.
        String notDriver = Paths.get("pom.xml").toAbsolutePath().toString();
        try {
            // driver_lib holds several libraries separated by '|'.
            PropertiesLoader.setProperty("PKCS11", "driver_lib", DRIVER + "|" + notDriver);
            String text = diagnostics();
            // The dialog lines end with \r\n, and the check depends on that exact layout.
            assertTrue(text.contains("Driver: " + DRIVER + "...........Loaded!\r\nDriver provider: Implementation of PKCS11 (SoftHSM)")
                    && text.contains("Driver version: 2.") && text.contains("Cryptokey version: 2.40")
                    && text.contains("Driver: " + notDriver + "...........Failed!"), text);
            // An empty driver_lib must be reported as no drivers configured.
            PropertiesLoader.setProperty("PKCS11", "driver_lib", "");
            assertTrue(diagnostics().contains("No drivers configured..."));
        } finally {
            // The real driver is restored, and the failed one is removed in case the dialog
            // registered it.
            PropertiesLoader.setProperty("PKCS11", "driver_lib", DRIVER);
            CardReaderManager.getInstance().removeDriver(notDriver);
        }
    }

    @Test
    void removeAndRefreshDrivers() throws Exception {
        // This is the program's live list, which await polls as readers come and go.
        List<CardReader> cards = ClientCardManager.ccm.cardManager.cardReaderList;
        // The id is read before the removal, because the reader then leaves the list.
        String removedId = reader(CARD).getId();
        CardReaderManager manager = CardReaderManager.getInstance();
        manager.removeDriver(DRIVER);
        await(cards::isEmpty);
        // Removing the driver also unregisters the card's provider.
        assertNull(SecurityOperationsProviderManager.getProvider(removedId));
        // When a tray exists, exactly one tray icon is left.
        assertTrue(!SystemTray.isSupported() || SystemTray.getSystemTray().getTrayIcons().length == 1);

        // a card made while the program runs appears when the drivers are refreshed (as Options -> Settings does)
        Process init = new ProcessBuilder("softhsm2-util", "--init-token", "--free", "--label", "FS USB Second",
                "--pin", "1111", "--so-pin", "22222222").inheritIO().start();
        // softhsm2-util must exit with 0, or the new token does not exist.
        assertEquals(0, init.waitFor());
        // The listeners are stopped, the driver loaded again and the listeners restarted, in the
        // order the refresh takes.
        manager.stopListening();
        assertTrue(manager.loadDriver(DRIVER) != null);
        manager.startListeners();
        // Both the test card and the new token must be listed again.
        await(() -> cards.size() == 2);
        // The original card signs again after the refresh, with its old PIN.
        assertSigns(reader(CARD), ProgramFixture.PIN);
    }

    /** A second driver beside SoftHSM2 (as Options -> Settings -> Choose driver loads it) leaves the card in place. */
    @Test
    void secondDriverKeepsCard() throws Exception {
        String opensc;
        // Looks for opensc-pkcs11.so at most two levels below /usr/lib; orElseThrow fails the test
        // when it is not installed.
        try (var found = Files.find(Paths.get("/usr/lib"), 2, (path, attributes) -> path.endsWith("opensc-pkcs11.so"))) {
            opensc = found.findFirst().orElseThrow().toString();
        }
        CardReaderManager manager = CardReaderManager.getInstance();
        try {
            assertTrue(manager.loadDriver(opensc) != null);
            Thread.sleep(4000); // two polls of the readers
            assertSigns(reader(CARD), ProgramFixture.PIN);
        } finally {
            // The extra driver is removed in finally, so later tests see only SoftHSM2.
            manager.removeDriver(opensc);
        }
    }

    private static CardReader reader(String name) throws InterruptedException {
        // Waits until the reader is listed, so the get below always finds it.
        await(() -> ClientCardManager.ccm.cardManager.cardReaderList.stream().anyMatch(r -> name.equals(r.getName())));
        return ClientCardManager.ccm.cardManager.cardReaderList.stream().filter(r -> name.equals(r.getName())).findFirst().get();
    }

    private static CertificateModel certificate(CardReader reader) {
        // Takes the first certificate model of the reader, used for the provider id check and for
        // signing.
        return CardObjectManipulation.getInstance(reader).getCertificates(true).iterator().next();
    }

    /** Signs through the card's registered provider (SunPKCS11) and checks the signature with the card's certificate. */
    private static void assertSigns(CardReader reader, String pin) throws Exception {
        // The provider can be registered after the reader appears, so the test waits for it.
        await(() -> SecurityOperationsProviderManager.getProvider(reader.getId()) != null);
        SecurityOperationsProvider provider = SecurityOperationsProviderManager.getProvider(reader.getId());
        CertificateModel certificate = certificate(reader);
        // The private key is fetched with the given PIN; a wrong PIN throws the
        // InvalidPinException the tests expect.
        PrivateKey key = provider.getPrivateKey(certificate, pin.toCharArray());
        Signature signer = Signature.getInstance("SHA256withRSA", provider.getJcaProvider());
        signer.initSign(key);
        signer.update(new byte[]{1, 2, 3});
        // The verifier uses the default provider, so the signature is checked apart from the card.
        Signature verifier = Signature.getInstance("SHA256withRSA");
        verifier.initVerify(certificate.getCertificate());
        verifier.update(new byte[]{1, 2, 3});
        assertTrue(verifier.verify(signer.sign()));
    }

    private static String diagnostics() {
        // The dialog is filled and its first text area read, then disposed so no window stays
        // behind.
        DiagnosticDialog dialog = new DiagnosticDialog(null, false);
        dialog.fillInformation();
        String text = find(dialog.getContentPane(), JTextArea.class).get(0).getText();
        dialog.dispose();
        return text;
    }

    private static X509Certificate certificate(String pem) throws Exception {
        return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(
                new ByteArrayInputStream(Files.readAllBytes(ProgramFixture.CARD.resolve(pem))));
    }

    /**
     * Collects depth-first, in component order, every component of the type, including ones nested
     * inside matches.
     */
    private static <T> List<T> find(Container root, Class<T> type) {
        List<T> found = new ArrayList<>();
        for (Component child : root.getComponents()) {
            if (type.isInstance(child)) {
                found.add(type.cast(child));
            }
            if (child instanceof Container) {
                found.addAll(find((Container) child, type));
            }
        }
        return found;
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Makes up to 100 tries, 100 ms apart (about 10 seconds), and stops early once the
        // condition holds. The final assert checks again, so a timeout fails the test.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        assertTrue(condition.getAsBoolean());
    }
}
