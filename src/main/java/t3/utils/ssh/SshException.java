package t3.utils.ssh;

/**
 * A failure to open an SSH session or one of its port forwardings.
 */
public class SshException extends Exception {

    private static final long serialVersionUID = 1L;

    public SshException(String message) {
        super(message);
    }
}
