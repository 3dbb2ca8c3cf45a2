/*
 * Reads the XML settings text of another tool into connection settings without the connector.
 * readConnections parses the text with the JDK DOM parser. readValues flattens each connection
 * element into a map keyed by lower-cased child name. toConnectionInfo builds the servers,
 * credentials and SSH settings from that map. The class keeps no state beyond its single instance.
 */
package t3.utils.connman;

import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

import t3.utils.connman.ServerDescription.DBServerDescription;

/**
 * The connections saved by MongoVUE (a Windows program), in its XML settings file
 * Connections.xml in %APPDATA%\MongoVUE. Each child element of the root is a connection whose
 * child elements hold its Name, Server (one host, or several separated by commas, each with an
 * optional port), Port, Database, Username, Password and the SSH settings UseSSH, SSHServer,
 * SSHPort, SSHUsername, SSHPassword, SSHPrivateKeyFile and SSHPassphrase; element names are read
 * in any case. The user authenticates against the connection's database, admin when none is set.
 */
public class MongoVueImportSource implements ExternalImportSource {

    private static final String SETTINGS_FILE = "Connections.xml";
    private static final MongoVueImportSource INSTANCE = new MongoVueImportSource();

    private MongoVueImportSource() {
    }

    public static MongoVueImportSource getInstance() {
        return INSTANCE;
    }

    @Override
    public String getName() {
        return "MongoVUE";
    }

    @Override
    public String getFileNamePattern() {
        return "*.xml";
    }

    @Override
    public Path findSettingsFile() {
        // Without APPDATA there is no usual place, so null makes the caller ask the user for the
        // file.
        if (System.getenv("APPDATA") == null) {
            return null;
        }
        Path file = Paths.get(System.getenv("APPDATA"), "MongoVUE", SETTINGS_FILE);
        return Files.isRegularFile(file) ? file : null;
    }

    @Override
    public List<ConnectionInfo> readConnections(String settingsText, DBServerConnector connector) throws Exception {
        // Malformed XML throws here, and the caller reports the parser's message. The root
        // element's name is not checked.
        Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new InputSource(new StringReader(settingsText))).getDocumentElement();
        List<ConnectionInfo> infos = new ArrayList<>();
        for (Node node = root.getFirstChild(); node != null; node = node.getNextSibling()) {
            // Whitespace, text and comment nodes between connections are skipped. Every element
            // child counts as a connection, whatever its name.
            if (node instanceof Element) {
                infos.add(toConnectionInfo(readValues((Element) node)));
            }
        }
        return infos;
    }

    /**
     * The text of each child element, by its name in lower case.
     */
    private static Map<String, String> readValues(Element connection) {
        Map<String, String> values = new HashMap<>();
        for (Node node = connection.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element) {
                // getTextContent joins the text of all descendants. Trimming drops the
                // indentation, and a repeated element keeps the last one's text.
                values.put(node.getNodeName().toLowerCase(Locale.ROOT), node.getTextContent().trim());
            }
        }
        return values;
    }

    private static ConnectionInfo toConnectionInfo(Map<String, String> values) {
        ConnectionInfo info = new ConnectionInfo();
        info.setName(values.getOrDefault("name", ""));
        // The Port value applies only to hosts that give no port of their own.
        String port = values.getOrDefault("port", "");
        List<DBServerDescription> servers = new ArrayList<>();
        // Example: Server "a, b:27018" with Port "27020" splits into "a" and "b:27018". These give
        // a:27020 and b:27018. With no Server element the list is localhost alone, with the port
        // appended when one is set.
        for (String server : values.getOrDefault("server", "localhost").split(",")) {
            server = server.trim();
            servers.add(DBServerDescription.fromString(server.contains(":") || port.isEmpty() ? server : server + ":" + port));
        }
        info.setServerDescriptionList(servers);
        // Only several servers set MULTI. With one server the connection mode is left untouched.
        if (servers.size() > 1) {
            info.setConnectionMode(ConnectionInfo.CONNECTION_MODE.MULTI);
        }
        String database = values.getOrDefault("database", "");
        info.setVisibleDatabases(database);
        // An empty or missing Username leaves authentication unset, and the password is then
        // ignored.
        if (!values.getOrDefault("username", "").isEmpty()) {
            info.setAuthenticationMode(ConnectionInfo.AUTHENTICATION_MODES.NORMAL);
            info.setUserName(values.get("username"));
            String password = values.getOrDefault("password", "");
            info.setUserPassword(password.toCharArray(), !password.isEmpty());
            info.setUserDB(database.isEmpty() ? "admin" : database);
        }
        // UseSSH is matched in any case, so "True" counts. Missing SSH server, port or user
        // elements pass null to their setters, not empty text.
        if ("true".equalsIgnoreCase(values.get("usessh"))) {
            info.setUseSSH(true);
            info.setSshAddress(values.get("sshserver"));
            info.setSshPort(values.get("sshport"));
            info.setSshUserName(values.get("sshusername"));
            String keyFile = values.getOrDefault("sshprivatekeyfile", "");
            // A key file path selects private-key login. Otherwise the SSH password is used. An
            // empty passphrase or password is passed with a false flag.
            if (!keyFile.isEmpty()) {
                info.setSshAuthMode(ConnectionInfo.SSH_AUTH_MODES.PRIVATE_KEY);
                info.setSshPrivateKeyPath(keyFile);
                String passphrase = values.getOrDefault("sshpassphrase", "");
                info.setSshPrivateKeyPassword(passphrase.toCharArray(), !passphrase.isEmpty());
                info.setUseSshPrivateKeyPassword(!passphrase.isEmpty());
            } else {
                String password = values.getOrDefault("sshpassword", "");
                info.setSshPassword(password.toCharArray(), !password.isEmpty());
            }
        }
        return info;
    }
}
