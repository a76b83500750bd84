/*
 * Shows a read-only text report of the operating system, the Java version and every configured
 * card driver. The constructor only builds the components. The report is written only when
 * fillInformation is called, which loads each driver through CardReaderManager and appends the
 * results to the text area. Card updates are ignored.
 */
package md.cts.moldsign.clientcardmanager.ui.popups;

import java.awt.Color;
import java.awt.Toolkit;
import java.net.URL;
import java.util.Set;

import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTextArea;

import md.cts.moldsign.clientcardmanager.interfaces.CardDependable;
import md.cts.moldsign.clientcardmanager.properties.PropertiesLoader;
import md.cts.pkcs11.cards.Card;
import md.cts.pkcs11.cards.CardReaderManager;
import md.cts.pkcs11.cards.CardSelector;

public class DiagnosticDialog extends javax.swing.JDialog implements CardDependable {

    public DiagnosticDialog(java.awt.Frame parent, boolean modal) {
        super(parent, modal);
        initComponents();
    }

    
    /**
     * Appends rather than replaces, so a second call repeats the whole report below the first.
     * Lines are separated by CRLF, and driver loading runs synchronously on the calling thread.
     */
    public void fillInformation() {
        jtaDiagnostics.append("Checking operating system...");
        jtaDiagnostics.append("\r\n");
        jtaDiagnostics.append("Operating System: " + System.getProperty("os.name") + ", (" + System.getProperty("os.arch") + ")");
        jtaDiagnostics.append("\r\n");
        jtaDiagnostics.append("Checking java version...");
        jtaDiagnostics.append("\r\n");
        jtaDiagnostics.append("Java Version: " + System.getProperty("java.version"));
        jtaDiagnostics.append("\r\n");
        jtaDiagnostics.append("\r\n");
        jtaDiagnostics.append("Checking drivers...");
        jtaDiagnostics.append("\r\n");
        // With an empty set, the notice is printed and the loop below does nothing.
        Set<String> drivers = PropertiesLoader.readDrivers();

        if (drivers.isEmpty()) {
            jtaDiagnostics.append("No drivers configured...");
            jtaDiagnostics.append("\r\n");
        }

        for (String driver : drivers) {

            // A null selector means the driver could not be loaded; only a loaded driver is asked
            // for its description and versions.
            CardSelector selector = CardReaderManager.getInstance().loadDriver(driver);

            if (selector != null) {
                jtaDiagnostics.append("Driver: " + driver + "...........Loaded!");
                jtaDiagnostics.append("\r\n");
                jtaDiagnostics.append("Driver provider: " + selector.getDriverDescription());
                jtaDiagnostics.append("\r\n");
                jtaDiagnostics.append("Driver version: " + selector.getDriverVersion());
                jtaDiagnostics.append("\r\n");
                jtaDiagnostics.append("Cryptokey version: " + selector.getCryptokiVersion());
            } else {
                jtaDiagnostics.append("Driver: " + driver + "...........Failed!");
                jtaDiagnostics.append("\r\n");
            }
            // For a loaded driver this ends its version line; after a failed one it leaves a blank
            // line before the next block.
            jtaDiagnostics.append("\r\n");
        }

    }

    /**
     * Builds a header image, a title label, a scrolling read-only text area and a Close button;
     * the header, separator and text area stretch with the window's width.
     */
    @SuppressWarnings("unchecked")
    
    private void initComponents() {

        JLabel imgHeader = new javax.swing.JLabel();
        imgHeader.setOpaque(true);
        imgHeader.setBackground(new Color(15, 24, 56));
        // If the image resource is missing, the header stays a plain opaque strip in the
        // background color.
        URL url = DiagnosticDialog.class.getResource("/MoldSign 2.jpg");
        if (url != null) {
            imgHeader.setIcon(new javax.swing.ImageIcon(url));
        }

        javax.swing.JButton btnClose = new javax.swing.JButton();

        JLabel jLabel1 = new JLabel();
        JSeparator jSeparator1 = new JSeparator();
        JScrollPane jScrollPane1 = new JScrollPane();
        jtaDiagnostics = new JTextArea();

        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        java.util.ResourceBundle bundle = java.util.ResourceBundle.getBundle("translations"); // NOI18N
        setTitle(bundle.getString("diagnosticsdialog.title")); // NOI18N
        setIconImage(Toolkit.getDefaultToolkit().getImage(DiagnosticDialog.class.getResource("/applogo.png")));
        btnClose.setText(bundle.getString("aboutpagepanel.button.close")); // NOI18N

        btnClose.addActionListener(this::btnCloseActionPerformed);

        jLabel1.setText(bundle.getString("menu.menu_item.diagnostic")); // NOI18N

        // The report can be selected but not edited.
        jtaDiagnostics.setEditable(false);
        jtaDiagnostics.setColumns(20);
        jtaDiagnostics.setFont(new java.awt.Font("Tahoma", java.awt.Font.PLAIN, 13)); // NOI18N
        jtaDiagnostics.setRows(5);
        jScrollPane1.setViewportView(jtaDiagnostics);

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addGroup(layout.createSequentialGroup()
                        .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                            .addComponent(imgHeader, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                            .addComponent(jSeparator1)
                            .addGroup(layout.createSequentialGroup()
                                .addGap(0, 0, Short.MAX_VALUE)
                                .addComponent(btnClose))
                            .addComponent(jScrollPane1))
                        .addGap(12, 12, 12))
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(jLabel1)
                        .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)))
                )
        );
        // The text area takes all extra height from a preferred 198 pixels, while the separator is
        // fixed at 5.
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(imgHeader)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(jSeparator1, javax.swing.GroupLayout.PREFERRED_SIZE, 5, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jLabel1)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jScrollPane1, javax.swing.GroupLayout.DEFAULT_SIZE, 198, Short.MAX_VALUE)
                .addGap(18, 18, 18)
                .addComponent(btnClose)
                .addContainerGap())
        );

        pack();
    }

    /**
     * Disposes the dialog, the same as the window's close button.
     */
    private void btnCloseActionPerformed(java.awt.event.ActionEvent evt) {
        dispose();
    }

    
    public void refreshCardInfo(Card c) {
        //no visual components here.
    }

    /**
     * Filled only by fillInformation.
     */
    private javax.swing.JTextArea jtaDiagnostics;

}
