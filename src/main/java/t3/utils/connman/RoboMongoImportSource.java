/*
 * Reads the JSON settings text of another tool into connection settings without the connector's
 * URI parsing. findSettingsFile ranks version-named folders by a padded sort key and falls back to
 * the unversioned file. readConnections parses the text with the BSON Document parser and maps
 * each entry through toConnectionInfo. toConnectionInfo fills the servers, the visible database,
 * the first enabled credential, then SSH and TLS. toInt accepts ports stored as numbers or digit
 * strings.
 */
package t3.utils.connman;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.bson.Document;

import t3.utils.connman.ServerDescription.DBServerDescription;
import t3.utils.ssl.CertificateUsagePreference;

/**
 * The connections saved by Robomongo, in its JSON settings file robomongo.json: from version 0.9
 * on in ~/.config/robomongo/&lt;version&gt;/, before that in ~/.config/robomongo/ (on every
 * system). Each entry of "connections" gives the name, the server (or the members of a replica
 * set), the default database, the first enabled credential, and the SSH and TLS settings.
 */
public class RoboMongoImportSource implements ExternalImportSource {

    private static final String SETTINGS_FILE = "robomongo.json";
    private static final RoboMongoImportSource INSTANCE = new RoboMongoImportSource();

    private RoboMongoImportSource() {
    }

    public static RoboMongoImportSource getInstance() {
        return INSTANCE;
    }

    @Override
    public String getName() {
        return "Robomongo";
    }

    @Override
    public String getFileNamePattern() {
        return "*.json";
    }

    /**
     * The file of the newest version folder, else the one of the versions before 0.9.
     */
    @Override
    public Path findSettingsFile() {
        Path folder = Paths.get(System.getProperty("user.home"), ".config", "robomongo");
        List<Path> files = new ArrayList<>();
        if (Files.isDirectory(folder)) {
            try (Stream<Path> versions = Files.list(folder)) {
                // Only names made of digits and dots count as versions. They are sorted newest
                // first so the first existing file wins. For example, folders 0.9.3, 1.2.1 and
                // 1.10 are tried as 1.10, 1.2.1, then 0.9.3.
                files.addAll(versions.filter(version -> version.getFileName().toString().matches("[0-9.]+"))
                        .sorted(Comparator.comparing(RoboMongoImportSource::versionKey).reversed())
                        .map(version -> version.resolve(SETTINGS_FILE))
                        .collect(Collectors.toList()));
            } catch (IOException ex) {
                // the older location is still tried
            }
        }
        // The unversioned file comes last, so it is used only when no version folder holds the
        // file. Null means none exists.
        files.add(folder.resolve(SETTINGS_FILE));
        return files.stream().filter(Files::isRegularFile).findFirst().orElse(null);
    }

    /**
     * A version folder name, e.g. "1.10", with each part padded so that the names sort by version.
     */
    private static String versionKey(Path version) {
        // Each part is padded with leading spaces to eight characters, so string order matches
        // numeric order for parts of up to eight digits. For example, "      10" sorts after "
        // 2" because '1' is greater than a space.
        return Stream.of(version.getFileName().toString().split("\\."))
                .map(part -> String.format("%8s", part)).collect(Collectors.joining("."));
    }

    @Override
    public List<ConnectionInfo> readConnections(String settingsText, DBServerConnector connector) {
        Object connections = Document.parse(settingsText).get("connections");
        if (!(connections instanceof List)) {
            throw new IllegalArgumentException("The file holds no \"connections\" list.");
        }
        List<ConnectionInfo> infos = new ArrayList<>();
        for (Object o : (List<?>) connections) {
            // Entries that are not JSON objects are skipped, so one of them does not end the
            // import.
            if (o instanceof Document) {
                infos.add(toConnectionInfo((Document) o));
            }
        }
        return infos;
    }

    private static ConnectionInfo toConnectionInfo(Document connection) {
        ConnectionInfo info = new ConnectionInfo();
        info.setName(connection.get("connectionName", ""));
        List<DBServerDescription> servers = new ArrayList<>();
        Document replicaSet = connection.get("replicaSet", new Document());
        // Members are used only when isReplicaSet is a JSON true and members is a list. Each
        // member's text, such as "h1:27017", is parsed as one server. Otherwise one server is
        // built from serverHost and serverPort, defaulting to localhost:27017.
        if (Boolean.TRUE.equals(connection.get("isReplicaSet")) && replicaSet.get("members") instanceof List) {
            for (Object member : (List<?>) replicaSet.get("members")) {
                servers.add(DBServerDescription.fromString(member.toString()));
            }
            info.setConnectionMode(ConnectionInfo.CONNECTION_MODE.MULTI);
        } else {
            servers.add(new DBServerDescription(connection.get("serverHost", "localhost"), toInt(connection.get("serverPort"), 27017)));
        }
        info.setServerDescriptionList(servers);
        // The default database becomes the visible databases, or empty text when it is absent.
        info.setVisibleDatabases(connection.get("defaultDatabase", ""));

        Object credentials = connection.get("credentials");
        // A missing or non-list credentials value loops over nothing and leaves authentication
        // unset. The break keeps only the first enabled credential, whose databaseName defaults to
        // admin.
        for (Object o : credentials instanceof List ? (List<?>) credentials : List.of()) {
            Document credential = (Document) o;
            if (Boolean.TRUE.equals(credential.get("enabled"))) {
                info.setAuthenticationMode(ConnectionInfo.AUTHENTICATION_MODES.NORMAL);
                info.setUserName(credential.get("userName", ""));
                String password = credential.get("userPassword", "");
                info.setUserPassword(password.toCharArray(), !password.isEmpty());
                info.setUserDB(credential.get("databaseName", "admin"));
                break;
            }
        }

        // Missing ssh or ssl objects become empty Documents, so their enabled tests are false.
        // Only method "publickey" selects key login. The port goes through toInt, so 2222 or
        // "2222" give 2222, and anything else gives 22.
        Document ssh = connection.get("ssh", new Document());
        if (Boolean.TRUE.equals(ssh.get("enabled"))) {
            info.setUseSSH(true);
            info.setSshAddress(ssh.get("host", ""));
            info.setSshPort(String.valueOf(toInt(ssh.get("port"), 22)));
            info.setSshUserName(ssh.get("userName", ""));
            if ("publickey".equals(ssh.get("method"))) {
                info.setSshAuthMode(ConnectionInfo.SSH_AUTH_MODES.PRIVATE_KEY);
                info.setSshPrivateKeyPath(ssh.get("privateKeyFile", ""));
                String passphrase = ssh.get("passphrase", "");
                info.setSshPrivateKeyPassword(passphrase.toCharArray(), !passphrase.isEmpty());
                info.setUseSshPrivateKeyPassword(!passphrase.isEmpty());
            } else {
                String password = ssh.get("userPassword", "");
                info.setSshPassword(password.toCharArray(), !password.isEmpty());
            }
        }

        Document ssl = connection.get("ssl", new Document());
        // A CA file switches certificate use to that file; without one the preference is left as
        // it was. The client certificate path is set even when empty, and the password flags are
        // true only for a non-empty pass phrase.
        if (Boolean.TRUE.equals(ssl.get("sslEnabled"))) {
            info.setUseSSL(true);
            String caFile = ssl.get("caFile", "");
            if (!caFile.isEmpty()) {
                info.setCertificateUsagePreference(CertificateUsagePreference.FROM_FILE);
                info.setRootCACertPath(caFile);
            }
            info.setClientCertPath(ssl.get("pemKeyFile", ""));
            String passphrase = ssl.get("pemPassPhrase", "");
            info.setClientCertPassword(passphrase.toCharArray(), !passphrase.isEmpty());
            info.setUseClientCertPassword(!passphrase.isEmpty());
        }
        return info;
    }

    private static int toInt(Object value, int defaultValue) {
        // Numbers are cut by intValue, so 27017.0 gives 27017. Text is parsed only when it is all
        // digits, so " 27017" or "-1" give the default. A digit string beyond int range makes
        // parseInt throw NumberFormatException.
        return value instanceof Number ? ((Number) value).intValue()
                : value != null && value.toString().matches("\\d+") ? Integer.parseInt(value.toString()) : defaultValue;
    }
}
