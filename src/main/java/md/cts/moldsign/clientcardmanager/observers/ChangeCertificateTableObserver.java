package md.cts.moldsign.clientcardmanager.observers;

/**
 * Lets holders of a certificate table tell a parent that the displayed data changed.
 */
public interface ChangeCertificateTableObserver {
    /**
     * Should be called when something in the table changes, such as currently displayed table changes
     */
    public void onTableDataChange();
}
