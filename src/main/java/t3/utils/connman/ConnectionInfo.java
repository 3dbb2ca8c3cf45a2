/*
 * Holds the settings that describe one connection: servers and connection mode, read preference,
 * authentication, SSH tunnel and TLS. Text setters store null as an empty string, some also trim,
 * and password setters keep their own copy of the given chars. The nested enums turn saved or
 * typed text back into modes, each falling back to a default on unknown text.
 * getTmpCertPathForShell writes the extracted certificate to a temporary file once per
 * certificate. equals and hashCode compare a key built from the identifying settings only.
 */
package t3.utils.connman;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.google.common.base.Strings;

import t3.utils.connman.ServerDescription.DBServerDescription;
import t3.utils.ssl.CertificateUsagePreference;

/**
 * The settings of one connection: servers, authentication, SSH tunnel, TLS and display.
 */
public class ConnectionInfo {

    /**
     * isOverrideKerberosDefaults treats this name, or an empty name, as not overridden.
     */
    private static final String KERBEROS_SERVICE_NAME_DEFAULT = "mongodb";
    private static final String DEFAULT_AUTH_DB = "admin";
    /**
     * The user database for the KERBEROS, LDAP and X509 modes, whatever userDB holds.
     */
    private static final String EXTERNAL_AUTH_DB = "$external";

    /**
     * DEFAULT and PRIMARY share the URI text "primary", but fromString never returns DEFAULT for
     * it.
     */
    public enum READ_PREFERENCE {
        DEFAULT("primary"),
        PRIMARY("primary"),
        PRIMARY_PREFERRED("primaryPreferred"),
        SECONDARY("secondary"),
        SECONDARY_PREFERRED("secondaryPreferred"),
        NEAREST("nearest");

        private final String uriString;

        READ_PREFERENCE(String uriString) {
            this.uriString = uriString;
        }

        /**
         * The value of the URI option readPreference.
         */
        public String toUriString() {
            return uriString;
        }

        /**
         * Reads a read preference mode as the driver and the URI name it; unknown text gives DEFAULT.
         */
        public static READ_PREFERENCE fromString(String text) {
            for (READ_PREFERENCE preference : values()) {
                // Matching is case-insensitive on trimmed text, with null read as empty; DEFAULT
                // is skipped, so "primary" gives PRIMARY and " SecondaryPreferred " gives
                // SECONDARY_PREFERRED.
                if (preference != DEFAULT && preference.uriString.equalsIgnoreCase(Strings.nullToEmpty(text).trim())) {
                    return preference;
                }
            }
            return DEFAULT;
        }
    }

    public enum AUTHENTICATION_MODES {
        NONE, NORMAL, KERBEROS, LDAP, X509
    }

    /**
     * DIRECT talks to the first server only, MULTI to all the servers (replica set or routers).
     */
    public enum CONNECTION_MODE {
        DIRECT, MULTI;

        /**
         * The inverse of {@link #toString()}; unknown text gives DIRECT.
         */
        public static CONNECTION_MODE fromString(String text) {
            for (CONNECTION_MODE mode : values()) {
                // Compares with the constant's name in any case, so " multi " gives MULTI.
                if (mode.toString().equalsIgnoreCase(text.trim())) {
                    return mode;
                }
            }
            return DIRECT;
        }
    }

    public enum SSH_AUTH_MODES {
        PASSWORD, PRIVATE_KEY;

        /**
         * The inverse of {@link #toString()}, in any case; unknown text gives PASSWORD.
         */
        public static SSH_AUTH_MODES fromString(String text) {
            for (SSH_AUTH_MODES mode : values()) {
                // Compares with the constant's name, so "private_key" gives PRIVATE_KEY.
                if (mode.toString().equalsIgnoreCase(text.trim())) {
                    return mode;
                }
            }
            return PASSWORD;
        }
    }

    /**
     * The colour a connection is marked with, as "r,g,b" text; empty when none is set.
     */
    public static class ColorStore {
        /**
         * Starts empty, meaning no colour.
         */
        private String rgbString = "";

        public void setColor(String rgbString) {
            // Null becomes empty, and surrounding spaces are trimmed.
            this.rgbString = Strings.nullToEmpty(rgbString).trim();
        }

        public String getRGBString() {
            return rgbString;
        }
    }

    /**
     * Never null: setName stores null as an empty string.
     */
    private String name = "";
    private final ColorStore colorStore = new ColorStore();
    /**
     * Read by toShortString, and through it by equals and hashCode.
     */
    private List<DBServerDescription> serverDescriptionList = new ArrayList<>();
    private CONNECTION_MODE connectionMode = CONNECTION_MODE.DIRECT;
    private READ_PREFERENCE readPreference = READ_PREFERENCE.DEFAULT;
    private int advancedMaxConnectionIdleTime = 0;
    /**
     * Built by setVisibleDatabases, so it holds no empty or untrimmed names.
     */
    private String[] visibleDatabases = new String[0];

    private AUTHENTICATION_MODES authenticationMode = AUTHENTICATION_MODES.NONE;
    private String userName = "";
    /**
     * Holds a copy made by setUserPassword; null arrives as an empty array.
     */
    private char[] userPassword = new char[0];
    private boolean userPasswordProvided = false;
    /**
     * The NORMAL mode's user database, admin until set.
     */
    private String userDB = DEFAULT_AUTH_DB;
    private String kerberosServiceName = KERBEROS_SERVICE_NAME_DEFAULT;
    private String kerberosRealm = "";
    private String kerberosKDC = "";

    private boolean useSSH = false;
    private String sshAddress = "";
    /**
     * The SSH default, also restored by setSshPort on bad input.
     */
    private int sshPort = 22;
    private SSH_AUTH_MODES sshAuthMode = SSH_AUTH_MODES.PASSWORD;
    private String sshUserName = "";
    private char[] sshPassword = new char[0];
    private String sshPrivateKeyPath = "";
    private char[] sshPrivateKeyPassword = new char[0];
    private boolean useSshPrivateKeyPassword = true;

    private boolean useSSL = false;
    /**
     * The TLS certificate policy used unless another one is set.
     */
    private CertificateUsagePreference certificateUsagePreference = CertificateUsagePreference.ACCEPT_SELF_SIGNED;
    private String rootCACertPath = "";
    private String clientCertPath = "";
    private char[] clientCertPassword = new char[0];
    private boolean useClientCertPassword = false;
    /**
     * Null until set; getTmpCertPathForShell throws while it is null.
     */
    private byte[] extractedCertificateBytes;
    /**
     * Caches the file written for the current bytes; setExtractedCertificateBytes resets it.
     */
    private Path tmpCertPathForShell;

    private static char[] copy(char[] chars) {
        // Arrays.copyOf gives a separate array, so clearing the caller's array later does not
        // change the stored password; null gives an empty array.
        return chars == null ? new char[0] : Arrays.copyOf(chars, chars.length);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = Strings.nullToEmpty(name);
    }

    public ColorStore getColorStore() {
        return colorStore;
    }

    /**
     * The servers as a short text, e.g. "host1:27017,host2:27017".
     */
    public String toShortString() {
        // Joins each server's String.valueOf text with commas; an empty list gives an empty
        // string.
        return String.join(",", serverDescriptionList.stream().map(String::valueOf).toArray(String[]::new));
    }

    public List<DBServerDescription> getServerDescriptionList() {
        return serverDescriptionList;
    }

    public void setServerDescriptionList(List<DBServerDescription> serverDescriptionList) {
        this.serverDescriptionList = serverDescriptionList;
    }

    public CONNECTION_MODE getConnectionMode() {
        return connectionMode;
    }

    public void setConnectionMode(CONNECTION_MODE connectionMode) {
        this.connectionMode = connectionMode;
    }

    public READ_PREFERENCE getReadPreference() {
        return readPreference;
    }

    public void setReadPreference(READ_PREFERENCE readPreference) {
        this.readPreference = readPreference;
    }

    public int getAdvancedMaxConnectionIdleTime() {
        return advancedMaxConnectionIdleTime;
    }

    public void setAdvancedMaxConnectionIdleTime(int advancedMaxConnectionIdleTime) {
        this.advancedMaxConnectionIdleTime = advancedMaxConnectionIdleTime;
    }

    /**
     * The databases always shown for this connection, even when the server does not list them.
     */
    public String[] getVisibleDatabases() {
        return visibleDatabases;
    }

    public String getVisibleDatabasesAsString() {
        // The form setVisibleDatabases reads back: names ["a","b"] give "a,b".
        return String.join(",", visibleDatabases);
    }

    /**
     * Sets the visible databases from a comma separated list.
     */
    public void setVisibleDatabases(String databases) {
        // Splits on commas, trims, and drops empty entries: " a, ,b ," gives ["a","b"], and null
        // or "" gives an empty array.
        visibleDatabases = Arrays.stream(Strings.nullToEmpty(databases).split(","))
                .map(String::trim)
                .filter(db -> !db.isEmpty())
                .toArray(String[]::new);
    }

    public AUTHENTICATION_MODES getAuthenticationMode() {
        return authenticationMode;
    }

    public void setAuthenticationMode(AUTHENTICATION_MODES authenticationMode) {
        this.authenticationMode = authenticationMode;
    }

    public boolean isUseAuthentication() {
        // True for every mode except NONE.
        return authenticationMode != AUTHENTICATION_MODES.NONE;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = Strings.nullToEmpty(userName);
    }

    public char[] getUserPassword() {
        return userPassword;
    }

    /**
     * @param provided whether the user gave a password (Kerberos, for one, can go without)
     */
    public void setUserPassword(char[] userPassword, boolean provided) {
        this.userPassword = copy(userPassword);
        // Stored apart from the chars, so an empty password that was given can be told from one
        // that was not.
        this.userPasswordProvided = provided;
    }

    public boolean isUserPasswordProvided() {
        return userPasswordProvided;
    }

    /**
     * The database a NORMAL user is defined in.
     */
    public String getNormalAuthUserDB() {
        return userDB;
    }

    public void setUserDB(String userDB) {
        this.userDB = Strings.nullToEmpty(userDB);
    }

    /**
     * The database the user authenticates against: $external for Kerberos, LDAP and X.509.
     */
    public String getAuthenticationDB() {
        // KERBEROS, LDAP and X509 use $external, while NONE and NORMAL use userDB.
        switch (authenticationMode) {
            case KERBEROS:
            case LDAP:
            case X509:
                return EXTERNAL_AUTH_DB;
            default:
                return userDB;
        }
    }

    public static String getKerberosServiceNameDefault() {
        return KERBEROS_SERVICE_NAME_DEFAULT;
    }

    public String getKerberosServiceName() {
        return kerberosServiceName;
    }

    public void setKerberosServiceName(String kerberosServiceName) {
        this.kerberosServiceName = Strings.nullToEmpty(kerberosServiceName);
    }

    public String getKerberosRealm() {
        return kerberosRealm;
    }

    public void setKerberosRealm(String kerberosRealm) {
        this.kerberosRealm = Strings.nullToEmpty(kerberosRealm);
    }

    public String getKerberosKDC() {
        return kerberosKDC;
    }

    public void setKerberosKDC(String kerberosKDC) {
        this.kerberosKDC = Strings.nullToEmpty(kerberosKDC);
    }

    /**
     * True when a service name, realm or KDC other than the defaults is set.
     */
    public boolean isOverrideKerberosDefaults() {
        // Service "mongodb" or "" with empty realm and KDC gives false; any non-empty realm or
        // KDC, or service "HTTP", gives true.
        return !kerberosRealm.isEmpty() || !kerberosKDC.isEmpty()
                || !(kerberosServiceName.isEmpty() || KERBEROS_SERVICE_NAME_DEFAULT.equals(kerberosServiceName));
    }

    public boolean isUseSSH() {
        return useSSH;
    }

    public void setUseSSH(boolean useSSH) {
        this.useSSH = useSSH;
    }

    public String getSshAddress() {
        return sshAddress;
    }

    public void setSshAddress(String sshAddress) {
        this.sshAddress = Strings.nullToEmpty(sshAddress).trim();
    }

    public int getSshPort() {
        return sshPort;
    }

    /**
     * Takes the port as typed; empty or invalid text gives the SSH default, 22.
     */
    public void setSshPort(String sshPort) {
        try {
            // " 2222 " gives 2222, and "" or "abc" gives 22; the number's range is not checked, so
            // "0" is stored as 0.
            this.sshPort = Integer.parseInt(Strings.nullToEmpty(sshPort).trim());
        } catch (NumberFormatException ex) {
            this.sshPort = 22;
        }
    }

    public SSH_AUTH_MODES getSshAuthMode() {
        return sshAuthMode;
    }

    public void setSshAuthMode(SSH_AUTH_MODES sshAuthMode) {
        this.sshAuthMode = sshAuthMode;
    }

    public String getSshUserName() {
        return sshUserName;
    }

    public void setSshUserName(String sshUserName) {
        this.sshUserName = Strings.nullToEmpty(sshUserName);
    }

    public char[] getSSHPassword() {
        return sshPassword;
    }

    /**
     * @param provided as for {@link #setUserPassword(char[], boolean)}
     */
    public void setSshPassword(char[] sshPassword, boolean provided) {
        this.sshPassword = copy(sshPassword);
    }

    public String getSshPrivateKeyPath() {
        return sshPrivateKeyPath;
    }

    public void setSshPrivateKeyPath(String sshPrivateKeyPath) {
        this.sshPrivateKeyPath = Strings.nullToEmpty(sshPrivateKeyPath);
    }

    public char[] getSshPrivateKeyPassword() {
        return sshPrivateKeyPassword;
    }

    /**
     * @param provided as for {@link #setUserPassword(char[], boolean)}
     */
    public void setSshPrivateKeyPassword(char[] sshPrivateKeyPassword, boolean provided) {
        this.sshPrivateKeyPassword = copy(sshPrivateKeyPassword);
    }

    public boolean isUseSshPrivateKeyPassword() {
        return useSshPrivateKeyPassword;
    }

    public void setUseSshPrivateKeyPassword(boolean useSshPrivateKeyPassword) {
        this.useSshPrivateKeyPassword = useSshPrivateKeyPassword;
    }

    public boolean isUseSSL() {
        return useSSL;
    }

    public void setUseSSL(boolean useSSL) {
        this.useSSL = useSSL;
    }

    public CertificateUsagePreference getCertificateUsagePreference() {
        return certificateUsagePreference;
    }

    public void setCertificateUsagePreference(CertificateUsagePreference certificateUsagePreference) {
        this.certificateUsagePreference = certificateUsagePreference;
    }

    public String getRootCACertPath() {
        return rootCACertPath;
    }

    public void setRootCACertPath(String rootCACertPath) {
        this.rootCACertPath = Strings.nullToEmpty(rootCACertPath);
    }

    public String getClientCertPath() {
        return clientCertPath;
    }

    public void setClientCertPath(String clientCertPath) {
        this.clientCertPath = Strings.nullToEmpty(clientCertPath);
    }

    public char[] getClientCertPassword() {
        return clientCertPassword;
    }

    /**
     * @param provided as for {@link #setUserPassword(char[], boolean)}
     */
    public void setClientCertPassword(char[] clientCertPassword, boolean provided) {
        this.clientCertPassword = copy(clientCertPassword);
    }

    public boolean isUseClientCertPassword() {
        return useClientCertPassword;
    }

    public void setUseClientCertPassword(boolean useClientCertPassword) {
        this.useClientCertPassword = useClientCertPassword;
    }

    /**
     * The root certificate (PEM) that verified the server when the OS store was used.
     */
    public void setExtractedCertificateBytes(byte[] extractedCertificateBytes) {
        this.extractedCertificateBytes = extractedCertificateBytes;
        // Clearing the cached path makes the next getTmpCertPathForShell write the new bytes to a
        // new file.
        this.tmpCertPathForShell = null;
    }

    /**
     * Writes the extracted certificate into a temporary file for the shell's CA file option.
     */
    public synchronized String getTmpCertPathForShell() throws IOException {
        if (extractedCertificateBytes == null) {
            throw new IOException("No certificate has been extracted from the connection");
        }
        // Writes only on the first call for the current bytes; later calls return the same path.
        if (tmpCertPathForShell == null) {
            Path path = Files.createTempFile("ca", ".pem");
            // The file is removed when the JVM exits normally.
            path.toFile().deleteOnExit();
            Files.write(path, extractedCertificateBytes);
            tmpCertPathForShell = path;
        }
        return tmpCertPathForShell.toAbsolutePath().toString();
    }

    /**
     * Settings are equal when they name the same connection: name, servers, user and tunnel.
     * Passwords are left out, since a connection opened from a saved one may have them typed in.
     */
    @Override
    public boolean equals(Object other) {
        // Two settings are equal when their key lists are equal element by element.
        return other instanceof ConnectionInfo && key().equals(((ConnectionInfo) other).key());
    }

    @Override
    public int hashCode() {
        // Built from the same key as equals, so equal settings hash alike.
        return key().hashCode();
    }

    private List<Object> key() {
        // Servers take part through the toShortString text; passwords, Kerberos options,
        // certificate paths, colour, visible databases and idle time are left out.
        return Arrays.asList(name, toShortString(), connectionMode, readPreference, authenticationMode, userName, userDB,
                useSSH, sshAddress, sshPort, sshUserName, useSSL);
    }
}
