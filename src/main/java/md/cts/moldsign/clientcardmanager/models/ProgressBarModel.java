package md.cts.moldsign.clientcardmanager.models;

/**
 * The outcome of a background operation that ProgressBarDialog shows: a message and its JOptionPane message type.
 */
public final class ProgressBarModel {

    private final String message;
    private final int messageType;

    public ProgressBarModel(String message, int messageType) {
        this.message = message;
        this.messageType = messageType;
    }

    public String getMessage() {
        return message;
    }

    public int getMessageType() {
        return messageType;
    }
}
