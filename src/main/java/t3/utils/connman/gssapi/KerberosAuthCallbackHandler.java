package t3.utils.connman.gssapi;

import java.util.Arrays;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;

/**
 * Answers the Kerberos login module with the user name and password of the connection being
 * opened, instead of prompting. JAAS creates it by its class name (the security property
 * auth.login.defaultCallbackHandler), so the credentials are held statically and cleared after
 * use.
 */
public class KerberosAuthCallbackHandler implements CallbackHandler {

    private static volatile String username;
    private static volatile char[] password;

    public static void setUsername(String name) {
        username = name;
    }

    public static void setPasswordChars(char[] chars) {
        password = chars == null ? null : Arrays.copyOf(chars, chars.length);
    }

    public static synchronized void clearSensitiveInformation() {
        username = null;
        if (password != null) {
            Arrays.fill(password, '\0');
            password = null;
        }
    }

    @Override
    public void handle(Callback[] callbacks) throws UnsupportedCallbackException {
        for (Callback callback : callbacks) {
            if (callback instanceof NameCallback) {
                ((NameCallback) callback).setName(username);
            } else if (callback instanceof PasswordCallback) {
                ((PasswordCallback) callback).setPassword(password);
            } else {
                throw new UnsupportedCallbackException(callback);
            }
        }
    }
}
