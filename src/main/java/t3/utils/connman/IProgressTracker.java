package t3.utils.connman;

/**
 * Receives the steps of a long operation (e.g. connecting) so they can be shown to the user.
 * A step is open from {@link #next(String)} or {@link #start(String)} until it succeeds or fails.
 */
public interface IProgressTracker {

    /**
     * Closes the open step as succeeded, if any, and opens a new one.
     */
    void next(String message);

    /**
     * Opens a new step, leaving the state of earlier steps as it is.
     */
    void start(String message);

    void succeedLast();

    void failLast();

    void failLast(Throwable cause);

    /**
     * Closes the open step as succeeded and ends the operation with the given message.
     */
    void done(String message);
}
