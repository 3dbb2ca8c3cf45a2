package t3.utils.connman.mongodb;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import t3.utils.connman.ConnectionInfo;
import t3.utils.connman.ConnectionManager;
import t3.utils.connman.ServerDescription.DBServerDescription;
import t3.utils.ssl.CertificateUsagePreference;

class MongoDBConnectorUriTest {

    private final MongoDBConnector connector = new MongoDBConnector();

    private static ConnectionInfo connectionInfo(String name, String... hosts) {
        ConnectionInfo info = new ConnectionInfo();
        info.setName(name);
        info.setServerDescriptionList(Arrays.stream(hosts).map(DBServerDescription::fromString).collect(Collectors.toList()));
        return info;
    }

    private static String servers(ConnectionInfo info) {
        return info.getServerDescriptionList().toString();
    }

    @Test
    void uriGivesBackTheSettingsWithExtensions() {
        ConnectionInfo info = connectionInfo("Team cluster", "db1.example:27017", "db2.example:27018");
        info.setConnectionMode(ConnectionInfo.CONNECTION_MODE.MULTI);
        info.setAuthenticationMode(ConnectionInfo.AUTHENTICATION_MODES.NORMAL);
        info.setUserName("ann");
        info.setUserPassword("s3cret:/@".toCharArray(), true);
        info.setUserDB("sales");
        info.setReadPreference(ConnectionInfo.READ_PREFERENCE.SECONDARY_PREFERRED);
        info.setAdvancedMaxConnectionIdleTime(60000);
        info.setVisibleDatabases("reports,archive");
        info.getColorStore().setColor("10,20,30");
        info.setUseSSH(true);
        info.setSshAddress("bastion.example");
        info.setSshPort("2222");
        info.setSshAuthMode(ConnectionInfo.SSH_AUTH_MODES.PRIVATE_KEY);
        info.setSshUserName("tunnel");
        info.setSshPassword("p&ss".toCharArray(), true);
        info.setSshPrivateKeyPath("/keys/id_rsa");
        info.setSshPrivateKeyPassword("phrase".toCharArray(), true);
        info.setUseSSL(true);
        info.setCertificateUsagePreference(CertificateUsagePreference.FROM_FILE);
        info.setRootCACertPath("/certs/ca.pem");
        info.setClientCertPath("/certs/client.pem");
        info.setClientCertPassword("certpw".toCharArray(), true);
        info.setUseClientCertPassword(true);

        ConnectionInfo back = connector.fromUri(connector.toUri(info, true, true));

        assertEquals("Team cluster", back.getName());
        assertEquals(servers(info), servers(back));
        assertEquals(ConnectionInfo.CONNECTION_MODE.MULTI, back.getConnectionMode());
        assertEquals(ConnectionInfo.AUTHENTICATION_MODES.NORMAL, back.getAuthenticationMode());
        assertEquals("ann", back.getUserName());
        assertEquals("s3cret:/@", new String(back.getUserPassword()));
        assertEquals("sales", back.getNormalAuthUserDB());
        assertEquals(ConnectionInfo.READ_PREFERENCE.SECONDARY_PREFERRED, back.getReadPreference());
        assertEquals(60000, back.getAdvancedMaxConnectionIdleTime());
        assertArrayEquals(new String[] { "reports", "archive" }, back.getVisibleDatabases());
        assertEquals("10,20,30", back.getColorStore().getRGBString());
        assertTrue(back.isUseSSH());
        assertEquals("bastion.example", back.getSshAddress());
        assertEquals(2222, back.getSshPort());
        assertEquals(ConnectionInfo.SSH_AUTH_MODES.PRIVATE_KEY, back.getSshAuthMode());
        assertEquals("tunnel", back.getSshUserName());
        assertEquals("p&ss", new String(back.getSSHPassword()));
        assertEquals("/keys/id_rsa", back.getSshPrivateKeyPath());
        assertEquals("phrase", new String(back.getSshPrivateKeyPassword()));
        assertTrue(back.isUseSshPrivateKeyPassword());
        assertTrue(back.isUseSSL());
        assertEquals(CertificateUsagePreference.FROM_FILE, back.getCertificateUsagePreference());
        assertEquals("/certs/ca.pem", back.getRootCACertPath());
        assertEquals("/certs/client.pem", back.getClientCertPath());
        assertEquals("certpw", new String(back.getClientCertPassword()));
        assertTrue(back.isUseClientCertPassword());
    }

    @Test
    void savedConnectionsComeBackFromSettings(@TempDir Path home) throws Exception {
        String userHome = System.getProperty("user.home");
        System.setProperty("user.home", home.toString());
        try {
            ConnectionManager saving = new ConnectionManager() {
                {
                    connector = new MongoDBConnector();
                }
            };
            saving.saveConnection(connectionInfo("first", "localhost:27017"));
            saving.saveConnection(connectionInfo("second", "h1:1", "h2:2"));

            List<ConnectionInfo> loaded = new ConnectionManager() {
                {
                    connector = new MongoDBConnector();
                }
            }.getSavedConnections();

            assertEquals(Arrays.asList("first", "second"), loaded.stream().map(ConnectionInfo::getName).collect(Collectors.toList()));
            assertEquals("[h1:1, h2:2]", servers(loaded.get(1)));
        } finally {
            System.setProperty("user.home", userHome);
        }
    }
}
