/*
 * Lets the user switch an HTTP proxy on or off and edit its host and port, keeping the values in
 * the "PKCS11" property set. The constructor reads the three stored values, builds the widgets,
 * copies the values in and then sets which fields can be edited. Each user click on the checkbox
 * re-runs setActiveStatus, which keeps the host and port fields enabled only while the box is
 * ticked. On save, onSaveConfiguration writes all three values back and then calls
 * PropertiesLoader.setHttpProxy().
 */
package md.cts.moldsign.clientcardmanager.ui.configuration.popups;

import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.SwingConstants;

import md.cts.moldsign.clientcardmanager.properties.PropertiesLoader;

public class ProxyConfigurationPanel extends javax.swing.JPanel implements ConfigurationSaveInterface {
    
    /**
     * The checkbox state controls whether the two text fields are enabled and decides the "true"
     * or "false" value saved for http_proxy_use.
     */
    private JCheckBox cbxUseProxy;
    private JTextField txtProxyHost;
    private JTextField txtProxyPort;

    public ProxyConfigurationPanel() {
        // Values are read before initComponents but applied after it, because the text fields do
        // not exist until initComponents creates them.
        String proxyUse = PropertiesLoader.getProperties("PKCS11").getProperty("http_proxy_use");
        String proxyHost = PropertiesLoader.getProperties("PKCS11").getProperty("http_proxy_url");
        String proxyPort = PropertiesLoader.getProperties("PKCS11").getProperty("http_proxy_port");
        
        initComponents();
        txtProxyHost.setText(proxyHost);
        txtProxyPort.setText(proxyPort);
        // Only the exact string "true" ticks the box. A missing value, "TRUE" or any other text
        // leaves it unticked, and a later save then writes "false".
        cbxUseProxy.setSelected("true".equals(proxyUse));
        // This call is needed because setSelected does not fire the checkbox's ActionListener.
        // Without it, the fields would stay enabled when the stored value is not "true".
        setActiveStatus();
    }
    
    /**
     * Disabling only blocks editing. The fields keep their text, and onSaveConfiguration still
     * saves host and port while the proxy is off.
     */
    private void setActiveStatus() {
        if (cbxUseProxy.isSelected()) {
            txtProxyHost.setEnabled(true);
            txtProxyPort.setEnabled(true);
        } else {
            txtProxyHost.setEnabled(false);
            txtProxyPort.setEnabled(false);
        }
    }
    
    /**
     * This method is called from within the constructor to initialize the form.
     */
    @SuppressWarnings("unchecked")
    private void initComponents() {

        JPanel jPanel1 = new JPanel();
        cbxUseProxy = new JCheckBox();
        JSeparator jSeparator1 = new JSeparator();
        JLabel jLabel1 = new JLabel();
        JLabel jLabel2 = new JLabel();
        txtProxyHost = new JTextField();
        txtProxyPort = new JTextField();
        // All visible labels come from the "translations" bundle, and getString throws
        // MissingResourceException for an absent key.
        var bundle = ResourceBundle.getBundle("translations");
        
        jPanel1.setBorder(BorderFactory.createTitledBorder(bundle.getString("propertiesconfiguration.label.proxy_configuration")));

        cbxUseProxy.setText(bundle.getString("propertiesconfiguration.label.proxy_use"));
        // This listener fires only on user interaction, which is why the constructor calls
        // setActiveStatus itself.
        cbxUseProxy.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                cbxUseProxyActionPerformed(evt);
            }
        });

        jLabel1.setHorizontalAlignment(SwingConstants.TRAILING);
        // setLabelFor ties each label to its field, so accessibility tools announce the label
        // together with the field.
        jLabel1.setLabelFor(txtProxyHost);
        jLabel1.setText(bundle.getString("propertiesconfiguration.label.proxy_host"));

        jLabel2.setHorizontalAlignment(SwingConstants.TRAILING);
        jLabel2.setLabelFor(txtProxyPort);
        jLabel2.setText(bundle.getString("propertiesconfiguration.label.proxy_port"));

        txtProxyPort.setCursor(new Cursor(Cursor.TEXT_CURSOR));

        GroupLayout jPanel1Layout = new GroupLayout(jPanel1);
        jPanel1.setLayout(jPanel1Layout);
        // The separator spans the full width. The labels share a right-aligned, non-resizable
        // column, with the host label preferring 73 px. The host field stretches to the right
        // edge, while the port field prefers 94 px and is followed by a fixed 272 px gap, which
        // keeps it narrow.
        jPanel1Layout.setHorizontalGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addComponent(jSeparator1, GroupLayout.Alignment.TRAILING)
            .addGroup(jPanel1Layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(jPanel1Layout.createSequentialGroup()
                        .addComponent(cbxUseProxy)
                        .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                    .addGroup(jPanel1Layout.createSequentialGroup()
                        .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.TRAILING, false)
                            .addComponent(jLabel2, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                            .addComponent(jLabel1, GroupLayout.DEFAULT_SIZE, 73, Short.MAX_VALUE))
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addGroup(jPanel1Layout.createSequentialGroup()
                                .addComponent(txtProxyHost)
                                .addContainerGap())
                            .addGroup(jPanel1Layout.createSequentialGroup()
                                .addComponent(txtProxyPort, GroupLayout.DEFAULT_SIZE, 94, Short.MAX_VALUE)
                                .addGap(272, 272, 272)))))));
        // From top to bottom come the checkbox, a 10 px separator, the host row, a 9 px gap and
        // the port row. The final gap is at least 82 px and grows to absorb extra height, so the
        // rows stay packed at the top.
        jPanel1Layout.setVerticalGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel1Layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(cbxUseProxy)
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(jSeparator1, GroupLayout.PREFERRED_SIZE, 10, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabel1)
                    .addComponent(txtProxyHost, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addGap(9, 9, 9)
                .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabel2)
                    .addComponent(txtProxyPort, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addContainerGap(82, Short.MAX_VALUE)));

        // The titled inner panel fills this panel, inset by the default container gaps on every
        // side.
        GroupLayout layout = new GroupLayout(this);
        setLayout(layout);
        layout.setHorizontalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jPanel1, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addContainerGap()));
        layout.setVerticalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jPanel1, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addContainerGap()));
    }

    private void cbxUseProxyActionPerformed(ActionEvent evt) {
        setActiveStatus();
    }
    
    @Override
    public void onSaveConfiguration() {
        // The value is stored as the literal "true" or "false", so the constructor's "true".equals
        // check reads it back unchanged.
        if (cbxUseProxy.isSelected()) {
            PropertiesLoader.setProperty("PKCS11", "http_proxy_use", "true");
        } else {
            PropertiesLoader.setProperty("PKCS11", "http_proxy_use", "false");
        }
        // Text is stored exactly as typed, with no trimming and no check that the port is numeric.
        // An empty field stores an empty string.
        PropertiesLoader.setProperty("PKCS11", "http_proxy_url", txtProxyHost.getText());
        PropertiesLoader.setProperty("PKCS11", "http_proxy_port", txtProxyPort.getText());
        // This is called last, so it runs only after all three properties have been updated.
        PropertiesLoader.setHttpProxy();
    }

}
