/*
 * Collects the current PIN and a new PIN typed twice, checks them on the event thread, then
 * changes the PIN on the card in a SwingWorker handed to ProgressBarDialog. The card comes from
 * refreshCardInfo and must be set before OK is pressed; the name from setCrdName must be set
 * before initiateCustomStringForFS is called. A failed check shows an error box, moves focus to
 * the field at fault and returns without starting any work. The worker returns its outcome as a
 * ProgressBarModel holding a translated message and a JOptionPane message type, and disposes the
 * dialog only on success.
 */
package md.cts.moldsign.clientcardmanager.ui.popups;

import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.util.Arrays;
import java.util.ResourceBundle;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.WindowConstants;

import md.cts.moldsign.clientcardmanager.interfaces.CardDependable;
import md.cts.moldsign.clientcardmanager.models.ProgressBarModel;
import md.cts.pkcs11.cards.Card;
import md.cts.pkcs11.cards.exceptions.InvalidPinException;
import md.cts.pkcs11.cards.exceptions.PinLockedException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *
 * A change PIN dialog. Validates the entered PINs, showing an error message
 * for incorrect input, and changes the card PIN in the background while a
 * {@link ProgressBarDialog} lets the user know what is going on. The result is
 * reported through a {@link md.cts.moldsign.clientcardmanager.models.ProgressBarModel ProgressBarModel}.
 */
public class ChangePinDialog extends javax.swing.JDialog implements CardDependable {

    private static final Logger logger = LoggerFactory.getLogger(ChangePinDialog.class);
    /**
     * Shared by the OK handler and the worker's anonymous class for every message text.
     */
    private final ResourceBundle rbundle = ResourceBundle.getBundle("translations");
    /**
     * Public and also set through setCrdName; read only by initiateCustomStringForFS, which throws
     * NullPointerException if it is still null.
     */
    public String crdName;
    /**
     * Set only through refreshCardInfo; until then it is null, and the worker's generic catch
     * turns the resulting exception into an error result.
     */
    private Card card;
    private javax.swing.JButton btnChangePinOk;
    private javax.swing.JPasswordField jpfConfirmNewPin;
    private javax.swing.JPasswordField jpfEnterNewPin;
    private javax.swing.JPasswordField jpfEnterOldPin;
    /**
     * Kept as a field, unlike the other labels, because initiateCustomStringForFS may replace its
     * text after construction.
     */
    private javax.swing.JLabel lblNewPinDescription;

    public ChangePinDialog(java.awt.Frame parent, boolean modal) {
        super(parent, modal);
        initComponents();
        // Makes Enter in any field trigger the OK handler, so keyboard submission goes through the
        // same checks.
        getRootPane().setDefaultButton(btnChangePinOk);
    }

    private void initComponents() {

        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

        javax.swing.JLabel lblChangePinSubtitle = new javax.swing.JLabel();
        javax.swing.JSeparator jSeparator1 = new javax.swing.JSeparator();
        javax.swing.JLabel lblEnterOldPin = new javax.swing.JLabel();
        lblNewPinDescription = new javax.swing.JLabel();
        javax.swing.JLabel lblEnterNewPin = new javax.swing.JLabel();
        jpfEnterOldPin = new javax.swing.JPasswordField();
        jpfEnterNewPin = new javax.swing.JPasswordField();
        javax.swing.JLabel lblConfirmNewPin = new javax.swing.JLabel();
        jpfConfirmNewPin = new javax.swing.JPasswordField();
        btnChangePinOk = new javax.swing.JButton();
        javax.swing.JButton btnCancelPin = new javax.swing.JButton();

        ResourceBundle bundle = ResourceBundle.getBundle("translations");
        setTitle(bundle.getString("changepin.window_title.change_pin"));
        setIconImage(Toolkit.getDefaultToolkit().getImage(ChangePinDialog.class
                .getResource("/applogo.png")));

        lblChangePinSubtitle.setFont(new java.awt.Font("Ubuntu", java.awt.Font.BOLD, 15));
        lblChangePinSubtitle.setText(bundle.getString("changepin.label.subtitle"));

        lblEnterOldPin.setText(bundle.getString("changepin.label.enter_old_pin"));

        lblNewPinDescription.setText(bundle.getString("changepin.label.new_pin_description"));

        lblEnterNewPin.setText(bundle.getString("changepin.label.enter_new_pin"));

        lblConfirmNewPin.setText(bundle.getString("changepin.label.confirm_new_pin"));

        btnChangePinOk.setText(bundle.getString("button.ok"));

        btnCancelPin.setText(bundle.getString("button.cancel"));

        btnChangePinOk.addActionListener(this::btnChangePinOkActionPerformed);
        btnCancelPin.addActionListener(this::btnCancelPinActionPerformed);

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        // Labels sit on the left and the 68-pixel password fields are pushed right by stretchable
        // gaps; OK and Cancel sit together at the bottom right.
        layout.setHorizontalGroup(
                layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                        .addGroup(layout.createSequentialGroup()
                                .addContainerGap()
                                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                                        .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                                                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                                                        .addComponent(lblEnterNewPin)
                                                        .addComponent(lblConfirmNewPin))
                                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                                                        .addComponent(jpfConfirmNewPin, javax.swing.GroupLayout.Alignment.TRAILING, javax.swing.GroupLayout.PREFERRED_SIZE, 68, javax.swing.GroupLayout.PREFERRED_SIZE)
                                                        .addComponent(jpfEnterNewPin, javax.swing.GroupLayout.Alignment.TRAILING, javax.swing.GroupLayout.PREFERRED_SIZE, 68, javax.swing.GroupLayout.PREFERRED_SIZE)))
                                        .addComponent(jSeparator1)
                                        .addComponent(lblChangePinSubtitle, javax.swing.GroupLayout.DEFAULT_SIZE, 196, Short.MAX_VALUE)
                                        .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                                                .addComponent(btnChangePinOk)
                                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                                                .addComponent(btnCancelPin))
                                        .addGroup(layout.createSequentialGroup()
                                                .addComponent(lblEnterOldPin)
                                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                                .addComponent(jpfEnterOldPin, javax.swing.GroupLayout.PREFERRED_SIZE, 68, javax.swing.GroupLayout.PREFERRED_SIZE))
                                        .addComponent(lblNewPinDescription, javax.swing.GroupLayout.DEFAULT_SIZE, 322, Short.MAX_VALUE))
                                .addContainerGap())
        );
        layout.setVerticalGroup(
                layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                        .addGroup(layout.createSequentialGroup()
                                .addContainerGap()
                                .addComponent(lblChangePinSubtitle)
                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(jSeparator1, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                                .addGap(18, 18, 18)
                                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                                        .addComponent(lblEnterOldPin)
                                        .addComponent(jpfEnterOldPin, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                                .addGap(18, 18, 18)
                                .addComponent(lblNewPinDescription)
                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                                        .addComponent(jpfEnterNewPin, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                                        .addComponent(lblEnterNewPin))
                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                                        .addComponent(lblConfirmNewPin)
                                        .addComponent(jpfConfirmNewPin, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                                .addGap(18, 18, 18)
                                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                                        .addComponent(btnCancelPin)
                                        .addComponent(btnChangePinOk))
                                .addContainerGap(12, Short.MAX_VALUE))
        );

        pack();
    }

    private void btnCancelPinActionPerformed(ActionEvent evt) {
        dispose();
    }

    /**
     * Checks run in a fixed order and the first failure wins: old PIN empty, new PIN empty,
     * confirmation empty, mismatch, length outside 4 to 8, then non-digits. For example, old 1234
     * with new 12a4 typed twice passes the first five checks and fails the digit check.
     */
    private void btnChangePinOkActionPerformed(ActionEvent evt) {
        // Read once and reused by the match, length and digit checks and by the worker, so the
        // value sent to the card is the one that was checked.
        char[] newPin = jpfEnterNewPin.getPassword();

        if (jpfEnterOldPin.getPassword().length == 0) {
            // The same translated text serves as both message and title.
            JOptionPane.showMessageDialog(this,
                    rbundle.getString("changepin.error_msg.enter_current_pin"),
                    rbundle.getString("changepin.error_msg.enter_current_pin"),
                    JOptionPane.ERROR_MESSAGE);
            jpfEnterOldPin.requestFocus();
            return;
        }

        if (newPin.length == 0) {
            JOptionPane.showMessageDialog(this,
                    rbundle.getString("changepin.error_msg.enter_new_pin"),
                    rbundle.getString("changepin.error_msg.enter_new_pin"),
                    JOptionPane.ERROR_MESSAGE);
            jpfEnterNewPin.requestFocus();
            return;
        }
        if (jpfConfirmNewPin.getPassword().length == 0) {
            JOptionPane.showMessageDialog(this,
                    rbundle.getString("changepin.error_msg.confirm_new_pin"),
                    rbundle.getString("changepin.error_msg.confirm_new_pin"),
                    JOptionPane.ERROR_MESSAGE);
            jpfConfirmNewPin.requestFocus();
            return;
        }
        // Compares the char arrays element by element; on a mismatch, focus goes to the new PIN
        // field with its text selected so it can be retyped.
        if (!Arrays.equals(newPin, jpfConfirmNewPin.getPassword())) {
            JOptionPane.showMessageDialog(this,
                    rbundle.getString("changepin.error_msg.pin_dont_match"),
                    rbundle.getString("changepin.error_msg.pin_dont_match"),
                    JOptionPane.ERROR_MESSAGE);
            jpfEnterNewPin.requestFocus();
            jpfEnterNewPin.selectAll();
            return;
        }

        // Counts characters: 123 (3) and 123456789 (9) are rejected, while anything from 1234 to
        // 12345678 passes.
        if (newPin.length < 4 || newPin.length > 8) {
            JOptionPane.showMessageDialog(this,
                    rbundle.getString("changepin.label.new_pin_description"),
                    rbundle.getString("changepin.label.new_pin_description"),
                    JOptionPane.ERROR_MESSAGE);
            jpfEnterNewPin.requestFocus();
            jpfEnterNewPin.selectAll();
            return;
        }

        String newPinString = new String(newPin);
        // The pattern also matches the empty string, but empty input was rejected above, so here
        // it only catches non-digit characters.
        if (!newPinString.matches("[0-9]*")) {
            JOptionPane.showMessageDialog(this,
                    rbundle.getString("changepin.label.new_pin_description"),
                    rbundle.getString("changepin.label.new_pin_description"),
                    JOptionPane.ERROR_MESSAGE);
            jpfEnterNewPin.requestFocus();
            jpfEnterNewPin.selectAll();
            return;
        }
        // Captured together with newPin by the anonymous worker, which needs effectively final
        // locals.
        char[] oldPin = jpfEnterOldPin.getPassword();
        SwingWorker<ProgressBarModel, String> worker = new SwingWorker<ProgressBarModel, String>() {
            @Override
            protected ProgressBarModel doInBackground() throws Exception {
                try {
                    // Publishes status text as a currentOperation property change to listeners
                    // registered on the worker.
                    firePropertyChange("currentOperation", null, rbundle.getString("changepinviapuk.info_msg.changing_pin"));

                    card.changePin(oldPin, newPin);

                    firePropertyChange("currentOperation", null, rbundle.getString("changepinviapuk.info_msg.pin_changed"));
                } catch (InvalidPinException ex) {
                    logger.error("Attempt with invalid PIN", ex);
                    return new ProgressBarModel(rbundle.getString("changepin.error_msg.incorrect_pin"), JOptionPane.ERROR_MESSAGE);
                } catch (PinLockedException ex) {
                    logger.error("The PIN is locked", ex);
                    return new ProgressBarModel(rbundle.getString("changepin.error_msg.pin_locked"), JOptionPane.ERROR_MESSAGE);
                } catch (Exception ex) {
                    logger.error("", ex);
                    return new ProgressBarModel(rbundle.getString("changepin.error_msg.pin_len"), JOptionPane.ERROR_MESSAGE);
                }
                // Reached only when changePin returned normally.
                setProgress(100);
                // doInBackground runs off the event thread, so dispose is queued onto it with
                // invokeLater.
                SwingUtilities.invokeLater(ChangePinDialog.this::dispose);
                return new ProgressBarModel(rbundle.getString("changepin.info_msg.pin_changed"), JOptionPane.INFORMATION_MESSAGE);

            }
        };

        // Hands the worker to ProgressBarDialog, placed over this dialog, and shows it.
        ProgressBarDialog pbd = new ProgressBarDialog(worker);
        pbd.setLocationRelativeTo(this);
        pbd.setVisible(true);

    }


    @Override
    public void refreshCardInfo(Card c) {
        this.card = c;
    }

    public void setCrdName(String name) {
        this.crdName = name;
    }

    public void initiateCustomStringForFS() {
        ResourceBundle bundle = ResourceBundle.getBundle("translations");
        // Swaps in the alternate PIN rules text only when the name contains this substring;
        // otherwise the default text from initComponents stays.
        if (crdName.contains("FS USB")) {
            lblNewPinDescription.setText(bundle.getString("changepin.label.new_pin_description_fs"));
        }
    }
}
