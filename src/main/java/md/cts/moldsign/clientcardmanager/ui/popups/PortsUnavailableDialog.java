/*
 * Builds an error dialog on the Swing event thread and makes it non-modal, so neither init() nor
 * that thread waits for the user. Closing the dialog calls notifyAll on this instance.
 */
package md.cts.moldsign.clientcardmanager.ui.popups;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ResourceBundle;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Tells that another instance holds the ports 18480/18443. init() shows it without blocking;
 * closing it wakes whoever waits on this object.
 */
public class PortsUnavailableDialog {

    public void init() {
        SwingUtilities.invokeLater(() -> {
            ResourceBundle bundle = ResourceBundle.getBundle("translations");
            JOptionPane pane = new JOptionPane(bundle.getString("portsunavailable.message"), JOptionPane.ERROR_MESSAGE);
            JDialog dialog = pane.createDialog(null, bundle.getString("portsunavailable.title"));
            dialog.setModal(false);
            dialog.addWindowListener(new WindowAdapter() {
                @Override
                public void windowClosed(WindowEvent e) {
                    // notifyAll requires the monitor of this object, so the call has to run inside
                    // a block synchronized on it.
                    synchronized (PortsUnavailableDialog.this) {
                        PortsUnavailableDialog.this.notifyAll();
                    }
                }
            });
            // Pressing OK sets the pane's value. Disposing then closes the dialog, which fires
            // windowClosed above.
            pane.addPropertyChangeListener(JOptionPane.VALUE_PROPERTY, e -> dialog.dispose());
            dialog.setVisible(true);
        });
    }
}
