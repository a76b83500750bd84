/*
 * Starts the desktop application. main sets the look and feel, proxy settings, properties and
 * default locale, then stops early if something already answers on the API ports. Otherwise it
 * starts the update check, adds the IAIK security provider, creates the single ClientCardManager
 * and runs applicationStarted. applicationStarted starts the API server, shows the tray, wires the
 * card observer, registers certificate and security providers, loads card drivers, starts reader
 * listeners and installs a shutdown hook that stops the server and listeners.
 * PropertiesLoader.init must run before any property is read.
 */
package md.cts.moldsign.clientcardmanager.start;

import com.formdev.flatlaf.FlatLightLaf;

import iaik.security.provider.IAIK;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.Socket;
import java.net.URI;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.Set;

import javax.swing.SwingUtilities;

import md.cts.cryptography.providers.GlobalCertificateProvider;
import md.cts.cryptography.providers.JKSCacheCertificateProvider;
import md.cts.cryptography.providers.JKSTrustedCertificateProvider;
import md.cts.cryptography.providers.MSCSPSecurityProvider;
import md.cts.cryptography.providers.SecurityOperationsProviderManager;
import md.cts.moldsign.clientcardmanager.properties.PropertiesLoader;
import md.cts.moldsign.clientcardmanager.server.ApiServer;
import md.cts.moldsign.clientcardmanager.ui.main.DefaultTray;
import md.cts.moldsign.clientcardmanager.ui.popups.PortsUnavailableDialog;
import md.cts.pkcs11.cards.CardReaderManager;
import md.gov.stisc.Single;
import md.gov.stisc.Updater;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ClientCardManager {

    /**
     * Loaded when the class initializes; the REST services use it to turn exception message keys
     * into text.
     */
    public static final ResourceBundle exceptionBundle = ResourceBundle.getBundle("error_messages");
    private static final Logger logger = LoggerFactory.getLogger(ClientCardManager.class);

    /**
     * Set once by main after the duplicate check, and left null when main returns early.
     */
    public static ClientCardManager ccm = null;
    public final CardManager cardManager = new CardManager();
    private ApiServer server;

    static {
        Single.init();
    }

    public static void main(String[] args) {
        logger.info("ClientCardManager start");
        FlatLightLaf.setup();
        checkProxy();

        PropertiesLoader.init(); // to setup and use new properties ONLY after this call
        String locale = PropertiesLoader.getProperties("Locale").getProperty("Locale", "");
        Locale.setDefault(new Locale(locale));

        PropertiesLoader.setHttpProxy();

        // A true result ends main before the updater, security provider or server are started, so
        // a second instance starts nothing further.
        if (checkDuplicate()) {
            return;
        }

        Updater.startCheckVersion();
        logger.info("IAIK.addAsProvider()");
        IAIK.addAsProvider();

        ccm = new ClientCardManager();

        ccm.applicationStarted();
        logger.info("main done");
    }

    /**
     * Probes each API port by connecting with a one-second timeout. A successful connect means
     * something is already listening and gives false, while any exception, including a timeout or
     * refused connection, counts as free. The method returns true only when both ports are free.
     */
    public static boolean checkPortsAvailable() {
        logger.info("Checking port availability");

        try {
            InetSocketAddress sockAddress = new InetSocketAddress("localhost.vendor.example", ApiServer.HTTP_PORT);
            // Proxy.NO_PROXY keeps the probe a direct connection even though checkProxy enabled
            // system proxies.
            Socket tempSocket = new Socket(Proxy.NO_PROXY);

            tempSocket.connect(sockAddress, 1000);
            logger.info("NotOk. Port 18480 in use");
            tempSocket.close();

            return false;
        } catch (Exception ex) {
            logger.info("Ok. Port 18480 NOT in use");
        }

        try {
            InetSocketAddress sockAddress = new InetSocketAddress("localhost.vendor.example", ApiServer.HTTPS_PORT);
            Socket tempSocket = new Socket(Proxy.NO_PROXY);

            tempSocket.connect(sockAddress, 1000);
            logger.info("NotOk. Port 18443 in use");
            tempSocket.close();

            return false;
        } catch (Exception ex) {
            logger.info("Ok. Port 18443 NOT in use");
        }

        return true;
    }

    private static void checkProxy() {
        System.setProperty("http.nonProxyHosts", "127.0.0.1|localhost|localhost.vendor.example");

        // Setting this before ProxySelector.getDefault() is first used makes the default selector
        // read the operating system proxy settings; the loop below only logs what it returns for a
        // sample URL.
        System.setProperty("java.net.useSystemProxies", "true");
        try {
            List<Proxy> l = ProxySelector.getDefault().select(new URI("https://customer.example/"));
            for (Proxy proxy : l) {
                logger.info("proxy hostname: {}", proxy.type());
                // A DIRECT proxy has a null address, which is logged as No Proxy.
                InetSocketAddress addr = (InetSocketAddress) proxy.address();
                if (addr == null) {

                    logger.info("No Proxy");
                } else {
                    logger.info("proxy hostname: {}", addr.getHostName());
                    logger.info("proxy port: {}", addr.getPort());
                }
            }
        } catch (Exception ex) {
            logger.error("", ex);
        }

    }

    private static boolean checkDuplicate() {
        logger.info("checkDuplicate");
        if (!checkPortsAvailable()) {
            if (Single.noServerDialog) {
                return true;
            }

            PortsUnavailableDialog dialog = new PortsUnavailableDialog();
            dialog.init();
            // The main thread waits on the dialog's monitor until another thread calls notify on
            // the same object, and only then returns true.
            synchronized (dialog) {
                try {
                    dialog.wait();
                } catch (Exception ex) {
                    logger.error("", ex);
                }
            }
            return true;
        }
        return false;
    }

    private void applicationStarted() {
        logger.info("downloadAllowedUrl");
        ApiServer.downloadAllowedUrl();
        logger.info("start server");
        startApiServer();
        logger.info("try show tray");
        // The tray is created on the Swing event thread, while the remaining setup continues on
        // the calling thread.
        SwingUtilities.invokeLater(DefaultTray::startDefaultTray);

        logger.info("readDrivers");
        Set<String> drivers = PropertiesLoader.readDrivers();

        // Registered before startListeners below, so CardManager is in place before reader
        // listening starts.
        CardReaderManager.getInstance().registerCardActionObserver(cardManager);

        if (Single.isWindows && PropertiesLoader.useMscsp()) {
            MSCSPSecurityProvider msCspSecurityProvider = new MSCSPSecurityProvider();

            SecurityOperationsProviderManager.registerProvider("MSCSP", msCspSecurityProvider);
            GlobalCertificateProvider.get().registerProvider(msCspSecurityProvider, false);
        }

        // The cache keystore is the file cache/cache.jks under the application data directory; it
        // is registered as a certificate source and also set as the cache for certificates read
        // from cards.
        JKSCacheCertificateProvider cacheProvider = new JKSCacheCertificateProvider(Single.appDataDirectory.concat("/cache/cache.jks"));

        GlobalCertificateProvider.get().registerProvider(cacheProvider, false);

        // set cache and add it to global provider for certificates read from cards
        GlobalCertificateProvider.get().setCacheProvider(cacheProvider);

        // Only this trusted provider is registered with the flag set to true.
        GlobalCertificateProvider.get().registerProvider(new JKSTrustedCertificateProvider(), true);
        logger.info("driverLibs size {}", drivers.size());
        for (String driverLib : drivers) {
            CardReaderManager.getInstance().loadDriver(driverLib);
        }
        logger.info("CardReaderManager.getInstance().startListeners() ");

        CardReaderManager.getInstance().startListeners();

        setupOnExitHandler();
    }

    private void startApiServer() {
        try {
            server = new ApiServer();
            server.start();
        } catch (IOException ex) {
            logger.error("", ex);
        }
    }

    private void setupOnExitHandler() {
        // The hook runs at JVM exit; server stays null if the ApiServer constructor threw
        // IOException, hence the check.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            if (server != null) {
                server.stop();
            }
            CardReaderManager.getInstance().stopListening();
        }));
    }
}
