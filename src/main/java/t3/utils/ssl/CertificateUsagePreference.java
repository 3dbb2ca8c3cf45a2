package t3.utils.ssl;

/**
 * Where the certificates that verify a TLS server come from.
 */
public enum CertificateUsagePreference {
    /** Any server certificate is accepted, self-signed ones included. */
    ACCEPT_SELF_SIGNED,
    /** The root CA certificate(s) are read from a file. */
    FROM_FILE,
    /** The certificate store of the operating system (or the JVM) is used. */
    FROM_OS;

    /**
     * The inverse of {@link #toString()}; unknown text gives the default, {@link #ACCEPT_SELF_SIGNED}.
     */
    public static CertificateUsagePreference fromString(String text) {
        for (CertificateUsagePreference preference : values()) {
            if (preference.toString().equalsIgnoreCase(text.trim())) {
                return preference;
            }
        }
        return ACCEPT_SELF_SIGNED;
    }
}
