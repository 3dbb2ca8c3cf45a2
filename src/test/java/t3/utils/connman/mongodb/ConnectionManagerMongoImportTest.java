package t3.utils.connman.mongodb;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPairGenerator;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.mongod.StandInMongod;
import stubs.sshd.StandInSshd;
import t3.utils.connman.Connection;
import t3.utils.connman.ConnectionInfo;
import t3.utils.connman.ConnectionManager;
import t3.utils.connman.ConnectionManagerException;
import t3.utils.connman.ExternalImportSource;

/**
 * Import of the connections saved by other tools, from settings files in each tool's format
 * holding a plain connection and one with a user and an SSH tunnel (to an in-process SSH server).
 */
class ConnectionManagerMongoImportTest {

    private static String home;
    private static StandInMongod mongod;
    private static int port;
    private static StandInSshd sshd;
    private static int sshPort;
    private static ConnectionManager manager;
    @TempDir
    static Path dir;

    @BeforeAll
    static void start() throws Exception {
        home = System.setProperty("user.home", dir.toString());
        mongod = new StandInMongod().createUser("boss", "pw");
        port = mongod.start(0).getPort();
        sshd = new StandInSshd("tunnel", "pass", null);
        sshPort = sshd.start(0);
        manager = new ConnectionManagerMongo();
    }

    @AfterAll
    static void stop() throws Exception {
        sshd.stop();
        mongod.stop();
        System.setProperty("user.home", home);
    }

    private static ExternalImportSource source(String name) {
        return manager.getExternalImportSources().stream().filter(s -> s.getName().equals(name)).findFirst().orElseThrow();
    }

    /** Checks the settings read and opens both connections, the second through the tunnel. */
    private static void checkAndOpen(List<ConnectionInfo> infos) throws Exception {
        assertEquals(List.of("plain", "tunnel"), infos.stream().map(ConnectionInfo::getName).collect(Collectors.toList()));
        ConnectionInfo plain = infos.get(0);
        ConnectionInfo tunnel = infos.get(1);
        assertEquals("127.0.0.1:" + port, plain.toShortString());
        assertArrayEquals(new String[] {"shop"}, plain.getVisibleDatabases());
        assertFalse(plain.isUseAuthentication() || plain.isUseSSH());
        assertEquals("127.0.0.1:" + port, tunnel.toShortString());
        assertEquals("boss", tunnel.getUserName());
        assertEquals("admin", tunnel.getAuthenticationDB());
        assertTrue(tunnel.isUseSSH());
        assertEquals(List.of("127.0.0.1", sshPort, "tunnel", "pass"),
                List.of(tunnel.getSshAddress(), tunnel.getSshPort(), tunnel.getSshUserName(), new String(tunnel.getSSHPassword())));
        int forwardsBefore = sshd.forwardedPorts.size();
        for (ConnectionInfo info : infos) {
            Connection connection = manager.openConnection(info, null, null);
            assertTrue(connection.isVersionOrLater(5, 0));
            manager.closeConnection(connection);
        }
        assertTrue(sshd.forwardedPorts.size() > forwardsBefore);
    }

    @Test
    void importsFromRobomongoSettingsInTheUsualPlace() throws Exception {
        String connections = "{ \"connections\" : ["
                + "{ \"connectionName\" : \"plain\", \"serverHost\" : \"127.0.0.1\", \"serverPort\" : " + port + ", \"defaultDatabase\" : \"shop\","
                + "  \"credentials\" : [], \"ssh\" : { \"enabled\" : false }, \"ssl\" : { \"sslEnabled\" : false } },"
                + "{ \"connectionName\" : \"tunnel\", \"serverHost\" : \"127.0.0.1\", \"serverPort\" : " + port + ", \"defaultDatabase\" : \"admin\","
                + "  \"credentials\" : [ { \"userName\" : \"boss\", \"userPassword\" : \"pw\", \"databaseName\" : \"admin\", \"mechanism\" : \"SCRAM-SHA-1\", \"enabled\" : true } ],"
                + "  \"ssh\" : { \"enabled\" : true, \"host\" : \"127.0.0.1\", \"port\" : " + sshPort + ", \"userName\" : \"tunnel\", \"userPassword\" : \"pass\", \"method\" : \"password\" } } ] }";
        Path folder = dir.resolve(".config/robomongo");
        Files.createDirectories(folder.resolve("1.10"));
        Files.createDirectories(folder.resolve("1.9"));
        Files.writeString(folder.resolve("1.10/robomongo.json"), connections);
        Files.writeString(folder.resolve("1.9/robomongo.json"), "{ \"connections\" : [] }");

        List<ConnectionInfo> infos = manager.readExternalConnections(source("Robomongo"), null);
        checkAndOpen(infos);

        manager.importConnections(infos);
        assertEquals(List.of("plain", "tunnel"), new ConnectionManagerMongo().getSavedConnections().stream()
                .map(ConnectionInfo::getName).collect(Collectors.toList()));
    }

    @Test
    void importsFromMongoBoosterSettings() throws Exception {
        Path file = dir.resolve("mongobooster.config");
        Files.writeString(file, "{ \"connections\" : ["
                + "{ \"name\" : \"plain\", \"uri\" : \"mongodb://127.0.0.1:" + port + "/shop\" },"
                + "{ \"name\" : \"tunnel\", \"uri\" : \"mongodb://boss:pw@127.0.0.1:" + port + "/admin?authSource=admin\","
                + "  \"sshTunnel\" : { \"enabled\" : true, \"host\" : \"127.0.0.1\", \"port\" : " + sshPort
                + ", \"username\" : \"tunnel\", \"authMethod\" : \"password\", \"password\" : \"pass\" } } ] }");
        checkAndOpen(manager.readExternalConnections(source("MongoBooster"), file));
    }

    @Test
    void importsFromMongoVueSettings() throws Exception {
        Path file = dir.resolve("Connections.xml");
        Files.writeString(file, "<?xml version=\"1.0\" encoding=\"utf-8\"?><ArrayOfMongoConnection>"
                + "<MongoConnection><Name>plain</Name><Server>127.0.0.1</Server><Port>" + port + "</Port><Database>shop</Database></MongoConnection>"
                + "<MongoConnection><Name>tunnel</Name><Server>127.0.0.1</Server><Port>" + port + "</Port><Database>admin</Database>"
                + "<Username>boss</Username><Password>pw</Password><UseSSH>true</UseSSH><SSHServer>127.0.0.1</SSHServer>"
                + "<SSHPort>" + sshPort + "</SSHPort><SSHUsername>tunnel</SSHUsername><SSHPassword>pass</SSHPassword></MongoConnection>"
                + "</ArrayOfMongoConnection>");
        checkAndOpen(manager.readExternalConnections(source("MongoVUE"), file));
    }

    @Test
    void missingOrMalformedSettingsGiveAMessage() throws Exception {
        Path malformed = dir.resolve("malformed.txt");
        Files.writeString(malformed, "{ \"connections\" : [ <");
        for (ExternalImportSource source : manager.getExternalImportSources()) {
            String missing = assertThrows(ConnectionManagerException.class,
                    () -> manager.readExternalConnections(source, dir.resolve("none"))).getMessage();
            assertTrue(missing.contains("does not exist"), missing);
            String unreadable = assertThrows(ConnectionManagerException.class,
                    () -> manager.readExternalConnections(source, malformed)).getMessage();
            assertTrue(unreadable.startsWith("The settings file " + malformed + " could not be read as one of " + source.getName()), unreadable);
        }
    }
}
