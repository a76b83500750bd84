package md.cts.moldsign.clientcardmanager.ui.configuration.popups;

/**
 * Interface to be implemented by tabs within the Configuration popup. Will have the saving logic for their associated tabs.
 */
public interface ConfigurationSaveInterface {

    /**
     * Called on the event thread once per OK press, before the dialog closes.
     */
    void onSaveConfiguration();
}
