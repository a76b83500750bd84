/*
 * Shows and edits the list of driver library paths kept under the "PKCS11" properties, with
 * checkboxes for MSCSP, signature appearance and PDF preview. Adding, removing and refreshing
 * drivers act on CardReaderManager at once; adding, refreshing and the MSCSP toggle run as
 * SwingWorkers that are handed to ProgressBarDialog. The vecDrivers vector feeds both the visible
 * list and the driver_lib property, which is written when the enclosing dialog calls
 * onSaveConfiguration. The signature and PDF-preview flags are static, so every instance shares
 * them, and callers read them through getSignature and getPdfState.
 */
package md.cts.moldsign.clientcardmanager.ui.configuration.popups;

import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.io.File;
import java.util.Collection;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.LayoutStyle;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.filechooser.FileNameExtensionFilter;

import md.cts.cryptography.providers.GlobalCertificateProvider;
import md.cts.cryptography.providers.MSCSPSecurityProvider;
import md.cts.cryptography.providers.SecurityOperationsProviderManager;
import md.cts.moldsign.clientcardmanager.models.ProgressBarModel;
import md.cts.moldsign.clientcardmanager.properties.PropertiesLoader;
import md.cts.moldsign.clientcardmanager.ui.popups.ProgressBarDialog;
import md.cts.pkcs11.cards.CardReaderManager;
import md.gov.stisc.Single;

@SuppressWarnings("serial")
public class DriversConfigurationPanel extends javax.swing.JPanel implements ConfigurationSaveInterface {

    /**
     * Holds the progress and message texts used by the handlers and their background workers.
     */
    private final ResourceBundle rbundle = ResourceBundle.getBundle("translations");

    /**
     * Creates new form DriversConfigurationPanel
     */
    public DriversConfigurationPanel() {
        // Must run first, because it creates the list and checkboxes that the following lines
        // fill.
        initComponents();
        Collection<String> drivers = PropertiesLoader.readDrivers();
        // Copies the configured drivers into a Vector because JList.setListData takes one, and the
        // add and remove handlers change this copy.
        vecDrivers = new Vector<>(drivers);
		// MscspOnCheckB reacts through an action listener, which setSelected doesn't fire, so
		// restoring the saved state here starts no worker and registers no provider.
		MscspOnCheckB.setSelected(PropertiesLoader.useMscsp());
        jlDriversList.setListData(vecDrivers);
        // The PDF-preview box uses an item listener, which does fire on setSelected, but it only
        // writes the same value back into usePdfPreview.
        cbxPdfPreview.setSelected(usePdfPreview);
        cbxSignatureAppearance.setSelected(signature);
        // The signature box's action listener doesn't fire on setSelected, so the enabled state it
        // would set is applied here instead: PDF preview can be clicked only while signature
        // appearance is on.
        cbxPdfPreview.setEnabled(signature);
    }
    /**
     * Static, so both choices last for the whole JVM run and carry over to the next panel
     * instance; both start as true.
     */
    private static boolean usePdfPreview = true;
    private static boolean signature = true;

    @SuppressWarnings("unchecked")
    private void initComponents() {

        JPanel jPanel1 = new JPanel();
        JLabel jLabel2 = new JLabel();
        JButton jbtnChooseDriver = new JButton();
        JScrollPane jScrollPane1 = new JScrollPane();
        jlDriversList = new JList<>();
        JButton jbtnRemoveDriver = new JButton();
        JButton jbtnRefreshDrivers = new JButton();
		MscspOnCheckB = new JCheckBox();
		cbxPdfPreview = new JCheckBox();
        cbxSignatureAppearance = new JCheckBox();
        ResourceBundle bundle = ResourceBundle.getBundle("translations");
        jPanel1.setBorder(BorderFactory.createTitledBorder(bundle.getString("propertiesconfiguration.label.driver_configuration")));
        jLabel2.setText(bundle.getString("propertiesconfiguration.label.desc_text"));

        jbtnChooseDriver.setText(bundle.getString("propertiesconfiguration.btn.choose_driver"));
        jbtnChooseDriver.addActionListener(this::jbtnChooseDriverActionPerformed);

        jScrollPane1.setViewportView(jlDriversList);
        jbtnRemoveDriver.setText(bundle.getString("pcp.btn.remove_driver"));
        jbtnRemoveDriver.addActionListener(this::jbtnRemoveDriverActionPerformed);
        jbtnRefreshDrivers.setText(bundle.getString("propertiesconfiguration.btn.refresh_drivers"));

        jbtnRefreshDrivers.addActionListener(this::jbtnRefreshDriversActionPerformed);
        
		// The MSCSP option is visible only on Windows; on other systems it stays hidden, so its
		// handler can't be triggered from the UI.
		MscspOnCheckB.setVisible(false);
		if (Single.isWindows) {
			MscspOnCheckB.setVisible(true);
		}
		MscspOnCheckB.setText("MSCSP ON");
		MscspOnCheckB.addActionListener(this::MscspOnCheckBActionPerformed);

		cbxPdfPreview.setText("Pdf Preview ON");
        
		// Updates the static flag on every state change, whether it comes from a click or from
		// code.
		cbxPdfPreview.addItemListener(e -> usePdfPreview = e.getStateChange() == ItemEvent.SELECTED);
        cbxSignatureAppearance.setText("Signature Appearance ON");

        cbxSignatureAppearance.addActionListener(this::cbxSignatureAppearanceActionPerformed);

        GroupLayout jPanel1Layout = new GroupLayout(jPanel1);
        jPanel1.setLayout(jPanel1Layout);
        jPanel1Layout.setHorizontalGroup(
                jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(jPanel1Layout.createSequentialGroup()
                                .addContainerGap()
                                .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                        .addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 433, Short.MAX_VALUE)
                                        .addGroup(jPanel1Layout.createSequentialGroup()
                                                .addComponent(jLabel2)
                                                .addGap(0, 0, Short.MAX_VALUE))
                                        .addGroup(jPanel1Layout.createSequentialGroup()
                                                .addComponent(MscspOnCheckB, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                                .addGap(56, 56, 56)
                                                .addComponent(cbxSignatureAppearance))
                                        .addGroup(GroupLayout.Alignment.TRAILING, jPanel1Layout.createSequentialGroup()
                                                .addGap(0, 0, Short.MAX_VALUE)
                                                .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                                        .addGroup(GroupLayout.Alignment.TRAILING, jPanel1Layout.createSequentialGroup()
                                                                .addComponent(jbtnChooseDriver)
                                                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                                                .addComponent(jbtnRefreshDrivers)
                                                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                                                .addComponent(jbtnRemoveDriver))
                                                        .addComponent(cbxPdfPreview, GroupLayout.Alignment.TRAILING))))
                                .addContainerGap())
        );
        jPanel1Layout.setVerticalGroup(
                jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(jPanel1Layout.createSequentialGroup()
                                .addContainerGap()
                                .addComponent(jLabel2)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(jScrollPane1, GroupLayout.PREFERRED_SIZE, 98, GroupLayout.PREFERRED_SIZE)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
								.addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
										.addComponent(MscspOnCheckB)
                                        .addComponent(cbxSignatureAppearance))
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
								.addComponent(cbxPdfPreview)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                        .addComponent(jbtnChooseDriver)
                                        .addComponent(jbtnRemoveDriver)
                                        .addComponent(jbtnRefreshDrivers))
                                .addContainerGap())
        );

        jbtnRefreshDrivers.getAccessibleContext().setAccessibleName("Refresh Drivers");
        jbtnRefreshDrivers.getAccessibleContext().setAccessibleDescription("");

        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(layout.createSequentialGroup()
                                .addContainerGap()
                                .addComponent(jPanel1, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                .addContainerGap())
        );
        layout.setVerticalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(layout.createSequentialGroup()
                                .addContainerGap()
                                .addComponent(jPanel1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
    }

    /**
     * Opens a file chooser at the configured defaultDriverPath, or at the chooser's default folder
     * when that property is absent. On Windows it offers only .dll files and on Linux only .so
     * files. A path that is already listed is ignored without a message; a new path is added to
     * vecDrivers at once and then loaded by a background worker.
     */
    private void jbtnChooseDriverActionPerformed(ActionEvent evt) {
        FileNameExtensionFilter filterDriver = null;
        String driverPath = PropertiesLoader.getProperties("PKCS11").getProperty("defaultDriverPath");
        JFileChooser jfc;
        if (Single.isWindows) {
            filterDriver = new FileNameExtensionFilter("Driver file (.dll)", "dll");
        } else if (Single.isLinux) {
            filterDriver = new FileNameExtensionFilter("Driver file (.so)", "so");
        }
        if (driverPath != null) {
            jfc = new JFileChooser(new File(driverPath));
        } else {
            jfc = new JFileChooser();
        }
        jfc.setFileSelectionMode(JFileChooser.FILES_ONLY);
        jfc.setAcceptAllFileFilterUsed(false);
        if (filterDriver != null) {
            jfc.addChoosableFileFilter(filterDriver);
        }
        int result = jfc.showOpenDialog(this);
        if (result == JFileChooser.APPROVE_OPTION) {
            String driverName = jfc.getSelectedFile().getAbsolutePath();
            // The contains check blocks duplicates, and Vector.add returns true for a new element,
            // so the worker starts whenever the path was not yet in the list.
            if (!vecDrivers.contains(driverName) && vecDrivers.add(driverName)) {
                SwingWorker<ProgressBarModel, String> worker = new SwingWorker<ProgressBarModel, String>() {
                    @Override
                    protected ProgressBarModel doInBackground() {
                        firePropertyChange("currentOperation", null, rbundle.getString("drivers.progress.set_driver"));
                        // Runs off the event thread, so a slow driver load doesn't freeze the
                        // dialog.
                        CardReaderManager.getInstance().loadDriver(driverName);
                        // Swing components should be touched only on the event dispatch thread, so
                        // the list refresh is posted with invokeLater instead of being called from
                        // the worker.
                        SwingUtilities.invokeLater(() -> jlDriversList.setListData(vecDrivers));
                        setProgress(100);
                        // The returned model carries the result text and the JOptionPane message
                        // type for it.
                        return new ProgressBarModel(rbundle.getString("info_msg.driver_property_changed"), JOptionPane.INFORMATION_MESSAGE);
                    }
                };
                // The worker is passed to ProgressBarDialog rather than started here.
                ProgressBarDialog pbd = new ProgressBarDialog(worker);
                pbd.setLocationRelativeTo(this);
                pbd.setVisible(true);
            }
        }
    }

    /**
     * Removes the selected driver from vecDrivers and, if it was listed, unloads it through
     * CardReaderManager. With no selection it shows an error and changes nothing.
     */
    private void jbtnRemoveDriverActionPerformed(ActionEvent evt) {
        if (jlDriversList.getSelectedValue() == null) {
            JOptionPane.showMessageDialog(this, rbundle.getString("error_msg.driver_not_selected"), rbundle.getString("error_msg.driver_not_selected"), JOptionPane.ERROR_MESSAGE);
            return;
        }
        String driverToRemove = jlDriversList.getSelectedValue();
        if (vecDrivers.remove(driverToRemove)) {
            CardReaderManager.getInstance().removeDriver(driverToRemove);
        }
        jlDriversList.setListData(vecDrivers);
        // Shown after every call that gets past the selection check.
        JOptionPane.showMessageDialog(this, rbundle.getString("info_msg.driver_succes_removed"), rbundle.getString("info_msg.driver_succes_removed"), JOptionPane.INFORMATION_MESSAGE);
    }

    /**
     * Reloads each driver returned by PropertiesLoader.readDrivers, not the entries of vecDrivers,
     * as a background worker with progress.
     */
    private void jbtnRefreshDriversActionPerformed(ActionEvent evt) {
        SwingWorker<ProgressBarModel, String> worker = new SwingWorker<ProgressBarModel, String>() {
            @Override
            protected ProgressBarModel doInBackground() throws Exception {
                Set<String> driverLibs = PropertiesLoader.readDrivers();
                firePropertyChange("currentOperation", null, rbundle.getString("drivers.progress.refresh_drivers"));
                for (String driver : driverLibs) {
                    CardReaderManager.getInstance().removeDriver(driver);
                }
                // Listening is stopped before the drivers are loaded again and restarted only
                // after the last load has finished.
                CardReaderManager.getInstance().stopListening();
                for (String driver : driverLibs) {
                    CardReaderManager.getInstance().loadDriver(driver);
                }
                CardReaderManager.getInstance().startListeners();
                setProgress(100);
                return new ProgressBarModel(rbundle.getString("drivers.progress.refreshed_drivers"), JOptionPane.INFORMATION_MESSAGE);
            }
        };

        ProgressBarDialog pbd = new ProgressBarDialog(worker);
        pbd.setLocationRelativeTo(this);
        pbd.setVisible(true);
    }

	/**
	 * The worker compares the checkbox with the saved useMscsp flag and acts only on a difference.
	 * Turning the box on registers a new MSCSP provider under the name "MSCSP" with both provider
	 * registries and refreshes the certificates. Turning it off removes that name from both
	 * registries and refreshes again. The saved flag is updated after the provider change; if the
	 * box already matches the flag, nothing is registered or removed.
	 */
	private void MscspOnCheckBActionPerformed(ActionEvent evt) {
		SwingWorker<ProgressBarModel, String> worker = new SwingWorker<ProgressBarModel, String>() {
			@Override
			protected ProgressBarModel doInBackground() throws Exception {
				String msg = "MSCSP ON!";

            if (MscspOnCheckB.isSelected()) {
					// The OS checks below repeat the one that hides this checkbox, while the saved
					// flag is updated on any system.
					if (!PropertiesLoader.useMscsp()) {
						//noinspection ConstantConditions
						if (Single.isWindows) {
							MSCSPSecurityProvider msCspSecurityProvider = new MSCSPSecurityProvider();
							SecurityOperationsProviderManager.registerProvider("MSCSP",msCspSecurityProvider);
							GlobalCertificateProvider.get().registerProvider(msCspSecurityProvider,false);
							GlobalCertificateProvider.get().refreshProviderCertificates();
						}
						PropertiesLoader.setUseMscspTrue();
					}
            } else {
					if (PropertiesLoader.useMscsp()) {
						//noinspection ConstantConditions
						if (Single.isWindows) {
							// Removal runs in the reverse order of registration, and the
							// certificate refresh follows both removals so it runs against
							// registries that no longer hold MSCSP.
							GlobalCertificateProvider.get().removeProvider("MSCSP");
							SecurityOperationsProviderManager.removeProvider("MSCSP");
							GlobalCertificateProvider.get().refreshProviderCertificates();
						}
						msg = "MSCSP OFF!";
						PropertiesLoader.setUseMscspFalse();
					}
				}
				setProgress(100);
				return new ProgressBarModel(msg,JOptionPane.INFORMATION_MESSAGE);
			}
		};
		ProgressBarDialog pbd = new ProgressBarDialog(worker);
		pbd.setLocationRelativeTo(this);
		pbd.setVisible(true);
	}

    /**
     * Disabling the PDF-preview box leaves its selected state and usePdfPreview unchanged; only
     * whether it can be clicked follows the signature flag.
     */
    private void cbxSignatureAppearanceActionPerformed(ActionEvent evt) {
        if (cbxSignatureAppearance.isSelected()) {
            signature = true;
            cbxPdfPreview.setEnabled(true);
        } else {
            signature = false;
            cbxPdfPreview.setEnabled(false);
        }
    }

    // Variables declaration - do not modify
	private JCheckBox MscspOnCheckB;
    private javax.swing.JCheckBox cbxPdfPreview;
    private javax.swing.JCheckBox cbxSignatureAppearance;
    private javax.swing.JList<String> jlDriversList;
    // End of variables declaration
    private final Vector<String> vecDrivers;

    /**
     * Returns the static flag, so every instance gives the same answer.
     */
    public boolean getPdfState() {
        return usePdfPreview;
    }

    public boolean getSignature() {
        return signature;
    }

    @Override
    public void onSaveConfiguration() {
        // Joins the paths with "|" in vector order: ["/a.so", "/b.so"] gives "/a.so|/b.so|", which
        // is trimmed to "/a.so|/b.so", and an empty list saves an empty string. Only the driver
        // list is written here, not the checkbox states.
        StringBuilder allDrivers = new StringBuilder();
        for (String driver : vecDrivers) {
            allDrivers.append(driver).append("|");
        }
        // drop the trailing separator, if any driver was written
        if (allDrivers.length() > 0) {
            allDrivers.setLength(allDrivers.length() - 1);
        }
        PropertiesLoader.setProperty("PKCS11", "driver_lib", allDrivers.toString());
    }

}
