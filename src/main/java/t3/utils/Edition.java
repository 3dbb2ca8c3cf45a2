package t3.utils;

/**
 * The edition of the application.
 */
public class Edition {

    public static boolean isEnterprise() {
        return false;
    }
}
