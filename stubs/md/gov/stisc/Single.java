/*
 * Stand-in for the maker's application environment (md.gov.stisc.Single): the application's data folder in
 * the user's home with its config/, cache/ and temp/ folders, and the operating system flags.
 */
package md.gov.stisc;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

public final class Single {

    public static boolean noServerDialog = false;
    public static boolean isWindows;
    public static boolean isLinux;
    public static String appDataDirectory;
    public static String appTempDir;

    private Single() {
    }

    public static void init() {
        String os = System.getProperty("os.name", "").toLowerCase();
        isWindows = os.startsWith("windows");
        isLinux = os.startsWith("linux");
        appDataDirectory = System.getProperty("user.home") + File.separator + ".moldsign";
        appTempDir = appDataDirectory + File.separator + "temp";
        File config = new File(appDataDirectory, "config");
        config.mkdirs();
        new File(appDataDirectory, "cache").mkdirs();
        new File(appTempDir).mkdirs();
        for (String category : new String[]{"PKCS11", "Locale"}) {
            File settings = new File(config, category + ".properties");
            if (settings.exists()) {
                continue;
            }
            try (InputStream defaults = ClassLoader.getSystemResourceAsStream("md/cts/moldsign/default_properties/" + category + ".properties")) {
                if (defaults != null) {
                    Files.copy(defaults, settings.toPath());
                }
            } catch (IOException ex) {
                throw new IllegalStateException("Cannot create " + settings, ex);
            }
        }
    }
}
