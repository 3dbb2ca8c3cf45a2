package t3.utils.connman;

/**
 * A failure of the connection layer, with a message that can be shown to the user.
 */
public class ConnectionManagerException extends Exception {

    private static final long serialVersionUID = 1L;

    public ConnectionManagerException(String message) {
        super(message);
    }

    public ConnectionManagerException(Exception cause) {
        super(cause.getMessage(), cause);
    }

    /**
     * Sets the cause and returns this exception, so it can be thrown in one statement.
     */
    public ConnectionManagerException withCause(Throwable cause) {
        initCause(cause);
        return this;
    }
}
