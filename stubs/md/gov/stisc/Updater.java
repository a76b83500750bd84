/*
 * Stand-in for the maker's update check (md.gov.stisc.Updater), which asks the maker's update server for a
 * newer version. That server is not to be had: this stand-in only logs.
 */
package md.gov.stisc;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class Updater {

    private static final Logger logger = LoggerFactory.getLogger(Updater.class);

    private Updater() {
    }

    public static void startCheckVersion() {
        logger.info("Update check skipped: no update server here");
    }
}
