/*
 * Shows the card's certificates in a sortable table, with buttons to open the selected certificate
 * in the desktop's viewer, to change the PIN, or to set a new PIN through the PUK dialog. The
 * constructor loads the certificates that have a private key and a certificate object, then builds
 * the Swing layout. Later refreshes come through the observer callback: they reread the card and
 * filter by the OID collection given to the constructor. The model is created before
 * initComponents because that method binds it to the table, and the column setup after it needs
 * the table to exist.
 */
package md.cts.moldsign.clientcardmanager.panels;

import iaik.asn1.ObjectID;

import java.awt.Color;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Random;
import java.util.ResourceBundle;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.LayoutStyle;

import md.cts.moldsign.clientcardmanager.models.CertificateTableModel;
import md.cts.moldsign.clientcardmanager.models.ImageRenderer;
import md.cts.moldsign.clientcardmanager.observers.ChangeCertificateTableObserver;
import md.cts.moldsign.clientcardmanager.ui.popups.ChangePinDialog;
import md.cts.moldsign.clientcardmanager.ui.popups.ChangePinViaPukDialog;
import md.cts.pkcs11.cards.Card;
import md.cts.pkcs11.cards.certificates.CardObjectManipulation;
import md.cts.pkcs11.cards.certificates.CertificateFull;
import md.cts.pkcs11.cards.exceptions.OperationFailedException;
import md.gov.stisc.Single;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TablePanelHolder extends JPanel implements ChangeCertificateTableObserver {

    private final static Logger logger = LoggerFactory.getLogger(TablePanelHolder.class);
    private final ResourceBundle rbundle = ResourceBundle.getBundle("translations");
    private final MainPanel mpanel;
    private final Card card;
    /**
     * A null collection means no OID filter on refresh, so every entry with a non-null certificate
     * is kept.
     */
    private Collection<String> certOids = null;
    /**
     * Shared by the table and the refresh path; setCerts replaces the rows inside this same model,
     * so the table never needs a new model.
     */
    private CertificateTableModel certModel = null;
    private JTable tblCertificateTable;

    public TablePanelHolder(Card card, Collection<String> certOids, MainPanel pnl) {
        this.card = card;
        Collection<CertificateFull> listCerts = getCertificatesWithPresentPrivateKeys();
        certModel = new CertificateTableModel(listCerts);
        initComponents();
        // Column 0 holds the icon drawn by ImageRenderer, capped at 40 pixels wide; this must
        // follow initComponents, because tblCertificateTable is still null before it.
        tblCertificateTable.getColumnModel().getColumn(0).setCellRenderer(new ImageRenderer());
        tblCertificateTable.getColumnModel().getColumn(0).setMaxWidth(40);
        mpanel = pnl;
        this.certOids = certOids;
        // A double-click opens the same view as the button; the table has already selected the
        // clicked row by the time the second click is counted.
        tblCertificateTable.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                if (e.getClickCount() == 2) {
                    displayCertificateData();
                }
            }
        });
    }

    /**
     * Keeps only entries for which the card reports a private key and whose certificate is
     * non-null. For example, three objects, one without a key and one with a null certificate,
     * give one row; a card with no objects gives an empty list.
     */
    private Collection<CertificateFull> getCertificatesWithPresentPrivateKeys() {
        Collection<CertificateFull> allCertificates
                = CardObjectManipulation.getInstance(card).getPKCS11Certificates();
        Collection<CertificateFull> tmpCertificates = new ArrayList<>();
        for (CertificateFull certificateFull : allCertificates) {
            if (certificateFull.isPriveteKeyPresent()) {
                if (certificateFull.getCert() != null) {
                    tmpCertificates.add(certificateFull);
                }
            }
        }
        return tmpCertificates;
    }

    public void displayCertificateData() {
        // getSelectedRow is a view index and the auto row sorter may reorder rows, so it is mapped
        // back to the model; after sorting, view row 0 may be model row 2.
        int selectedRow = tblCertificateTable.getSelectedRow();
        if (selectedRow != -1) {
            CertificateFull cf = certModel.getCertificateAt(tblCertificateTable.convertRowIndexToModel(selectedRow));
            // Pick a temp file name that does not exist yet
            Random r = new Random();
            File tempDerFile;
            // Tries random integer names such as "_-1234.der" (nextInt can be negative) in the app
            // temp directory until one does not exist yet.
            do {
                String randomS = Integer.toString(r.nextInt());
                tempDerFile = new File(Single.appTempDir + File.separator + "_" + randomS + ".der");
            } while (tempDerFile.exists());
            // The certificate is written out before Desktop.open hands the file to the program the
            // system associates with it; a failure to open is only logged.
            cf.save(tempDerFile.getPath());
            try {
                Desktop.getDesktop().open(tempDerFile);
            } catch (IOException ex) {
                logger.error("", ex);
            }
        } else {
            // With no selection, an empty table gets the "no certificates" text and a filled one
            // gets "select certificate"; each dialog uses the same text for message and title.
            if (tblCertificateTable.getRowCount() == 0) {
                JOptionPane.showMessageDialog(this, rbundle.getString("generalprofile.error_msg.no_certificates"),
                        rbundle.getString("generalprofile.error_msg.no_certificates"),
                        JOptionPane.ERROR_MESSAGE);
            } else {
                JOptionPane.showMessageDialog(this,
                        rbundle.getString("generalprofile.error_msg.select_certificate"),
                        rbundle.getString("generalprofile.error_msg.select_certificate"),
                        JOptionPane.ERROR_MESSAGE);
            }
        }
    }

    /**
     * The card is reread first so that cleanCertificateList sees current objects; on
     * OperationFailedException the model keeps its old rows.
     */
    public void refreshTableData() {
        try {
            CardObjectManipulation.getInstance(card).refreshCertificates();
            List<CertificateFull> list = cleanCertificateList(certOids);
            certModel.setCerts(list);
        } catch (OperationFailedException ex) {
            logger.error("", ex);
        }
    }

    /**
     * With null oids, each entry with a non-null certificate is kept. Otherwise an entry is added
     * if any OID matches, and the break adds it only once: with oids {A, B}, a certificate
     * matching both still appears once.
     */
    private List<CertificateFull> cleanCertificateList(Collection<String> oids) {
        List<CertificateFull> cleanList = new ArrayList<>();
        Collection<CertificateFull> cert = CardObjectManipulation.getInstance(card).getPKCS11Certificates();
        for (CertificateFull certificateFull : cert) {
            if (oids == null) {
                if (certificateFull.getCert() != null) {
                    cleanList.add(certificateFull);
                }
            } else {
                for (String oid : oids) {
                    if (certificateFull.checkCertOidMatch(new ObjectID(oid))) {
                        cleanList.add(certificateFull);
                        break;
                    }
                }
            }
        }
        return cleanList;
    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    @SuppressWarnings("unchecked")
    private void initComponents() {

        JButton btnDisplayCertificate = new JButton();
        JButton jbtnChangePin = new JButton();
        JButton jbtnNewPin = new JButton();

        ResourceBundle bundle = ResourceBundle.getBundle("translations");

        btnDisplayCertificate.setText(bundle.getString("secureprofilepanel.display_certificate_data"));
        btnDisplayCertificate.addActionListener(this::btnDisplayCertificateActionPerformed);

        jbtnChangePin.setText(bundle.getString("cardinfopanel.change_pin"));
        jbtnChangePin.addActionListener(this::jbtnChangePinActionPerformed);

        jbtnNewPin.setText(bundle.getString("cardinfopanel.new_pin"));
        jbtnNewPin.addActionListener(this::jbtnNewPinActionPerformed);

        tblCertificateTable = new JTable();
        // Sorting makes view indices differ from model indices, hence the conversion in
        // displayCertificateData.
        tblCertificateTable.setAutoCreateRowSorter(true);
        tblCertificateTable.setModel(certModel);
        tblCertificateTable.setGridColor(new Color(49, 106, 197));
        tblCertificateTable.setRowHeight(27);
        tblCertificateTable.setShowHorizontalLines(false);
        tblCertificateTable.setShowVerticalLines(false);
        tblCertificateTable.getTableHeader().setReorderingAllowed(false);
        JScrollPane jScrollPane1 = new JScrollPane();

        jScrollPane1.setPreferredSize(new Dimension(124, 124));
        jScrollPane1.setViewportView(tblCertificateTable);

        // The scroll pane sits on top and stretches vertically up to Short.MAX_VALUE; three
        // buttons fixed at 150 pixels sit in one row below it, aligned to the trailing edge.
        GroupLayout layout = new GroupLayout(this);
        setLayout(layout);
        layout.setHorizontalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.TRAILING)

                                        .addComponent(jScrollPane1)
                                        .addGroup(layout.createSequentialGroup()
                                                .addComponent(btnDisplayCertificate, GroupLayout.PREFERRED_SIZE, 150, GroupLayout.PREFERRED_SIZE)
                                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                                .addComponent(jbtnNewPin, GroupLayout.PREFERRED_SIZE, 150, GroupLayout.PREFERRED_SIZE)
                                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                                .addComponent(jbtnChangePin, GroupLayout.PREFERRED_SIZE, 150, GroupLayout.PREFERRED_SIZE)
                                        )
                                ))

        );
        layout.setVerticalGroup(
                layout.createSequentialGroup()
                        .addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE, Short.MAX_VALUE)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                        .addGroup(layout.createParallelGroup()
                                .addComponent(btnDisplayCertificate)
                                .addComponent(jbtnChangePin)
                                .addComponent(jbtnNewPin)
                        )

        );
    }

    private void btnDisplayCertificateActionPerformed(ActionEvent evt) {
        displayCertificateData();
    }

    private void jbtnChangePinActionPerformed(ActionEvent evt) {
        // The dialog gets the reader name and the card before it is shown; it is created with no
        // owner and the flag true.
        ChangePinDialog cpi = new ChangePinDialog(null, true);
        cpi.setCrdName(card.getReader().getName());
        cpi.initiateCustomStringForFS();
        cpi.refreshCardInfo(card);
        cpi.setLocationRelativeTo(this);
        cpi.setVisible(true);
    }

    private void jbtnNewPinActionPerformed(ActionEvent evt) {
        // mpanel is passed on to this dialog, and doTheRefresh runs only after setVisible returns.
        ChangePinViaPukDialog cpvp = new ChangePinViaPukDialog(null, true, mpanel);
        cpvp.setCrdName(card.getReader().getName());
        cpvp.initiateCustomStringForFS();
        cpvp.refreshCardInfo(card);
        cpvp.setLocationRelativeTo(this);
        cpvp.setVisible(true);
        cpvp.doTheRefresh();
    }


    @Override
    public void onTableDataChange() {
        refreshTableData();
    }
}
