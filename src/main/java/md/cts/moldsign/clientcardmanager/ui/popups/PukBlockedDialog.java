package md.cts.moldsign.clientcardmanager.ui.popups;

import java.util.ResourceBundle;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Tells that the card's Puk is locked. Shown from a REST request thread, so init() does not block.
 */
public class PukBlockedDialog {

    public void init() {
        SwingUtilities.invokeLater(() -> {
            ResourceBundle bundle = ResourceBundle.getBundle("translations");
            JOptionPane pane = new JOptionPane(bundle.getString("pukblocked.message"), JOptionPane.ERROR_MESSAGE);
            JDialog dialog = pane.createDialog(null, bundle.getString("pukblocked.title"));
            dialog.setModal(false);
            pane.addPropertyChangeListener(JOptionPane.VALUE_PROPERTY, e -> dialog.dispose());
            dialog.setVisible(true);
        });
    }
}
