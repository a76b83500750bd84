/*
 * Collects a PUK and a new PIN, validates them on the event thread, then resets the card's PIN
 * with the PUK on a background worker shown through a ProgressBarDialog. The dialog gets its Card
 * through refreshCardInfo and its card name through setCrdName. Both must be set before use,
 * because the worker calls resetPin on the card and initiateCustomStringForFS reads the name
 * without null checks. The OK handler rejects bad input with an error box and moves focus to the
 * field at fault, so only valid input reaches the worker. The worker reports progress text through
 * the currentOperation property and returns a ProgressBarModel that ProgressBarDialog displays; it
 * closes this dialog only when the reset succeeds.
 */
package md.cts.moldsign.clientcardmanager.ui.popups;

import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.util.Arrays;
import java.util.ResourceBundle;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

import md.cts.moldsign.clientcardmanager.interfaces.CardDependable;
import md.cts.moldsign.clientcardmanager.models.ProgressBarModel;
import md.cts.moldsign.clientcardmanager.panels.MainPanel;
import md.cts.pkcs11.cards.Card;
import md.cts.pkcs11.cards.exceptions.InvalidPinException;
import md.cts.pkcs11.cards.exceptions.PinLockedException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implements CardDependable so the owner can hand over the current Card through refreshCardInfo.
 */
public class ChangePinViaPukDialog extends javax.swing.JDialog implements CardDependable {

    private static final Logger logger = LoggerFactory.getLogger(ChangePinViaPukDialog.class);
    /**
     * Used by the OK handler and the worker for every message; initComponents loads the same
     * bundle separately into a local variable.
     */
    private final ResourceBundle rbundle = ResourceBundle.getBundle("translations");

    /**
     * Set only by refreshCardInfo and null until then; the worker calls resetPin on it.
     */
    private Card card;
    /**
     * Used only by doTheRefresh to reach the main screen.
     */
    private final MainPanel mpanel;
    /**
     * Tested by initiateCustomStringForFS; null until setCrdName is called.
     */
    public String crdName;

    public ChangePinViaPukDialog(java.awt.Frame parent, boolean modal, MainPanel pnl) {
        super(parent, modal);
        mpanel = pnl;
        initComponents();
        // Pressing Enter in any field triggers the OK handler.
        this.getRootPane().setDefaultButton(btnChangePinOk);
    }

    /**
     * Builds the labels, the three password fields and the OK and Cancel buttons, takes every text
     * from the translations bundle, and lays them out with GroupLayout; only components read later
     * are kept in fields.
     */
    @SuppressWarnings("unchecked")
    
    private void initComponents() {

        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);

        javax.swing.JLabel lblChangePinSubtitle = new javax.swing.JLabel();
        javax.swing.JSeparator jSeparator1 = new javax.swing.JSeparator();
        javax.swing.JLabel lblEnterPuk = new javax.swing.JLabel();
        lblNewPinDescription = new javax.swing.JLabel();
        javax.swing.JLabel lblEnterNewPin = new javax.swing.JLabel();
        jpfEnterPuk = new javax.swing.JPasswordField();
        jpfEnterNewPin = new javax.swing.JPasswordField();
        javax.swing.JLabel lblConfirmNewPin = new javax.swing.JLabel();
        jpfConfirmNewPin = new javax.swing.JPasswordField();
        btnChangePinOk = new javax.swing.JButton();
        javax.swing.JButton btnCancelPin = new javax.swing.JButton();

        ResourceBundle bundle = ResourceBundle.getBundle("translations"); // NOI18N
        setTitle(bundle.getString("changepinviapuk.window_title.change_pin")); // NOI18N
        setIconImage(Toolkit.getDefaultToolkit().getImage(ChangePinViaPukDialog.class.getResource("/applogo.png")));
        setLocationByPlatform(true);

        lblChangePinSubtitle.setFont(new java.awt.Font("Ubuntu", java.awt.Font.BOLD, 15)); // NOI18N
        lblChangePinSubtitle.setText(bundle.getString("changepinviapuk.label.subtitle")); // NOI18N

        lblEnterPuk.setText(bundle.getString("changepinviapuk.label.enter_puk")); // NOI18N

        // Initial hint about the PIN rules; initiateCustomStringForFS may replace it later.
        lblNewPinDescription.setText(bundle.getString("changepin.label.new_pin_description")); // NOI18N

        lblEnterNewPin.setText(bundle.getString("changepin.label.enter_new_pin")); // NOI18N

        lblConfirmNewPin.setText(bundle.getString("changepin.label.confirm_new_pin")); // NOI18N

        btnChangePinOk.setText(bundle.getString("button.ok")); // NOI18N
        btnCancelPin.setText(bundle.getString("button.cancel")); // NOI18N

        btnChangePinOk.addActionListener(this::btnChangePinOkActionPerformed);
        btnCancelPin.addActionListener(this::btnCancelPinActionPerformed);

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        // Each label sits on the left and its 68-pixel password field on the right, with a
        // stretchable gap between them; the description label prefers 322 pixels and sets the
        // usual width.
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
                                                        .addComponent(jpfEnterNewPin, javax.swing.GroupLayout.Alignment.TRAILING, javax.swing.GroupLayout.PREFERRED_SIZE, 68, javax.swing.GroupLayout.PREFERRED_SIZE)
                                                        .addComponent(jpfConfirmNewPin, javax.swing.GroupLayout.Alignment.TRAILING, javax.swing.GroupLayout.PREFERRED_SIZE, 68, javax.swing.GroupLayout.PREFERRED_SIZE)))
                                        .addComponent(jSeparator1)
                                        .addComponent(lblChangePinSubtitle, javax.swing.GroupLayout.PREFERRED_SIZE, 196, javax.swing.GroupLayout.PREFERRED_SIZE)
                                        .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                                                .addComponent(btnChangePinOk)
                                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                                                .addComponent(btnCancelPin))
                                        .addGroup(layout.createSequentialGroup()
                                                .addComponent(lblEnterPuk)
                                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                                .addComponent(jpfEnterPuk, javax.swing.GroupLayout.PREFERRED_SIZE, 68, javax.swing.GroupLayout.PREFERRED_SIZE))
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
                                        .addComponent(lblEnterPuk)
                                        .addComponent(jpfEnterPuk, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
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

        // Sizes the dialog to the preferred sizes of the layout.
        pack();
    }

    /**
     * Closes without touching the card; DISPOSE_ON_CLOSE gives the window's close button the same
     * effect.
     */
    private void btnCancelPinActionPerformed(ActionEvent evt) {
        dispose();
    }

    /**
     * Checks run in a fixed order and stop at the first failure: PUK present, new PIN present,
     * confirmation present, both PINs equal, length 4 to 8, digits only. For example, a new PIN
     * and confirmation of "12a4" pass the match and length checks (4 characters) and are rejected
     * by the digit check. The PUK is only checked for being non-empty; the card decides whether it
     * is correct.
     */
    private void btnChangePinOkActionPerformed(ActionEvent evt) {
        if (jpfEnterPuk.getPassword().length == 0) {
            JOptionPane.showMessageDialog(this, rbundle.getString("changepinviapuk.error_msg.enter_puk"), rbundle.getString("changepinviapuk.error_msg.enter_puk"), JOptionPane.ERROR_MESSAGE);
            jpfEnterPuk.requestFocus();
            return;
        }
        if (jpfEnterNewPin.getPassword().length == 0) {
            JOptionPane.showMessageDialog(this, rbundle.getString("changepinviapuk.error_msg.enter_new_pin"), rbundle.getString("changepinviapuk.error_msg.enter_new_pin"), JOptionPane.ERROR_MESSAGE);
            jpfEnterNewPin.requestFocus();
            return;
        }
        if (jpfConfirmNewPin.getPassword().length == 0) {
            JOptionPane.showMessageDialog(this, rbundle.getString("changepinviapuk.error_msg.confirm_new_pin"), rbundle.getString("changepinviapuk.error_msg.confirm_new_pin"), JOptionPane.ERROR_MESSAGE);
            jpfConfirmNewPin.requestFocus();
            return;
        }
        // Compares the char arrays element by element; because this runs before the length and
        // digit checks, mismatched input of any length reports the mismatch first.
        if (!Arrays.equals(jpfEnterNewPin.getPassword(), jpfConfirmNewPin.getPassword())) {
            JOptionPane.showMessageDialog(this, rbundle.getString("changepinviapuk.error_msg.pin_dont_match"), rbundle.getString("changepinviapuk.error_msg.pin_dont_match"), JOptionPane.ERROR_MESSAGE);
            jpfEnterNewPin.requestFocus();
            jpfEnterNewPin.selectAll();
            return;
        }

        // Bounds are inclusive: 4 and 8 characters pass, 3 and 9 fail. The PIN description text
        // doubles as the error message.
        if (jpfEnterNewPin.getPassword().length < 4 || jpfEnterNewPin.getPassword().length > 8) {
            JOptionPane.showMessageDialog(this, rbundle.getString("changepin.label.new_pin_description"), rbundle.getString("changepin.label.new_pin_description"), JOptionPane.ERROR_MESSAGE);
            jpfEnterNewPin.requestFocus();
            jpfEnterNewPin.selectAll();
            return;
        }

        String newPinString = new String(jpfEnterNewPin.getPassword());
        // The pattern also matches an empty string, but empty input was rejected above, so this
        // fails only on a non-digit character.
        if (!newPinString.matches("[0-9]*")) {
            JOptionPane.showMessageDialog(this, rbundle.getString("changepin.label.new_pin_description"), rbundle.getString("changepin.label.new_pin_description"), JOptionPane.ERROR_MESSAGE);
            jpfEnterNewPin.requestFocus();
            jpfEnterNewPin.selectAll();
            return;
        }

        // Each getPassword call returns a new array; these two are captured by the worker and
        // passed to resetPin.
        char[] puk = jpfEnterPuk.getPassword();
        char[] newPin = jpfEnterNewPin.getPassword();
        // Runs the reset off the event thread; every outcome becomes a ProgressBarModel whose
        // message and type ProgressBarDialog shows when the worker is done.
        SwingWorker<ProgressBarModel, String> worker = new SwingWorker<ProgressBarModel, String>() {

            @Override
            protected ProgressBarModel doInBackground() throws Exception {

                try {
                    // Reset the PIN using the PUK
                    firePropertyChange("currentOperation", null, rbundle.getString("changepinviapuk.info_msg.changing_pin"));

                    card.resetPin(puk, newPin);

                    firePropertyChange("currentOperation", null, rbundle.getString("changepinviapuk.info_msg.pin_changed"));

                } catch (InvalidPinException ex) {
                    // A rejected PUK maps to the incorrect-PUK message; this dialog stays open so
                    // the user can try again.
                    logger.error("", ex);
                    return new ProgressBarModel(rbundle.getString("changepuk.error_msg.incorrect_puk"), JOptionPane.ERROR_MESSAGE);

                } catch (PinLockedException ex) {
                    // A locked PUK maps to the locked message, and this dialog also stays open.
                    logger.error("", ex);
                    return new ProgressBarModel(rbundle.getString("changepuk.error_msg.puk_locked"), JOptionPane.ERROR_MESSAGE);

                } catch (Exception ex) {
                    // Every other exception, including the NullPointerException from an unset
                    // card, maps to the message under the pin_len key.
                    logger.error("", ex);
                    return new ProgressBarModel(rbundle.getString("changepuk.error_msg.pin_len"), JOptionPane.ERROR_MESSAGE);

                }
                // Switches ProgressBarDialog's bar from indeterminate to full.
                setProgress(100);

                // Reached only on success. dispose goes through invokeLater because this method
                // runs on a worker thread, not the event thread.
                SwingUtilities.invokeLater(ChangePinViaPukDialog.this::dispose);

                return new ProgressBarModel(rbundle.getString("changepin.info_msg.pin_changed"), JOptionPane.INFORMATION_MESSAGE);
            }
        };

        // ProgressBarDialog is modal and starts the worker when it is shown, so setVisible blocks
        // this handler until that dialog disposes itself after the worker finishes.
        ProgressBarDialog pbd = new ProgressBarDialog(worker);
        pbd.setLocationRelativeTo(this);
        pbd.setVisible(true);
    }

    
    /**
     * Refreshes the card first and then the main screen; card must already be set through
     * refreshCardInfo.
     */
    public void doTheRefresh() {
        card.refreshCard();
        mpanel.getMainScreen().refresh();
    }

    
    public void setCrdName(String name) {
        this.crdName = name;
    }

    
    /**
     * Swaps in the FS variant of the PIN hint when the card name contains "FS USB", matching case
     * exactly. The OK handler's 4-to-8-digit rule stays the same either way. setCrdName must be
     * called first, or contains throws NullPointerException.
     */
    public void initiateCustomStringForFS() {
        ResourceBundle bundle = ResourceBundle.getBundle("translations");
        if (crdName.contains("FS USB")) {
            lblNewPinDescription.setText(bundle.getString("changepin.label.new_pin_description_fs"));
        }
    }

    
    /**
     * Only stores the reference; no label is updated.
     */
    public void refreshCardInfo(Card c) {
        card = c;
    }

    /**
     * Assigned in initComponents and read by the OK handler and initiateCustomStringForFS.
     */
    private javax.swing.JButton btnChangePinOk;
    private javax.swing.JPasswordField jpfConfirmNewPin;
    private javax.swing.JPasswordField jpfEnterNewPin;
    private javax.swing.JPasswordField jpfEnterPuk;
    private javax.swing.JLabel lblNewPinDescription;
}
