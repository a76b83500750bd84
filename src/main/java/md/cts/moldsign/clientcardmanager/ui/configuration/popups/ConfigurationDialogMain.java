/*
 * Builds a modal settings dialog with a header image strip, a tab pane and OK and Close buttons,
 * taking its texts from the "translations" resource bundle. The constructor lays out only the
 * empty frame; the three settings panels are added by initTabs, so callers must call it before
 * showing the dialog or the tab pane stays empty. OK asks each tab that implements
 * ConfigurationSaveInterface to store its settings and then disposes the dialog; Close disposes it
 * without saving.
 */
package md.cts.moldsign.clientcardmanager.ui.configuration.popups;

import java.awt.Color;
import java.awt.Component;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.net.URL;
import java.util.ResourceBundle;

import javax.swing.GroupLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JTabbedPane;
import javax.swing.LayoutStyle;

@SuppressWarnings("serial")
public class ConfigurationDialogMain extends javax.swing.JDialog {
	/**
	 * Supplies the tab titles in initTabs; initComponents loads its own copy of the same bundle.
	 */
	private final ResourceBundle resource = ResourceBundle.getBundle("translations");	
    /**
     * Creates new form ConfigurationDialogMain
     */
    public ConfigurationDialogMain(Frame parent, boolean modal) {
        super(parent, modal);
        initComponents();
    }

    /**
     * Kept as a field because the OK handler reads its children after initComponents has finished.
     */
    private JTabbedPane configurationTabs;

    @SuppressWarnings("unchecked")
    private void initComponents() {

        JLabel jLabel1 = new JLabel();
        jLabel1.setOpaque(true);
        jLabel1.setBackground(new Color(15, 24, 56));
        // The header image is optional: if the resource is missing, the label stays an opaque
        // dark-blue strip with no icon.
        URL url = ConfigurationDialogMain.class.getResource("/MoldSign 2.jpg");
        if (url != null) {
            ImageIcon icon = new ImageIcon(url);
            jLabel1.setIcon(icon);
        }
        configurationTabs = new JTabbedPane();
        JButton btnClose = new JButton();
        JButton btnOk = new JButton();

        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
		ResourceBundle bundle = ResourceBundle.getBundle("translations");
        setTitle(bundle.getString("configurationdialog.title"));
		setIconImage(Toolkit.getDefaultToolkit().getImage(ConfigurationDialogMain.class.getResource("/applogo.png")));
        // Makes the dialog modal whatever was passed as the constructor's modal argument.
        setModal(true);

        btnClose.setText(bundle.getString("button.close"));
        btnClose.addActionListener(this::btnCloseActionPerformed);

        btnOk.setText(bundle.getString("button.ok"));
        btnOk.addActionListener(this::btnOkActionPerformed);

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(layout.createSequentialGroup()
                                .addContainerGap()
                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                        .addComponent(jLabel1, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                        .addComponent(configurationTabs)
                                        .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                                                .addGap(0, 0, Short.MAX_VALUE)
                                                .addComponent(btnOk)
                                                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                                                .addComponent(btnClose)))
                                .addContainerGap())
        );
        layout.setVerticalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(layout.createSequentialGroup()
                                .addContainerGap()
                                .addComponent(jLabel1, GroupLayout.PREFERRED_SIZE, 34, GroupLayout.PREFERRED_SIZE)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                                .addComponent(configurationTabs, GroupLayout.DEFAULT_SIZE, 261, Short.MAX_VALUE)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                        .addComponent(btnClose, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                        .addComponent(btnOk))
                                .addContainerGap())
        );

        // This sizing happens before any tab exists; initTabs packs again so the dialog grows to
        // fit the panels.
        pack();
    }

    private void btnCloseActionPerformed(ActionEvent evt) {
        dispose();
    }

    private void btnOkActionPerformed(ActionEvent evt) {
        // On a JTabbedPane, getComponents returns the tab contents, so every panel added by
        // initTabs is visited in the order the tabs were added.
        Component[] components = configurationTabs.getComponents();
        for (Component c : components) {
            if (c == null) continue;
            // Tabs that don't implement the interface are skipped silently, and dispose runs only
            // after every save call has returned.
            if (c instanceof ConfigurationSaveInterface) {
                ConfigurationSaveInterface ci = (ConfigurationSaveInterface) c;
                ci.onSaveConfiguration();
            }
        }
        this.dispose();
    }

    /**
     * Nothing clears the pane first, so a second call adds a second set of three tabs.
     */
    public void initTabs() {
        DriversConfigurationPanel dcp = new DriversConfigurationPanel();
        LanguageConfigurationPanel lcp = new LanguageConfigurationPanel();
        ProxyConfigurationPanel pcp = new ProxyConfigurationPanel();
        configurationTabs.add(resource.getString("configurationtab.settings"), dcp);
        configurationTabs.add(resource.getString("configurationtab.language"), lcp);
        configurationTabs.add(resource.getString("configurationtab.proxy"), pcp);
        this.pack();
    }
}
