/*
 * Puts an icon in the system tray whose popup menu opens About, Diagnostics and Options windows or
 * exits the program. startDefaultTray builds the icon, the Swing menu from preparePopupMenu and a
 * tiny, nearly invisible undecorated dialog that serves as the menu's invoker. On a popup trigger,
 * whether on press or release, any showing modal dialog is brought to the front instead of the
 * menu opening. If the tray is unsupported or adding the icon fails, nothing appears and only a
 * log entry is written.
 */
package md.cts.moldsign.clientcardmanager.ui.main;

import java.awt.AWTException;
import java.awt.Dialog;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowFocusListener;
import java.util.ResourceBundle;

import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

import md.cts.moldsign.clientcardmanager.ui.configuration.popups.ConfigurationDialogMain;
import md.cts.moldsign.clientcardmanager.ui.popups.AboutPageDialog;
import md.cts.moldsign.clientcardmanager.ui.popups.DiagnosticDialog;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class DefaultTray {

    private static final Logger logger = LoggerFactory.getLogger(DefaultTray.class);
    private static final ResourceBundle resource = ResourceBundle.getBundle("translations");
    
    static public void startDefaultTray() {
        
        // Without tray support the method logs a warning and returns, so the application gets no
        // icon and no menu.
        if (!SystemTray.isSupported()) {
            logger.warn("!SystemTray.isSupported()");
            return;
        }
        
        final var defaultTray = new TrayIcon(new ImageIcon(DefaultTray.class.getResource("/tray_inactive16px_XP.png"), "Mold Sign").getImage());
        // This scales the image to whatever icon size the platform's tray uses.
        defaultTray.setImageAutoSize(true);
        final var popup = preparePopupMenu(defaultTray);
        // Tiny, nearly transparent dialog used as the popup's invoker;
        // it hides itself again once it loses focus.
        JDialog hiddenDialog = new JDialog();
        hiddenDialog.setSize(1, 1);
        hiddenDialog.setUndecorated(true);
        final var genv = GraphicsEnvironment.getLocalGraphicsEnvironment();
        // Opacity is lowered only where per-window translucency is supported. Elsewhere the dialog
        // stays a fully opaque 1x1 window.
        if (genv.getDefaultScreenDevice().isWindowTranslucencySupported(GraphicsDevice.WindowTranslucency.TRANSLUCENT)) {
            hiddenDialog.setOpacity(0.01f);
        }
        hiddenDialog.addWindowFocusListener(new WindowFocusListener() {
            public void windowGainedFocus(WindowEvent e) { }
            // Hiding on focus loss makes the helper dialog disappear once the user clicks
            // elsewhere.
            public void windowLostFocus(WindowEvent e) {
                hiddenDialog.setVisible(false);
            }
        });
        // Press and release carry identical logic because isPopupTrigger is true on press on some
        // platforms and on release on others.
        defaultTray.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                if (e.isPopupTrigger()) {
                    // This becomes true if any modal dialog is showing. Calling setVisible(true)
                    // on an already visible window brings it to the front, so the user is returned
                    // to that dialog instead of getting the menu.
                    boolean check = false;
                    final var windows = Window.getWindows();
                    if (windows != null) {
                        for(var w : windows) {
                            if (w.isShowing()) {
                                if (w instanceof Dialog) {
                                    if (((Dialog)w).isModal()) {
                                        w.setVisible(true);
                                        check = true;
                                    }
                                }
                            }
                        }
                    }
                    if (!check) {
                        // TrayIcon mouse coordinates are relative to the screen, so the helper
                        // dialog and the menu are both placed at the click point. The dialog is
                        // shown before the menu so that the invoker is visible.
                        hiddenDialog.setLocation(e.getX(), e.getY());
                        popup.setLocation(e.getX(), e.getY());
                        popup.setInvoker(hiddenDialog);
                        hiddenDialog.setVisible(true);
                        popup.setVisible(true);
                    }
                }
            }
            @Override
            public void mouseReleased(MouseEvent e) {
                if (e.isPopupTrigger()) {
                    boolean check = false;
                    final var windows = Window.getWindows();
                    if (windows != null) {
                        for(var w : windows) {
                            if (w.isShowing()) {
                                if (w instanceof Dialog) {
                                    if (((Dialog)w).isModal()) {
                                        w.setVisible(true);
                                        check = true;
                                    }
                                }
                            }
                        }
                    }
                    if (!check) {
                        hiddenDialog.setLocation(e.getX(), e.getY());
                        popup.setLocation(e.getX(), e.getY());
                        popup.setInvoker(hiddenDialog);
                        hiddenDialog.setVisible(true);
                        popup.setVisible(true);
                    }
                }
            }
        });
        try {
            // add throws AWTException when the tray is unavailable. The exception is logged with
            // an empty message and no icon appears.
            SystemTray.getSystemTray().add(defaultTray);
        } catch (AWTException ex) {
            logger.error("", ex);
        }
    }
    
    /**
     * Each menu action creates a new non-modal window with no owner and centers it on the screen,
     * so repeated clicks open more windows. fillInformation and initTabs run before setVisible.
     * The Exit label is fixed text, unlike the translated labels.
     */
    static private JPopupMenu preparePopupMenu(TrayIcon defaultTray) {
        var popup = new JPopupMenu();
        var aboutItem = new JMenuItem(resource.getString("splashscreen.menu_item.help.about"));
        var diagnostics = new JMenuItem(resource.getString("menu.menu_item.diagnostic"));
        var options = new JMenuItem(resource.getString("splashscreen.menuitem.options"));
        var exitItem = new JMenuItem("Exit");
        popup.add(aboutItem);
        popup.add(diagnostics);
        popup.add(options);
        popup.addSeparator();
        popup.add(exitItem);
        
        aboutItem.addActionListener((ActionEvent e) -> {
            final var aboutPanel = new AboutPageDialog(null, false);
            aboutPanel.setLocationRelativeTo(null);
            aboutPanel.setVisible(true);
        });
        
        diagnostics.addActionListener((ActionEvent e) -> {
            var dd = new DiagnosticDialog(null, false);
            dd.fillInformation();
            dd.setLocationRelativeTo(null);
            dd.setVisible(true);
        });
        
        options.addActionListener((ActionEvent e) -> {
            var cdm = new ConfigurationDialogMain(null, false);
            cdm.initTabs();
            cdm.setLocationRelativeTo(null);
            cdm.setVisible(true);
        });
        exitItem.addActionListener((ActionEvent e) -> {
            // The icon is removed from the tray before System.exit ends the JVM.
            SystemTray.getSystemTray().remove(defaultTray);
			System.exit(0);
        });
        return popup;
    }

}
