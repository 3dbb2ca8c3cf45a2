package t3.utils.connman.mongodb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static t3.utils.connman.mongodb.MongoDBConnectorTest.connectionInfo;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.mongod.StandInMongod;
import stubs.sshd.StandInSshd;
import t3.dataman.gui.megashell.MongoMegaShell;
import t3.utils.connman.Connection;
import t3.utils.connman.ConnectionInfo;
import t3.utils.connman.ConnectionManager;
import t3.utils.ssl.CertificateUsagePreference;

/**
 * Connections through an SSH tunnel (an in-process SSH server offering the algorithms the SSH
 * library speaks) and over TLS.
 */
class MongoDBConnectorTunnelTest {

    private static final ConnectionManager manager = new ConnectionManager() {
        {
            connector = new MongoDBConnector();
        }
    };
    private static StandInMongod mongod;
    private static InetSocketAddress address;
    private static StandInSshd sshd;
    private static int sshPort;
    private static KeyPair userKey;
    @TempDir
    static Path dir;

    @BeforeAll
    static void start() throws Exception {
        mongod = new StandInMongod();
        address = mongod.start(0);

        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        userKey = generator.generateKeyPair();
        sshd = new StandInSshd("tunnel", "p&ss", userKey.getPublic());
        sshPort = sshd.start(0);
    }

    @AfterAll
    static void stop() throws Exception {
        sshd.stop();
        mongod.stop();
    }

    private static ConnectionInfo throughTunnel() {
        ConnectionInfo info = connectionInfo(address);
        info.setUseSSH(true);
        info.setSshAddress("127.0.0.1");
        info.setSshPort(String.valueOf(sshPort));
        info.setSshUserName("tunnel");
        return info;
    }

    /** Opens the connection, checks it reached the server by its version, closes it. */
    private static void connectAndClose(ConnectionInfo info) throws Exception {
        Connection connection = manager.openConnection(info, null, null);
        assertTrue(connection.isVersionOrLater(5, 0));
        manager.closeConnection(connection);
    }

    @Test
    void connectsThroughSshTunnelWithPassword() throws Exception {
        sshd.forwardedPorts.clear();
        ConnectionInfo info = throughTunnel();
        info.setSshPassword("p&ss".toCharArray(), true);
        connectAndClose(info);
        assertTrue(sshd.forwardedPorts.contains(address.getPort()));
    }

    @Test
    void aShellThatCannotStartThroughTheTunnelClosesItsSshSession() throws Exception {
        ConnectionInfo info = throughTunnel();
        info.setSshPassword("p&ss".toCharArray(), true);
        Connection connection = manager.openConnection(info, null, null);
        int sessions = sshd.activeSessions();
        assertThrows(IOException.class, () -> new MongoMegaShell(connection, "shop", output -> null, () -> { }, dir.resolve("no-shell").toString(), null));
        for (int i = 0; i < 100 && sshd.activeSessions() > sessions; i++) {
            Thread.sleep(50);
        }
        assertEquals(sessions, sshd.activeSessions());
        manager.closeConnection(connection);
    }

    @Test
    void connectsThroughSshTunnelWithPrivateKey() throws Exception {
        // PKCS#1 PEM, the private key form the SSH library reads: the PKCS#8 encoding of a 2048-bit RSA key without its 26-byte header
        byte[] pkcs8 = userKey.getPrivate().getEncoded();
        Path keyFile = dir.resolve("id_rsa");
        Files.writeString(keyFile, "-----BEGIN RSA PRIVATE KEY-----\n"
                + Base64.getMimeEncoder().encodeToString(Arrays.copyOfRange(pkcs8, 26, pkcs8.length))
                + "\n-----END RSA PRIVATE KEY-----\n");
        sshd.forwardedPorts.clear();
        ConnectionInfo info = throughTunnel();
        info.setSshAuthMode(ConnectionInfo.SSH_AUTH_MODES.PRIVATE_KEY);
        info.setSshPrivateKeyPath(keyFile.toString());
        info.setUseSshPrivateKeyPassword(false);
        connectAndClose(info);
        assertTrue(sshd.forwardedPorts.contains(address.getPort()));
    }

    @Test
    void connectsOverTlsWithCaFileAndAcceptingSelfSigned() throws Exception {
        Path keyStore = dir.resolve("server.p12");
        Process keytool = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-keyalg", "RSA", "-keysize", "2048", "-alias", "server", "-dname", "CN=localhost",
                "-ext", "SAN=dns:localhost,ip:127.0.0.1", "-validity", "2", "-storetype", "PKCS12",
                "-keystore", keyStore.toString(), "-storepass", "secret").inheritIO().start();
        assertEquals(0, keytool.waitFor());
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStore.toFile())) {
            store.load(in, "secret".toCharArray());
        }
        X509Certificate certificate = (X509Certificate) store.getCertificate("server");
        Path caFile = dir.resolve("ca.pem");
        Files.writeString(caFile, "-----BEGIN CERTIFICATE-----\n"
                + Base64.getMimeEncoder().encodeToString(certificate.getEncoded()) + "\n-----END CERTIFICATE-----\n", StandardCharsets.US_ASCII);
        StandInMongod tlsMongod = new StandInMongod().enableSsl((PrivateKey) store.getKey("server", "secret".toCharArray()), certificate);
        InetSocketAddress tlsAddress = tlsMongod.start(0);
        try {
            ConnectionInfo withCaFile = connectionInfo(tlsAddress);
            withCaFile.setUseSSL(true);
            withCaFile.setCertificateUsagePreference(CertificateUsagePreference.FROM_FILE);
            withCaFile.setRootCACertPath(caFile.toString());
            connectAndClose(withCaFile);

            ConnectionInfo selfSigned = connectionInfo(tlsAddress);
            selfSigned.setUseSSL(true);
            connectAndClose(selfSigned);
        } finally {
            tlsMongod.stop();
        }
    }
}
