/*
 * Reads and writes named groups of settings, stored as "<category>.properties" files in the config
 * folder under the app data directory, with defaults bundled on the classpath as a fallback. init
 * must run first to set that folder; otherwise reads see only the bundled defaults, and writes
 * either fail with IOException or are skipped. Each loaded Properties is cached per category in a
 * static map, so getters return one shared object, and setters change it in place before writing
 * it to disk. The typed helpers work on the "PKCS11" category: PDF signature, PDF preview, MSCSP
 * use, driver libraries and HTTP proxy.
 */
package md.cts.moldsign.clientcardmanager.properties;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import md.gov.stisc.Single;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class PropertiesLoader {
    private static final Logger logger = LoggerFactory.getLogger(PropertiesLoader.class);

    /**
     * Keyed by category name; nothing in this class removes entries.
     */
    private static final Map<String, Properties> propertiesMap = new HashMap<>();

    /**
     * Stays null when the config folder is missing, unreadable or not a directory.
     */
    private static File propertiesFolder = null;

    public static void init() {
        // Built with a "/" separator, so appDataDirectory "/home/u/app" gives
        // "/home/u/app/config".
        File folder = new File(Single.appDataDirectory.concat("/config"));
        if (folder.exists() && folder.canRead() && folder.isDirectory()) {
            propertiesFolder = folder;
        }
        logger.info("propertiesFolder=" + propertiesFolder);
    }

    private static Properties reloadProps(String propsCategory) {
        Properties props = new Properties();
        InputStream propsStream = getPropertiesStream(propsCategory);
        // With neither a file nor a bundled default, an empty Properties is returned and then
        // cached, so later lookups give null.
        if (propsStream == null) {
            return props;
        }
        // The stream is closed after loading; if load fails partway, the keys read before the
        // error stay.
        try (propsStream) {
            props.load(propsStream);
        } catch (IOException ex) {
            logger.error("", ex);
        }
        return props;
    }


    public static Properties getProperties(String propsCategory) {
        if (getPropertiesMap().containsKey(propsCategory)) {
            return getPropertiesMap().get(propsCategory);
        }
        Properties props = reloadProps(propsCategory);
        getPropertiesMap().put(propsCategory, props);
        return props;
    }

    public static void setProperty(String propsCategory, String propsName, String propsValue) {
        // The file is reread into the cached object, so values on disk overwrite in-memory values
        // with the same key. The output stream is opened only after reading because
        // FileOutputStream truncates the file.
        Properties props = getProperties(propsCategory);
        OutputStream propsStream = null;
        try (InputStream propsInStream = getPropertiesStream(propsCategory)) {
            if (propsInStream != null) {
                props.load(propsInStream);
            }
            propsStream = getPropertiesOutputStream(propsCategory);
            props.setProperty(propsName, propsValue);
            props.store(propsStream, null);
        } catch (IOException ex) {
            logger.error("", ex);
        } finally {
            try {
                if (propsStream != null) {
                    propsStream.close();
                }
            } catch (IOException ex) {
                logger.error("", ex);
            }
        }
    }

    public static Map<String, Properties> getPropertiesMap() {
        return propertiesMap;
    }


    public static Boolean getSignature() {
        String name = "signature_pdf";
        // A missing key is written to disk as false through initProperties, and the result is
        // false either way.
        String signature = getProperties("PKCS11").getProperty(name);
        if (signature != null) {
            return "true".equals(signature);
        }
        return initProperties(name, false);
    }

    public static void setSignature(Boolean isTrue) {
        String name = "signature_pdf";
        initProperties(name, isTrue);
    }

    public static void setUsePdfPreview(Boolean isTrue) {
        String name = "use_pdf_preview";
        initProperties(name, isTrue);
    }

    /**
     * The cached value is changed first, and isTrue is returned only when the folder is known and
     * the write succeeds. Otherwise it returns false: setSignature(true) with no config folder
     * leaves the cached value "true" but returns false.
     */
    private static Boolean initProperties(String name, Boolean isTrue) {
        try {
            Properties loader = getProperties("PKCS11");
            loader.setProperty(name, isTrue.toString());
            if (propertiesFolder != null) {
                FileOutputStream out = new FileOutputStream(propertiesFolder + "/PKCS11.properties");
                // The header comment is loader.toString(), so the file's first comment line lists
                // the map contents.
                loader.store(out, loader.toString());
                out.close();
                return isTrue;
            }
        } catch (Exception e) {
            logger.error("setUseMscspTrue exception", e);
        } catch (Throwable ex) {
            logger.error("", ex);
        }
        return false;
    }

    public static Set<String> readDrivers() {
        String drivers = getProperties("PKCS11").getProperty("driver_lib");
        Set<String> driversArr = new HashSet<>();
		// Entries are separated by "|", which is escaped because split takes a regex; "a.so|b.so"
		// gives {a.so, b.so}, with duplicates dropped and order lost.
		if (drivers != null && !drivers.isEmpty())
			Collections.addAll(driversArr, drivers.split("\\|"));
        return driversArr;
    }

    public static Boolean useMscsp() {
        String shouldUseMscsp = getProperties("PKCS11").getProperty("use_mscsp");
        // Only the exact string "true" enables it; a missing key, "TRUE" or anything else gives
        // false.
        if (!"true".equals(shouldUseMscsp)) {
            return false;
        }
        return true;
    }

    public static void setUseMscspTrue() {
        try {
            Properties loader = getProperties("PKCS11");
            loader.setProperty("use_mscsp", "true");
            if (propertiesFolder != null) {
                FileOutputStream out = new FileOutputStream(propertiesFolder + "/PKCS11.properties");
                loader.store(out, loader.toString());
                out.close();
            }
        } catch (Exception e) {
            logger.error("setUseMscspTrue exception", e);
        } catch (Throwable ex) {
            logger.error("", ex);
        }
    }

    public static void setUseMscspFalse() {
        try {
            Properties loader = getProperties("PKCS11");
            loader.setProperty("use_mscsp", "false");
            if (propertiesFolder != null) {
                FileOutputStream out = new FileOutputStream(propertiesFolder + "/PKCS11.properties");
                loader.store(out, loader.toString());
                out.close();
            }
        } catch (Exception e) {
            logger.error("setUseMscspTrue exception", e);
        } catch (Throwable ex) {
            logger.error("", ex);
        }
    }


    public static void setHttpProxy() {
        // The "" defaults keep the values non-null, since System.setProperty rejects null values.
        // Only when http_proxy_use is exactly "true" are the JVM-wide HTTP proxy settings changed.
        String useProxy = getProperties("PKCS11").getProperty("http_proxy_use", "");
        String proxyHost = getProperties("PKCS11").getProperty("http_proxy_url", "");
        String proxyPort = getProperties("PKCS11").getProperty("http_proxy_port", "");

        if (!"true".equals(useProxy)) {
            return;
        }
        System.setProperty("http.proxyHost", proxyHost);
        System.setProperty("http.proxyPort", proxyPort);
    }




    public static InputStream getPropertiesStream(String propsCategory) {
        InputStream stream = null;
        if (propertiesFolder != null) {
            // The user file must exist, be readable and be a regular file. Otherwise, or if
            // opening fails, the bundled default is read through the system class loader, and the
            // result is null when neither exists.
            File propsFile = new File(propertiesFolder, propsCategory + ".properties");
            if (propsFile.exists() && propsFile.canRead() && propsFile.isFile()) {
                try {
                    stream = new FileInputStream(propsFile);
                } catch (FileNotFoundException ex) {
                    logger.error("", ex);
                }
            }
        }
        if (stream == null) {
            stream = ClassLoader.getSystemResourceAsStream("md/cts/moldsign/default_properties/" + propsCategory + ".properties");
        }
        return stream;
    }


    /**
     * Only overwrites an existing file in the config folder and never creates one. It throws an
     * IOException with no message when the folder is unset or the file is absent.
     */
    public static OutputStream getPropertiesOutputStream(String propsCategory) throws IOException {
        OutputStream stream = null;
        if (propertiesFolder != null) {
            File propsFile = new File(propertiesFolder, propsCategory + ".properties");
            if (propsFile.exists() && propsFile.canRead() && propsFile.isFile()) {
                try {
                    stream = new FileOutputStream(propsFile);
                } catch (FileNotFoundException ex) {
                    logger.error("", ex);
                }
            }
        }
        if (stream == null) {
            throw new IOException();
        }
        return stream;
    }


}
