/*
 * Gives one card reader a system tray icon from which the user opens a MainScreen for the reader's
 * card. The card is taken from the reader once, in the constructor, and every screen this object
 * creates is built on it. addTray builds the icon, its popup menu and a hidden helper dialog only
 * when the system tray is supported, and closeTray later removes what was built. The MainScreen is
 * created on first open and reused until closeTray disposes it and clears the reference.
 */
package md.cts.moldsign.clientcardmanager.models;

import java.awt.AWTException;
import java.awt.Dialog;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.Window;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowFocusListener;

import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

import md.cts.moldsign.clientcardmanager.ui.main.MainScreen;
import md.cts.pkcs11.cards.Card;
import md.cts.pkcs11.cards.CardReader;
import md.cts.pkcs11.cards.certificates.CardObjectManipulation;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class CardManipulation {

    private final static Logger logger = LoggerFactory.getLogger(CardManipulation.class);
    /**
     * Fetched from the reader once in the constructor; later calls never ask the reader again.
     */
    private final Card card;
    private final CardReader cardReader;    
    private TrayIcon trayIcon;
    /**
     * Null until the first open and again after closeTray; both open listeners test it so only one
     * screen exists at a time.
     */
    private MainScreen ms = null;
    /**
     * Nearly invisible 1x1 window used as the invoker of the popup menu, because the tray icon
     * itself is not a Swing component the menu can be shown from.
     */
    private JDialog hiddenDialog;

    public CardManipulation(CardReader cr) {
        this.cardReader = cr;
        this.card = cardReader.getCard();
    }
    
    private void initTrayIcon(){
        final JPopupMenu popup = new JPopupMenu();
        JMenuItem openCard = new JMenuItem("Open Card");
        popup.add(openCard);

        hiddenDialog = new JDialog();
        hiddenDialog.setSize(1, 1);
        hiddenDialog.setUndecorated(true);
        GraphicsEnvironment genv = GraphicsEnvironment.getLocalGraphicsEnvironment();
        // Opacity is set only when translucency is supported, since setOpacity fails otherwise;
        // without it the dialog stays opaque but only one pixel in size.
        if (genv.getDefaultScreenDevice().isWindowTranslucencySupported(GraphicsDevice.WindowTranslucency.TRANSLUCENT)) {
            hiddenDialog.setOpacity(0.01f);
        }
        hiddenDialog.addWindowFocusListener(new WindowFocusListener() {
            @Override
            public void windowGainedFocus(WindowEvent e) {
            }

            // Hiding the dialog when it loses focus makes a click elsewhere dismiss the menu along
            // with its invoker.
            @Override
            public void windowLostFocus(WindowEvent e) {
                hiddenDialog.setVisible(false);
            }
        });
        this.trayIcon = new TrayIcon(
                new ImageIcon(CardManipulation.class.getResource("/tray_active16px_XP.png"), "Mold Sign").getImage());
        this.trayIcon.setImageAutoSize(true);
        this.trayIcon.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                // Whether a press or a release is the popup trigger depends on the platform, so
                // mousePressed and mouseReleased carry the same logic.
                if (e.isPopupTrigger()) {
                    boolean check = false;
                    Window[] windows = Window.getWindows();
                    if (windows != null) {
                        for (Window w : windows) {
                            // A showing modal dialog is brought back instead of opening the menu,
                            // so the user is sent to the pending dialog; check records that one
                            // was found.
                            if (w.isShowing() && (w instanceof Dialog) && ((Dialog) w).isModal()) {
                                w.setVisible(true);
                                check = true;
                            }
                        }
                    }
                    if (!check) {
                        hiddenDialog.setLocation(e.getX(), e.getY());
                        popup.setLocation(e.getX(), e.getY());
                        // The invoker is set and the dialog shown before the popup is made
                        // visible, so the menu has a showing component to attach to.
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
                    Window[] windows = Window.getWindows();
                    if (windows != null) {
                        for (Window w : windows) {
                            if (w.isShowing() && (w instanceof Dialog) && ((Dialog) w).isModal()) {
                                w.setVisible(true);
                                check = true;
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
        this.trayIcon.setToolTip(this.cardReader.getName());
        // The tray icon's action shows the screen as it stands, without calling refresh.
        this.trayIcon.addActionListener(e -> {
            if(ms == null){
                ms = new MainScreen(card);
            }            
            ms.setVisible(true);
        });
        
        openCard.addActionListener(e -> {
            if(ms == null){
                ms = new MainScreen(card);
            }
            else{
                System.out.println("refreshing");
            }
            // refresh runs both for a newly built screen and for one reused from an earlier open.
            ms.refresh();
            ms.setVisible(true);
        });
    }
    
    /**
     * Closes the tray and the window for the card
     */
    public void closeTray(){
        // The card is closed first, even if addTray never ran and no screen exists.
        CardObjectManipulation.closeCard(card);
        if(ms != null){
            ms.dispose();
            ms = null;
        }
        // trayIcon and hiddenDialog are created together in initTrayIcon, so both are null when
        // the tray was unsupported or addTray was never called.
        if (this.trayIcon != null) {
            SystemTray.getSystemTray().remove(this.trayIcon);
            hiddenDialog.dispose();
        }
    }

    /**
     * Add tray icon to the system tray for the current card
     */
    public void addTray() {
        // With no tray support nothing is built and only a log line is written.
        if (SystemTray.isSupported()) {
            try {
                initTrayIcon();
                SystemTray.getSystemTray().add(this.trayIcon);
            } catch (AWTException aWTException) {
                // If add fails, trayIcon is already built, so closeTray will still try to remove
                // it and dispose the dialog.
                logger.error("", aWTException);
            }
        } else {
            logger.info("Tray is not supported. Working in transparent mode");
        }
    }
    

    
}
