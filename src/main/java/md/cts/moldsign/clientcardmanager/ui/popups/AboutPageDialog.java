/*
 * Builds a dialog that shows an image banner, an HTML description loaded from a classpath
 * resource, and a version label beside a close button. The constructor lets initComponents create
 * and lay out the components, then fills the description pane and the version label.
 */
package md.cts.moldsign.clientcardmanager.ui.popups;

import java.awt.Color;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.io.IOException;
import java.net.URL;
import java.util.ResourceBundle;

import javax.swing.ImageIcon;
import javax.swing.WindowConstants;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The about page dialog. Simply shows information about the application
 * (Current version)
 *
 */
public class AboutPageDialog extends javax.swing.JDialog {

    private static final Logger logger = LoggerFactory.getLogger(AboutPageDialog.class);
    private javax.swing.JEditorPane jepAboutDescription;
    private javax.swing.JLabel version;

    public AboutPageDialog(java.awt.Frame parent, boolean modal) {
        super(parent, modal);
        // Must run before the lines below, because it creates the editor pane and the version
        // label they write to; calling them earlier would throw NullPointerException.
        initComponents();
        URL url = AboutPageDialog.class.getResource("/AboutPage.html");

        try {

            // If loading the page throws IOException, control jumps to the catch and the version
            // label keeps the placeholder text set in initComponents.
            jepAboutDescription.setPage(url);
            ResourceBundle rbundle = ResourceBundle.getBundle("translations");
            String versionName = rbundle.getString("application.version");
            String versionNumber = "2.2.5";
            // Wraps the translated name and the fixed number in HTML so the label renders the
            // name, a space, then 2.2.5 in green.
            String versionLabelText = "<html>" + versionName + " <font color='green'>" + versionNumber + "</font></html>";

            version.setText(versionLabelText);
        } catch (IOException ex) {
            logger.error("", ex);
        }
    }

    private void initComponents() {

        javax.swing.JLabel imgAboutPage = new javax.swing.JLabel();
        imgAboutPage.setOpaque(true);
        // The opaque dark background fills the label area, so the banner keeps its color even when
        // the image resource is absent and no icon is set.
        imgAboutPage.setBackground(new Color(15, 24, 56));
        URL url = AboutPageDialog.class.getResource("/MoldSign 2.jpg");
        // getResource returns null for a missing resource; the icon is then skipped rather than
        // built from null.
        if (url != null) {
            imgAboutPage.setIcon(new ImageIcon(url));
        }
        javax.swing.JButton btnClose = new javax.swing.JButton();
        javax.swing.JScrollPane jScrollPane2 = new javax.swing.JScrollPane();
        jepAboutDescription = new javax.swing.JEditorPane();
        version = new javax.swing.JLabel();

        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

        ResourceBundle bundle = ResourceBundle.getBundle("translations");
        setTitle(bundle.getString("aboutpagedialog.title"));
        setIconImage(Toolkit.getDefaultToolkit().getImage(AboutPageDialog.class
                .getResource("/applogo.png")));

        btnClose.setText(bundle.getString("aboutpagepanel.button.close"));
        btnClose.addActionListener(this::btnCloseActionPerformed);

        jepAboutDescription.setEditable(false);
        jepAboutDescription.setBorder(null);
        jScrollPane2.setViewportView(jepAboutDescription);

        // Placeholder only; the constructor replaces it once the page has loaded.
        version.setText("jLabel1");

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        // A stretchable gap pushes the close button to the right of the version label, while the
        // image and scroll pane span the full width with a 12-pixel right margin.
        layout.setHorizontalGroup(
                layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                        .addGroup(layout.createSequentialGroup()
                                .addContainerGap()
                                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING)
                                        .addGroup(layout.createSequentialGroup()
                                                .addComponent(version)
                                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                                .addComponent(btnClose))
                                        .addComponent(imgAboutPage, javax.swing.GroupLayout.Alignment.LEADING, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                        .addComponent(jScrollPane2))
                                .addGap(12, 12, 12))
        );
        // Stacks the image, then the scroll pane (preferred height 225, growable), then one
        // baseline-aligned row with the close button and version label.
        layout.setVerticalGroup(
                layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                        .addGroup(layout.createSequentialGroup()
                                .addContainerGap()
                                .addComponent(imgAboutPage)
                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                                .addComponent(jScrollPane2, javax.swing.GroupLayout.DEFAULT_SIZE, 225, Short.MAX_VALUE)
                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                                        .addComponent(btnClose)
                                        .addComponent(version))
                                .addContainerGap())
        );

        pack();
    }

    private void btnCloseActionPerformed(ActionEvent evt) {
        // Releases the window; with DISPOSE_ON_CLOSE the title-bar close does the same.
        dispose();
    }

}
