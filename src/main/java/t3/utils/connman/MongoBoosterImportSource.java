/*
 * Turns the JSON settings text of another tool into connection settings. The single instance is
 * registered as an import source. findSettingsFile picks the data folder from the environment and
 * the operating system. readConnections parses the text with the BSON Document parser and hands
 * each entry's URI to the connector, then lays the name, the database found in the URI and any SSH
 * tunnel settings over what the connector built.
 */
package t3.utils.connman;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.bson.Document;

import t3.utils.OperatingSystem;

/**
 * The connections saved by MongoBooster, in its JSON settings file mongobooster.config in the
 * application's data folder (%APPDATA%\mongobooster on Windows, ~/Library/Application
 * Support/mongobooster on the Mac, ~/.config/mongobooster elsewhere). Each entry of "connections"
 * holds its name, its connection URI (servers, database, user, authentication database, TLS),
 * read by the connector, and its SSH tunnel settings.
 */
public class MongoBoosterImportSource implements ExternalImportSource {

    private static final String SETTINGS_FILE = "mongobooster.config";
    /**
     * The private constructor below prevents other instances, so getInstance hands out this object
     * every time.
     */
    private static final MongoBoosterImportSource INSTANCE = new MongoBoosterImportSource();

    private MongoBoosterImportSource() {
    }

    public static MongoBoosterImportSource getInstance() {
        return INSTANCE;
    }

    @Override
    public String getName() {
        return "MongoBooster";
    }

    @Override
    public String getFileNamePattern() {
        return "*.config";
    }

    @Override
    public Path findSettingsFile() {
        Path folder;
        // APPDATA is checked first, so any system that sets that variable uses it; the Mac test
        // only chooses between the other two folders.
        if (System.getenv("APPDATA") != null) {
            folder = Paths.get(System.getenv("APPDATA"));
        } else if (OperatingSystem.isMac()) {
            folder = Paths.get(System.getProperty("user.home"), "Library", "Application Support");
        } else {
            folder = Paths.get(System.getProperty("user.home"), ".config");
        }
        Path file = folder.resolve("mongobooster").resolve(SETTINGS_FILE);
        // Null rather than a missing path makes ConnectionManager.readExternalConnections ask the
        // user to choose the file.
        return Files.isRegularFile(file) ? file : null;
    }

    @Override
    public List<ConnectionInfo> readConnections(String settingsText, DBServerConnector connector) {
        // Text that is not JSON makes Document.parse throw, and the caller shows that message. A
        // missing key or a value that is not a list is reported by the check below.
        Object connections = Document.parse(settingsText).get("connections");
        if (!(connections instanceof List)) {
            throw new IllegalArgumentException("The file holds no \"connections\" list.");
        }
        List<ConnectionInfo> infos = new ArrayList<>();
        for (Object o : (List<?>) connections) {
            // An entry that is not a JSON object makes this cast throw, which ends the whole
            // import.
            Document connection = (Document) o;
            String uri = connection.getString("uri");
            if (uri == null) {
                throw new IllegalArgumentException("The connection \"" + connection.get("name", "") + "\" has no URI.");
            }
            ConnectionInfo info = connector.fromUri(uri);
            info.setName(connection.get("name", ""));
            // the database the URI names after its servers
            info.setVisibleDatabases(uri.replaceFirst("^[a-z+]+://[^/]*/?", "").replaceFirst("\\?.*", ""));

            // A missing sshTunnel object becomes an empty Document, so the enabled test is false.
            // Only a JSON true counts, not the string "true".
            Document ssh = connection.get("sshTunnel", new Document());
            if (Boolean.TRUE.equals(ssh.get("enabled"))) {
                info.setUseSSH(true);
                info.setSshAddress(ssh.get("host", ""));
                info.setSshPort(String.valueOf(ssh.get("port", 22)));
                info.setSshUserName(ssh.get("username", ""));
                // Any other authMethod, or none, means password login.
                if ("privateKey".equals(ssh.get("authMethod"))) {
                    info.setSshAuthMode(ConnectionInfo.SSH_AUTH_MODES.PRIVATE_KEY);
                    info.setSshPrivateKeyPath(ssh.get("privateKeyFile", ""));
                    String passphrase = ssh.get("passphrase", "");
                    // The flag argument and the use flag are true only for a non-empty passphrase.
                    info.setSshPrivateKeyPassword(passphrase.toCharArray(), !passphrase.isEmpty());
                    info.setUseSshPrivateKeyPassword(!passphrase.isEmpty());
                } else {
                    String password = ssh.get("password", "");
                    info.setSshPassword(password.toCharArray(), !password.isEmpty());
                }
            }
            infos.add(info);
        }
        return infos;
    }
}
