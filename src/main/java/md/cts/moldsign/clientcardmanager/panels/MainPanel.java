/*
 * Shows one card's details, namely serial number, card version, private and public memory figures
 * and PIN and PUK lock state, above a tabbed set of certificate tables. The constructor builds the
 * layout, then reads the tab configuration from OidsXml and adds one TablePanelHolder per entry
 * except the general profile, loading each table's data before the tab is added. The detail fields
 * stay empty until refreshCardInfo is called; that method replaces the stored card, rereads token
 * information and fills or clears the fields. The panel registers as a table-change observer but
 * does nothing on those events.
 */
package md.cts.moldsign.clientcardmanager.panels;

import java.awt.Color;
import java.net.URL;
import java.util.ArrayList;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.SwingConstants;

import md.cts.cryptography.certificates.CertificateOidInfo;
import md.cts.cryptography.certificates.OidsXml;
import md.cts.moldsign.clientcardmanager.interfaces.CardDependable;
import md.cts.moldsign.clientcardmanager.observers.ChangeCertificateTableObserver;
import md.cts.moldsign.clientcardmanager.ui.main.MainScreen;
import md.cts.pkcs11.cards.Card;
import md.cts.pkcs11.cards.exceptions.InvalidCardException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MainPanel extends JPanel implements CardDependable, ChangeCertificateTableObserver {

    private final static Logger logger = LoggerFactory.getLogger(MainPanel.class);
    /**
     * Foreground colors for the PIN and PUK status text: green for unlocked, red for locked.
     */
    private static final Color COLOR_OK_GREEN = new Color(30, 190, 30);
    private static final Color COLOR_FAIL_RED = new Color(190, 30, 30);
    private final MainScreen mainscreen;

    /**
     * Replaced by refreshCardInfo; the certificate tabs were each given the card passed to the
     * constructor.
     */
    private Card card;

    /**
     * Creates the card information panel with one certificate tab per configured OID
     *
     * @param c Card to display
     * @param mscreen Main screen that hosts this panel
     */
    public MainPanel(Card c, MainScreen mscreen) {
        card = c;
        this.mainscreen = mscreen;
        // Must run before the loop below, because it creates certificateTabs, to which the tabs
        // are added.
        initComponents();
        OidsXml oidsXml = OidsXml.get();
        ArrayList<CertificateOidInfo> oidInfos = oidsXml.readOidsForTabs();
        for (CertificateOidInfo cOid : oidInfos) {
            // The general profile entry gets no tab; the match is on the exact translation key
            // string.
            if (cOid.getTabName().equals("mainframe.general_profile")) {
                continue;
            }
            // Each holder gets the card, the entry's certificate OID and this panel.
            TablePanelHolder tph = new TablePanelHolder(card, cOid.getCertOid(), this);
            // Data is loaded before the tab is added, so each tab appears already filled.
            tph.refreshTableData();
            ResourceBundle rbundle = ResourceBundle.getBundle("translations");
            // The tab title is the translation of the entry's tab name key; a key absent from the
            // bundle throws MissingResourceException and stops adding further tabs.
            certificateTabs.add(rbundle.getString(cOid.getTabName()), tph);
        }
    }

    /**
     * Gives callers access to the screen that hosts this panel.
     */
    public MainScreen getMainScreen() {
        return mainscreen;
    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        // Value fields are kept in fields because refreshCardInfo writes them later; labels and
        // layout panels stay local since nothing touches them after layout.
        jtfTotalPrivateMemory = new JTextField();
        JLabel lblFreePublicMemory = new JLabel();
        jtfFreePublicMemory = new JTextField();
        JLabel jlblSerialNumber = new JLabel();
        jtfFreePrivateMemory = new JTextField();
        JSeparator jSeparator1 = new JSeparator();
        JLabel lblTotalPublicMemory = new JLabel();
        JLabel lblFreePrivateMemory = new JLabel();
        jtxtCardVersion = new JTextField();
        jtfTotalPublicMemory = new JTextField();
        JLabel jlblCardVersion = new JLabel();
        JLabel lblTotalPrivateMemory = new JLabel();
        jtxtSerialNumber = new JTextField();
        jtfPinStatus = new JTextField();
        JLabel lblPinStatus = new JLabel();
        JLabel lblPukStatus = new JLabel();
        jtfPukStatus = new JTextField();

        // Every value field is made read-only, so the panel only displays card data and never
        // takes input.
        jtfTotalPrivateMemory.setEditable(false);

        // All label texts come from the "translations" bundle; each lookup throws
        // MissingResourceException if its key is absent.
        ResourceBundle bundle = ResourceBundle.getBundle("translations");
        lblFreePublicMemory.setText(bundle.getString("cardinfopanel.label.freePublicMemory"));

        jtfFreePublicMemory.setEditable(false);

        // setLabelFor ties each caption to its value field for accessibility and mnemonics.
        jlblSerialNumber.setLabelFor(jtxtSerialNumber);
        jlblSerialNumber.setText(bundle.getString("cardinfopanel.serial_number"));

        jtfFreePrivateMemory.setEditable(false);

        lblTotalPublicMemory.setText(bundle.getString("cardinfopanel.label.totalPublicMemoru"));

        lblFreePrivateMemory.setText(bundle.getString("cardinfopanel.label.freePrivateMemory"));

        jtxtCardVersion.setEditable(false);

        jtfTotalPublicMemory.setEditable(false);

        jlblCardVersion.setLabelFor(jtxtCardVersion);
        jlblCardVersion.setText(bundle.getString("cardinfopanel.card_version"));

        lblTotalPrivateMemory.setText(bundle.getString("cardinfopanel.label.totalPrivateMemory"));

        jtxtSerialNumber.setEditable(false);

        jtfPinStatus.setEditable(false);

        lblPinStatus.setText(bundle.getString("cardinfopanel.label.PIN_status"));

        lblPukStatus.setText(bundle.getString("cardinfopanel.label.PUK_status"));

        jtfPukStatus.setEditable(false);

        // Wraps the tabbed pane so the tabs take the space below the details grid.
        JPanel certificatePanelHolder = new JPanel();
        certificateTabs = new JTabbedPane();

        // The tabs fill the holder in both directions with a container gap after them.
        GroupLayout certificatePanelHolderLayout = new GroupLayout(certificatePanelHolder);
        certificatePanelHolder.setLayout(certificatePanelHolderLayout);
        certificatePanelHolderLayout.setHorizontalGroup(
                certificatePanelHolderLayout.createSequentialGroup()
                        .addComponent(certificateTabs)
                        .addContainerGap());
        certificatePanelHolderLayout.setVerticalGroup(
                certificatePanelHolderLayout.createSequentialGroup()
                        .addComponent(certificateTabs)
                        .addContainerGap());

        // Inner panel holding the details grid, the separator and the certificate holder.
        JPanel jPanel1 = new JPanel();

        GroupLayout jPanel1Layout = new GroupLayout(jPanel1);
        jPanel1.setLayout(jPanel1Layout);
        // Horizontally: a column of captions (the total-private caption sets a preferred width of
        // 130 that may grow), an 18-pixel gap, then the value column; the memory rows put total
        // and free side by side, with free captions and free fields after unrelated gaps and a
        // 10-pixel margin at the end.
        jPanel1Layout.setHorizontalGroup(
                jPanel1Layout.createSequentialGroup()
                        .addContainerGap()
                        .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                .addGroup(jPanel1Layout.createSequentialGroup()
                                        .addComponent(jSeparator1)
                                        .addContainerGap())
                                .addComponent(certificatePanelHolder)
                                .addGroup(jPanel1Layout.createSequentialGroup()
                                        .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.TRAILING, false)
                                                .addComponent(lblPukStatus, GroupLayout.Alignment.LEADING)
                                                .addComponent(lblPinStatus)
                                        .addComponent(lblTotalPublicMemory, GroupLayout.Alignment.LEADING)
                                        .addComponent(lblTotalPrivateMemory, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, 130, Short.MAX_VALUE)
                                        .addComponent(jlblCardVersion, GroupLayout.Alignment.LEADING)
                                        .addComponent(jlblSerialNumber, GroupLayout.Alignment.LEADING))
                                        .addGap(18, 18, 18)
                                        .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                                                .addComponent(jtxtCardVersion)
                                                .addComponent(jtxtSerialNumber, GroupLayout.Alignment.LEADING)
                                        .addGroup(jPanel1Layout.createSequentialGroup()
                                                .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                                                .addGroup(jPanel1Layout.createSequentialGroup()
                                                    .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING, false)
                                                            .addComponent(jtfPinStatus)
                                                            .addComponent(jtfPukStatus)))
                                                .addComponent(jtfTotalPrivateMemory, GroupLayout.Alignment.LEADING)
                                                .addComponent(jtfTotalPublicMemory, GroupLayout.Alignment.LEADING))
                                            .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                                            .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING, false)
                                                    .addComponent(lblFreePrivateMemory)
                                                    .addComponent(lblFreePublicMemory))
                                            .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                                            .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                                            .addComponent(jtfFreePrivateMemory, GroupLayout.DEFAULT_SIZE, 100, Short.MAX_VALUE)
                                                            .addComponent(jtfFreePublicMemory))))
                                        .addGap(10, 10, 10))));
        // Vertically the rows run serial number, card version, private memory, public memory, PIN
        // status and PUK status, each aligned on the text baseline, then the separator at its
        // preferred height and the certificate holder last.
        jPanel1Layout.setVerticalGroup(
                jPanel1Layout.createSequentialGroup()
                        .addContainerGap()
                        .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                .addComponent(jlblSerialNumber)
                                .addComponent(jtxtSerialNumber))
                        .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                        .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                        .addComponent(jlblCardVersion)
                                .addComponent(jtxtCardVersion))
                        .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                        .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                        .addComponent(lblTotalPrivateMemory)
                        .addComponent(jtfTotalPrivateMemory)
                        .addComponent(lblFreePrivateMemory)
                        .addComponent(jtfFreePrivateMemory))
                        .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                        .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                        .addComponent(jtfTotalPublicMemory)
                        .addComponent(lblTotalPublicMemory)
                        .addComponent(lblFreePublicMemory)
                        .addComponent(jtfFreePublicMemory))
                        .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                        .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                        .addComponent(lblPinStatus)
                        .addComponent(jtfPinStatus))
                        .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                        .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                        .addComponent(jtfPukStatus)
                        .addComponent(lblPukStatus))
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jSeparator1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(certificatePanelHolder));

        // A bordered image sits at the left edge of the panel, aligned to its top.
        JLabel labelImage = new JLabel();
        URL url = MainPanel.class.getResource("/Potpis 2 resized.jpg");
        // A missing image resource leaves the label without an icon instead of failing.
        if (url != null) {
            labelImage.setIcon(new ImageIcon(url));
        }
        labelImage.setVerticalAlignment(SwingConstants.TOP);
        labelImage.setBorder(BorderFactory.createLineBorder(new Color(164, 164, 164)));

        // Outer layout: image on the left, details panel on the right, both starting at the same
        // top edge.
        GroupLayout layout = new GroupLayout(this);
        setLayout(layout);
        layout.setHorizontalGroup(
                layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(labelImage)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jPanel1)
                .addContainerGap());
        layout.setVerticalGroup(
                layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup()
                .addComponent(labelImage)
                .addComponent(jPanel1))
                .addContainerGap());
    }// </editor-fold>//GEN-END:initComponents

    @Override
    public void refreshCardInfo(final Card c) {
        // A null card is ignored, so the fields keep whatever they showed before.
        if (c == null) {
            return;
        }
        this.card = c;
        // Serial number and version are set before token info is read, so they stay shown even
        // when reading fails.
        jtxtSerialNumber.setText(c.getSerialNumber());
        jtxtCardVersion.setText(c.getCardVersion());
        try {
            // Must come before the getters below, which report the memory figures and lock states
            // loaded by this call.
            card.readTokenInfo();

            jtfTotalPrivateMemory.setText(String.valueOf(card.getTotalPrivateMemory()));
            jtfFreePrivateMemory.setText(String.valueOf(card.getFreePrivateMemory()));
            jtfTotalPublicMemory.setText(String.valueOf(card.getTotalPublicMemory()));
            jtfFreePublicMemory.setText(String.valueOf(card.getFreePublicMemory()));

            // A locked PIN shows red "Locked"; otherwise green "OK". The PUK check below follows
            // the same rule.
            if (card.isPinLocked()) {
                jtfPinStatus.setForeground(COLOR_FAIL_RED);
                jtfPinStatus.setText("Locked");
            } else {
                jtfPinStatus.setForeground(COLOR_OK_GREEN);
                jtfPinStatus.setText("OK");
            }
            if (card.isPukLocked()) {
                jtfPukStatus.setForeground(COLOR_FAIL_RED);
                jtfPukStatus.setText("Locked");
            } else {
                jtfPukStatus.setForeground(COLOR_OK_GREEN);
                jtfPukStatus.setText("OK");
            }

        } catch (InvalidCardException ex) {
            // On an invalid card the token-derived fields are emptied so no figures from an
            // earlier card remain; serial number and version are kept, and the status fields keep
            // their last color.
            logger.error("", ex);
            for (JTextField field : new JTextField[]{jtfTotalPrivateMemory, jtfFreePrivateMemory, jtfTotalPublicMemory, jtfFreePublicMemory, jtfPinStatus, jtfPukStatus}) {
                field.setText("");
            }
        }
    }

    /**
     * No-op, since nothing on this panel depends on the certificate tables.
     */
    @Override
    public void onTableDataChange() {
        // Nothing to update on this panel
    }


    // Variables declaration//GEN-BEGIN:variables
    private JTabbedPane certificateTabs;
    private JTextField jtfFreePrivateMemory;
    private JTextField jtfFreePublicMemory;
    public JTextField jtfPinStatus;
    public JTextField jtfPukStatus;
    private JTextField jtfTotalPrivateMemory;
    private JTextField jtfTotalPublicMemory;
    private JTextField jtxtCardVersion;
    private JTextField jtxtSerialNumber;
    // End of variables declaration//GEN-END:variables
}
