package t3.utils.properties;

/**
 * The configured shell executable is not set or does not exist.
 */
public class ShellExecutableNotFoundException extends Exception {

    private static final long serialVersionUID = 1L;

    public ShellExecutableNotFoundException(String message) {
        super(message);
    }
}
