/*
 * Shows a modal progress window for one SwingWorker and reports the worker's result. Showing the
 * dialog registers it as the worker's listener and starts the worker. Property events then drive
 * the label, the title and the bar. When the worker reaches DONE, the returned ProgressBarModel is
 * shown in a message box and the dialog disposes itself. Because the dialog is modal, the caller's
 * setVisible(true) returns only after that.
 */
package md.cts.moldsign.clientcardmanager.ui.popups;

import java.awt.Frame;
import java.awt.Toolkit;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.concurrent.ExecutionException;

import javax.swing.JOptionPane;
import javax.swing.SwingWorker;

import md.cts.moldsign.clientcardmanager.models.ProgressBarModel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProgressBarDialog extends javax.swing.JDialog implements PropertyChangeListener {

    private static final Logger logger = LoggerFactory.getLogger(ProgressBarDialog.class);
    /**
     * A SwingWorker runs only once, so each dialog serves a single operation.
     */
    private final SwingWorker<ProgressBarModel, String> worker;

    public ProgressBarDialog(SwingWorker<ProgressBarModel, String> worker) {
        // No owner, with modal set to true; the bar stays indeterminate until the first progress
        // event.
        super((Frame) null, true);
        initComponents();
        progressBar.setIndeterminate(true);
        this.worker = worker;
    }

    
    /**
     * SwingWorker delivers these events on the event thread; the three property names are handled
     * independently of each other.
     */
    public void propertyChange(PropertyChangeEvent evt) {

        if ("progress".equals(evt.getPropertyName())) {

            // Any progress value fixes the bar at that value, for example 100 from
            // setProgress(100) fills it completely.
            int progress = (int) evt.getNewValue();
            progressBar.setIndeterminate(false);
            progressBar.setValue(progress);
        }

        if ("currentOperation".equals(evt.getPropertyName())) {

            String message = (String) evt.getNewValue();
            lblCurrentOperation.setText(message);
            this.setTitle(message);
        }

        // The state property also fires for STARTED, where neither check below matches.
        if ("state".equals(evt.getPropertyName())) {
            SwingWorker<ProgressBarModel, String> source = (SwingWorker<ProgressBarModel, String>) evt.getSource();
            // isDone is also true after cancellation, so the cancel case is excluded here and
            // handled below.
            if (source.isDone() && !source.isCancelled()) {

                try {
                    // get does not block here because the worker is done. A null result closes the
                    // dialog without a message, and an exception thrown by doInBackground arrives
                    // as ExecutionException.
                    ProgressBarModel result = source.get();

                    if (result != null) {
                        JOptionPane.showMessageDialog(this, result.getMessage(), result.getMessage(), result.getMessageType());
                    }

                } catch (InterruptedException | ExecutionException ex) {
                    logger.error("", ex);
                    JOptionPane.showMessageDialog(this, ex.getMessage(), "The operation failed", JOptionPane.ERROR_MESSAGE);
                }

                // The listener is removed before dispose so that later worker events do not reach
                // the closed dialog.
                source.removePropertyChangeListener(this);
                dispose();

            }
            if (source.isCancelled()) {
                JOptionPane.showMessageDialog(this, "Operation canceled", "The operation was canceled", JOptionPane.ERROR_MESSAGE);
                source.removePropertyChangeListener(this);
                dispose();
            }
        }

    }

    @SuppressWarnings("unchecked")
    
    private void initComponents() {

        progressBar = new javax.swing.JProgressBar();
        lblCurrentOperation = new javax.swing.JLabel();

        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setIconImage(Toolkit.getDefaultToolkit().getImage(ProgressBarDialog.class.getResource("/applogo.png")));
        addComponentListener(new java.awt.event.ComponentAdapter() {
            public void componentShown(java.awt.event.ComponentEvent evt) {
                onDialogShow(evt);
            }
        });

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
                layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                        .addGroup(layout.createSequentialGroup()
                                .addContainerGap()
                                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING, false)
                                        .addComponent(progressBar, javax.swing.GroupLayout.DEFAULT_SIZE, 268, Short.MAX_VALUE)
                                        .addComponent(lblCurrentOperation, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                                .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
        layout.setVerticalGroup(
                layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                        .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                                .addContainerGap(25, Short.MAX_VALUE)
                                .addComponent(lblCurrentOperation)
                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                                .addComponent(progressBar, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                                .addContainerGap())
        );

        pack();
    }

    /**
     * Registers the listener before execute so that no worker event is missed; because this runs
     * from componentShown, the worker starts only once the modal dialog is visible.
     */
    private void onDialogShow(java.awt.event.ComponentEvent evt) {
        worker.addPropertyChangeListener(this);
        worker.execute();
    }

    private javax.swing.JLabel lblCurrentOperation;
    private javax.swing.JProgressBar progressBar;
}
