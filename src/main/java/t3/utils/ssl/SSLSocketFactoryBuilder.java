/*
 * Turns a set of builder options into an SSLSocketFactory. The caller chains init(), the with/use
 * methods and then build(). Each trust method overwrites the single trust field, so the last one
 * called wins. build() creates the SSLContext for the chosen protocol and adds key managers only
 * when a key path was given. Its one trust manager comes from createTrustManager: an accept-all
 * manager, or a JDK default manager over certificates from a file or over the operating system's
 * root store. The last two are wrapped when a reporter is set, so the reporter hears which root
 * verified the server. Checked failures leave as IncorrectPasswordException or BuildError.
 */
package t3.utils.ssl;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.EncryptedPrivateKeyInfo;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509ExtendedTrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Builds the socket factory of a TLS connection: which server certificates are trusted, an
 * optional client key and certificate, and an optional reporter of the root certificate that
 * verified the server.
 */
public class SSLSocketFactoryBuilder {

    /**
     * The client key could not be decrypted with the given password.
     */
    public static class IncorrectPasswordException extends Exception {
        private static final long serialVersionUID = 1L;

        public IncorrectPasswordException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    /**
     * The factory could not be built, e.g. a certificate file is missing or unreadable.
     */
    public static class BuildError extends Exception {
        private static final long serialVersionUID = 1L;

        public BuildError(String message, Throwable cause) {
            super(message, cause);
        }
    }

    /**
     * Selects the branch in createTrustManager. SELF_SIGNED is the initial value, so a builder
     * with no trust call accepts every server.
     */
    private enum Trust { SELF_SIGNED, FILES, OS }

    /**
     * Matches one PEM block. Group 1 is the label and group 2 the Base64 body. The backreference
     * requires the END label to equal the BEGIN label. The body may not contain '-', a character
     * the Base64 alphabet does not use.
     */
    private static final Pattern PEM_BLOCK = Pattern.compile("-----BEGIN ([A-Z ]+)-----([^-]+)-----END \\1-----");

    /**
     * Passed to SSLContext.getInstance; an unknown name leaves build() as a BuildError wrapping
     * the NoSuchAlgorithmException.
     */
    private String protocol = "TLS";
    /**
     * A null keyPath means build() creates no key managers; keyPassword is then unused.
     */
    private String keyPath;
    private char[] keyPassword;
    private Trust trust = Trust.SELF_SIGNED;
    private String caPath;
    /**
     * Null means the JDK trust manager is used without the reporting wrapper.
     */
    private Consumer<Certificate> certificateReporter;

    private SSLSocketFactoryBuilder() {
    }

    public static SSLSocketFactoryBuilder init() {
        return new SSLSocketFactoryBuilder();
    }

    public SSLSocketFactoryBuilder withSSLProtocol(String protocol) {
        this.protocol = protocol;
        return this;
    }

    /**
     * The client's private key and certificate: a PKCS#12 file (.p12, .pfx) or a PEM file holding
     * the certificate and the (optionally encrypted) private key.
     */
    public SSLSocketFactoryBuilder withKey(String path, char[] password) {
        this.keyPath = path;
        // The clone keeps later changes to the caller's array, such as wiping it, from reaching
        // the builder. A null password becomes an empty array, so the key store and PBE calls
        // always get an array.
        this.keyPassword = password == null ? new char[0] : password.clone();
        return this;
    }

    /**
     * Trusts the CA certificate(s) of the given PEM or DER file.
     */
    public SSLSocketFactoryBuilder useCertificateFiles(String caPath) {
        // The file is read only at build(), so a missing file shows up there and not here.
        this.trust = Trust.FILES;
        this.caPath = caPath;
        return this;
    }

    public SSLSocketFactoryBuilder useOSCertificates() {
        this.trust = Trust.OS;
        return this;
    }

    /**
     * Receives the trusted root certificate that verified the server.
     */
    public SSLSocketFactoryBuilder withCertificateReporter(Consumer<Certificate> reporter) {
        this.certificateReporter = reporter;
        return this;
    }

    public SSLSocketFactoryBuilder acceptSelfSignedCertificates() {
        this.trust = Trust.SELF_SIGNED;
        return this;
    }

    public SSLSocketFactory build() throws IncorrectPasswordException, BuildError {
        try {
            SSLContext context = SSLContext.getInstance(protocol);
            // Key managers are built only when withKey was called. A null SecureRandom lets the
            // context use its default source.
            context.init(keyPath == null ? null : createKeyManagers(), new TrustManager[] { createTrustManager() }, null);
            return context.getSocketFactory();
        } catch (IncorrectPasswordException | BuildError ex) {
            throw ex;
        } catch (GeneralSecurityException | IOException ex) {
            throw new BuildError("Failed to set up the SSL connection", ex);
        }
    }

    private X509TrustManager createTrustManager() throws GeneralSecurityException, IOException, BuildError {
        switch (trust) {
            case FILES: {
                KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
                // load(null, null) makes an empty in-memory store; a store must be loaded before
                // entries can be set.
                store.load(null, null);
                // i numbers the aliases ca0, ca1 and so on, and afterwards tells whether the file
                // held any certificate. A file with none is rejected rather than producing a
                // manager that accepts no server.
                int i = 0;
                for (Certificate certificate : readCertificates(caPath)) {
                    store.setCertificateEntry("ca" + (i++), certificate);
                }
                if (i == 0) {
                    throw new BuildError("No certificate found in the Root CA file " + caPath, null);
                }
                // The JDK default manager does the chain, validity and name checks against just
                // the certificates from the file.
                return reporting(defaultTrustManager(store));
            }
            case OS:
                // osTrustStore returns null on systems other than Windows and macOS, and
                // TrustManagerFactory.init(null) then falls back to the JVM's default trust store.
                return reporting(defaultTrustManager(osTrustStore()));
            default:
                // SELF_SIGNED: no store is read and the certificate reporter is never called.
                return new AcceptAll();
        }
    }

    private static Collection<? extends Certificate> readCertificates(String path) throws IOException, BuildError {
        try (InputStream in = new FileInputStream(path)) {
            // generateCertificates reads every certificate in the stream, PEM or DER. A
            // CertificateException becomes a BuildError naming the file. A missing file leaves as
            // an IOException, which build() wraps.
            return CertificateFactory.getInstance("X.509").generateCertificates(in);
        } catch (CertificateException ex) {
            throw new BuildError("Failed to read the certificate file " + path, ex);
        }
    }

    private static KeyStore osTrustStore() throws GeneralSecurityException, IOException {
        // Example: "Mac OS X" lower-cases to "mac os x", which lacks "win" but contains "mac",
        // giving KeychainStore. A Linux name contains neither and gives null. The "win" test is
        // made first.
        String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        String type = os.contains("win") ? "Windows-ROOT" : os.contains("mac") ? "KeychainStore" : null;
        if (type == null) {
            return null; // the JVM's own trust store
        }
        KeyStore store = KeyStore.getInstance(type);
        // These platform store types are loaded from the system itself, with no stream or
        // password.
        store.load(null, null);
        return store;
    }

    private static X509ExtendedTrustManager defaultTrustManager(KeyStore store) throws GeneralSecurityException {
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        factory.init(store);
        // Only the extended X.509 type is accepted, because ReportingTrustManager forwards the
        // Socket and SSLEngine overloads that only that type declares.
        for (TrustManager manager : factory.getTrustManagers()) {
            if (manager instanceof X509ExtendedTrustManager) {
                return (X509ExtendedTrustManager) manager;
            }
        }
        throw new GeneralSecurityException("No X.509 trust manager available");
    }

    private X509TrustManager reporting(X509ExtendedTrustManager delegate) {
        // Without a reporter the JDK manager is returned unwrapped.
        return certificateReporter == null ? delegate : new ReportingTrustManager(delegate, certificateReporter);
    }

    private KeyManager[] createKeyManagers() throws GeneralSecurityException, IOException, IncorrectPasswordException, BuildError {
        KeyStore store;
        // Lower-casing makes the extension test case-insensitive, so "client.PFX" is read as
        // PKCS#12. Any other name, including one with no extension, is parsed as PEM.
        String lowerPath = keyPath.toLowerCase(Locale.ROOT);
        if (lowerPath.endsWith(".p12") || lowerPath.endsWith(".pfx")) {
            store = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(keyPath)) {
                store.load(in, keyPassword);
            } catch (IOException ex) {
                // Only an IOException caused by UnrecoverableKeyException, which is how a wrong
                // store password surfaces from load, becomes IncorrectPasswordException. Other
                // read errors pass on unchanged.
                if (ex.getCause() instanceof UnrecoverableKeyException) {
                    throw new IncorrectPasswordException(ex.getMessage(), ex);
                }
                throw ex;
            }
        } else {
            // The whole file is read as ASCII text. Every CERTIFICATE block, in file order, goes
            // into the chain. The first block is stored as the certificate of the key and the
            // others follow it.
            String pem = new String(Files.readAllBytes(Paths.get(keyPath)), StandardCharsets.US_ASCII);
            List<Certificate> chain = new ArrayList<>();
            Matcher matcher = PEM_BLOCK.matcher(pem);
            while (matcher.find()) {
                if ("CERTIFICATE".equals(matcher.group(1))) {
                    // The MIME decoder skips the line breaks inside a PEM body, which the basic
                    // decoder would reject.
                    chain.add(CertificateFactory.getInstance("X.509").generateCertificate(
                            new ByteArrayInputStream(Base64.getMimeDecoder().decode(matcher.group(2).trim()))));
                }
            }
            if (chain.isEmpty()) {
                throw new BuildError("No certificate found in " + keyPath, null);
            }
            store = KeyStore.getInstance(KeyStore.getDefaultType());
            store.load(null, null);
            // The key is stored under the alias "client" with the same password, so the
            // KeyManagerFactory below can recover it with keyPassword. readPemPrivateKey throws
            // BuildError if the file holds no usable key.
            store.setKeyEntry("client", readPemPrivateKey(pem), keyPassword, chain.toArray(new Certificate[0]));
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        try {
            // factory.init recovers each key with keyPassword. An UnrecoverableKeyException means
            // the password does not open the key and is reported as IncorrectPasswordException.
            factory.init(store, keyPassword);
        } catch (UnrecoverableKeyException ex) {
            throw new IncorrectPasswordException(ex.getMessage(), ex);
        }
        return factory.getKeyManagers();
    }

    /**
     * Reads a PKCS#8 private key, plain ("PRIVATE KEY") or encrypted ("ENCRYPTED PRIVATE KEY").
     */
    private PrivateKey readPemPrivateKey(String pem) throws GeneralSecurityException, IOException, IncorrectPasswordException, BuildError {
        // Scans the blocks in file order and returns the first PRIVATE KEY or ENCRYPTED PRIVATE
        // KEY block that a key factory accepts. Other labels, such as CERTIFICATE, are skipped by
        // the continue below.
        Matcher matcher = PEM_BLOCK.matcher(pem);
        while (matcher.find()) {
            byte[] der = Base64.getMimeDecoder().decode(matcher.group(2).trim());
            PKCS8EncodedKeySpec spec;
            if ("PRIVATE KEY".equals(matcher.group(1))) {
                spec = new PKCS8EncodedKeySpec(der);
            } else if ("ENCRYPTED PRIVATE KEY".equals(matcher.group(1))) {
                EncryptedPrivateKeyInfo info = new EncryptedPrivateKeyInfo(der);
                try {
                    Cipher cipher = Cipher.getInstance(info.getAlgName());
                    // The algorithm name stored in the encrypted key picks both the cipher and the
                    // secret-key factory. The password becomes the PBE key. The stored algorithm
                    // parameters supply the rest of the decryption setup.
                    cipher.init(Cipher.DECRYPT_MODE, SecretKeyFactory.getInstance(info.getAlgName()).generateSecret(new PBEKeySpec(keyPassword)),
                            info.getAlgParameters());
                    spec = info.getKeySpec(cipher);
                } catch (GeneralSecurityException ex) {
                    // Any failure while decrypting, including an algorithm the platform lacks, is
                    // reported as a wrong password.
                    throw new IncorrectPasswordException("The private key could not be decrypted", ex);
                }
            } else {
                continue;
            }
            // The key type is not read from the key, so RSA, EC and DSA are tried in turn and the
            // first factory that accepts the spec wins. Example: an EC key fails as RSA and is
            // returned by the EC factory. If all three fail, the scan moves on to the next block.
            for (String algorithm : new String[] { "RSA", "EC", "DSA" }) {
                try {
                    return KeyFactory.getInstance(algorithm).generatePrivate(spec);
                } catch (GeneralSecurityException ex) {
                    // try the next algorithm
                }
            }
        }
        // Reached when no block gave a key. This includes files whose key blocks exist but do not
        // parse as RSA, EC or DSA.
        throw new BuildError("No PKCS#8 private key found in " + keyPath, null);
    }

    /**
     * Trusts every server certificate and checks no host name.
     */
    private static class AcceptAll extends X509ExtendedTrustManager {
        /**
         * Each check method returns without throwing, so any chain is accepted, whether
         * self-signed, expired or issued for another host.
         */
        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) {
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) {
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType, Socket socket) {
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType, Socket socket) {
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType, SSLEngine engine) {
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType, SSLEngine engine) {
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            // No issuers are advertised, so a server that asks for a client certificate receives
            // an empty CA list.
            return new X509Certificate[0];
        }
    }

    /**
     * Verifies through the delegate, then reports the trusted root of the server's chain.
     */
    private static class ReportingTrustManager extends X509ExtendedTrustManager {
        private final X509ExtendedTrustManager delegate;
        private final Consumer<Certificate> reporter;

        ReportingTrustManager(X509ExtendedTrustManager delegate, Consumer<Certificate> reporter) {
            this.delegate = delegate;
            this.reporter = reporter;
        }

        /**
         * Picks the certificate to report from a chain the delegate has already accepted. A
         * self-signed last entry is reported directly. Otherwise the last entry's issuer name is
         * matched against the delegate's accepted issuers, and the first match is reported.
         * Example: for a chain of server and intermediate, the root named as the intermediate's
         * issuer is reported. With no match the last chain entry itself is reported.
         */
        private void report(X509Certificate[] chain) {
            X509Certificate last = chain[chain.length - 1];
            if (last.getSubjectX500Principal().equals(last.getIssuerX500Principal())) {
                reporter.accept(last);
                return;
            }
            List<X509Certificate> roots = new ArrayList<>();
            for (X509Certificate issuer : delegate.getAcceptedIssuers()) {
                if (issuer.getSubjectX500Principal().equals(last.getIssuerX500Principal())) {
                    roots.add(issuer);
                }
            }
            reporter.accept(roots.isEmpty() ? last : roots.get(0));
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            // Client checks are forwarded to the delegate without reporting; only server chains
            // are reported.
            delegate.checkClientTrusted(chain, authType);
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            // report runs only after the delegate accepted the chain; a rejected chain throws
            // before anything is reported.
            delegate.checkServerTrusted(chain, authType);
            report(chain);
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType, Socket socket) throws CertificateException {
            delegate.checkClientTrusted(chain, authType, socket);
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType, Socket socket) throws CertificateException {
            delegate.checkServerTrusted(chain, authType, socket);
            report(chain);
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType, SSLEngine engine) throws CertificateException {
            delegate.checkClientTrusted(chain, authType, engine);
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType, SSLEngine engine) throws CertificateException {
            delegate.checkServerTrusted(chain, authType, engine);
            report(chain);
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            // The same issuer list that report searches for roots.
            return delegate.getAcceptedIssuers();
        }
    }
}
