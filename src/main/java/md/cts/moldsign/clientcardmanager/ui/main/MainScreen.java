/*
 * Shows a card in a frame with a banner image on top and a MainPanel filling the rest. The
 * constructor builds the banner and an empty holder panel, creates the MainPanel for the card,
 * then sizes and centers the frame. refresh() re-reads the card into the panel and sets the PIN
 * and PUK status fields to a green "OK" or a red "Locked".
 */
package md.cts.moldsign.clientcardmanager.ui.main;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Toolkit;
import java.net.URL;
import java.util.ResourceBundle;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.WindowConstants;

import md.cts.moldsign.clientcardmanager.panels.MainPanel;
import md.cts.pkcs11.cards.Card;

public final class MainScreen extends javax.swing.JFrame {
    
    private static final Color COLOR_OK_GREEN = new Color(30, 190, 30);
    private static final Color COLOR_FAIL_RED = new Color(190, 30, 30);
    private final MainPanel mpanel;
    private final Card card;
    
    /**
     * Creates new form MainScreen
     * @param card
     */
    public MainScreen(Card card) {
        this.card = card;
        // Closing only hides the frame, so the instance and its card remain available for a later
        // refresh.
        this.setDefaultCloseOperation(WindowConstants.HIDE_ON_CLOSE);
        // This must come before the holder setup below, because initComponents is what creates
        // layerdHolder.
        initComponents();

        mpanel = new MainPanel(card, this);
        mpanel.refreshCardInfo(card);
        mpanel.setVisible(true);

        layerdHolder.setLayout(new BorderLayout());
        layerdHolder.add(mpanel, BorderLayout.CENTER);
        layerdHolder.revalidate();
        layerdHolder.repaint();
        // pack comes before centering, so setLocationRelativeTo uses the final size.
        pack();
        setLocationRelativeTo(null);
    }
    
    /**
     * This method is called from within the constructor to initialize the form.
     */
    @SuppressWarnings("unchecked")
    private void initComponents() {
        var bundle = ResourceBundle.getBundle("translations");
        this.setTitle(bundle.getString("mainframe.card_info"));
        this.setIconImage(Toolkit.getDefaultToolkit().getImage(MainScreen.class.getResource("/applogo.png")));
        
        JLabel jLabel1 = new javax.swing.JLabel();
        jLabel1.setOpaque(true);
        // setOpaque(true) is needed for the dark background color to be painted. If the banner
        // image is missing, the label simply gets no icon.
        jLabel1.setBackground(new Color(15, 24, 56));
        
        URL url = MainScreen.class.getResource("/MoldSign 2.jpg");
        if (url != null) {
            jLabel1.setIcon(new ImageIcon(url));
        }

        layerdHolder = new javax.swing.JPanel();
        Container pane = getContentPane();
        pane.add(jLabel1, BorderLayout.PAGE_START);
        pane.add(layerdHolder, BorderLayout.CENTER);
    }
    
    public void refresh() {
        layerdHolder.revalidate();
        mpanel.refreshCardInfo(card);
        // These are set after refreshCardInfo. Each lock flag maps to red "Locked" or green "OK",
        // and the same check is repeated for the PUK below.
        if (card.isPinLocked()) {
            mpanel.jtfPinStatus.setForeground(COLOR_FAIL_RED);
            mpanel.jtfPinStatus.setText("Locked");
        } else {
            mpanel.jtfPinStatus.setForeground(COLOR_OK_GREEN);
            mpanel.jtfPinStatus.setText("OK");
        }
        
        if (card.isPukLocked()) {
            mpanel.jtfPukStatus.setForeground(COLOR_FAIL_RED);
            mpanel.jtfPukStatus.setText("Locked");
        } else {
            mpanel.jtfPukStatus.setForeground(COLOR_OK_GREEN);
            mpanel.jtfPukStatus.setText("OK");
        }
        mpanel.setVisible(true);
        layerdHolder.repaint();
    }
    
    private javax.swing.JPanel layerdHolder;
}
