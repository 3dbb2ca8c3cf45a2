package t3.utils.connman;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.pmw.tinylog.Logger;

import t3.utils.connman.ServerDescription.DBServerDescription;

/**
 * Holds the saved connections, opens and closes connections through its connector, and keeps the
 * sources that connections can be imported from. The saved connections are stored in their URI
 * form, passwords and extensions included, in ~/.3T/connections.txt.
 */
public class ConnectionManager {

    private static final String CONNECTIONS_FILE = "connections.txt";

    /**
     * Set by the subclass for its kind of server.
     */
    protected DBServerConnector connector;

    private final List<ExternalImportSource> externalImportSources = new ArrayList<>();
    private List<ConnectionInfo> savedConnections;

    private static Path connectionsFile() {
        return Paths.get(System.getProperty("user.home"), ".3T", CONNECTIONS_FILE);
    }

    public DBServerConnector getConnector() {
        return connector;
    }

    /**
     * The saved connections, read from the settings on first use.
     */
    public synchronized List<ConnectionInfo> getSavedConnections() {
        if (savedConnections == null) {
            savedConnections = new ArrayList<>();
            Path file = connectionsFile();
            if (Files.exists(file)) {
                try {
                    connector.fromMultipleURIs(new String(Files.readAllBytes(file), StandardCharsets.UTF_8)).stream()
                            .filter(Objects::nonNull)
                            .forEach(savedConnections::add);
                } catch (IOException ex) {
                    Logger.error(ex, "Failed to read the saved connections from {0}", file);
                }
            }
        }
        return Collections.unmodifiableList(savedConnections);
    }

    /**
     * Adds the connection to the saved ones, or keeps its new settings if it is saved already,
     * and stores them all.
     */
    public synchronized void saveConnection(ConnectionInfo info) throws IOException {
        getSavedConnections();
        if (!savedConnections.contains(info)) {
            savedConnections.add(info);
        }
        store();
    }

    public synchronized void removeConnection(ConnectionInfo info) throws IOException {
        getSavedConnections();
        savedConnections.remove(info);
        store();
    }

    private void store() throws IOException {
        Path file = connectionsFile();
        Files.createDirectories(file.getParent());
        Files.write(file, connector.toMultipleURIs(savedConnections, true, true).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * @param targetServer a server to connect to instead of the settings' servers, or null
     */
    public Connection openConnection(ConnectionInfo info, IProgressTracker progressTracker, DBServerDescription targetServer) throws ConnectionManagerException {
        return connector.connect(info, progressTracker, targetServer);
    }

    public void closeConnection(Connection connection) {
        connector.close(connection);
    }

    public void registerExternalImportSource(ExternalImportSource source) {
        externalImportSources.add(source);
    }

    public List<ExternalImportSource> getExternalImportSources() {
        return Collections.unmodifiableList(externalImportSources);
    }

    /**
     * The connections that the source's tool saved in the settings file or, when it is null, in
     * the file at the tool's usual place.
     *
     * @throws ConnectionManagerException with a message for the user when the file is missing or
     *         not in the tool's format
     */
    public List<ConnectionInfo> readExternalConnections(ExternalImportSource source, Path settingsFile) throws ConnectionManagerException {
        Path file = settingsFile != null ? settingsFile : source.findSettingsFile();
        if (file == null) {
            throw new ConnectionManagerException("No settings file of " + source.getName() + " was found in its usual place. Please choose the file.");
        }
        if (!Files.isRegularFile(file)) {
            throw new ConnectionManagerException("The settings file " + file + " of " + source.getName() + " does not exist.");
        }
        try {
            return source.readConnections(new String(Files.readAllBytes(file), StandardCharsets.UTF_8), connector);
        } catch (Exception ex) {
            Logger.info(ex, "Failed to read the connections of {0} from {1}", source.getName(), file);
            throw new ConnectionManagerException("The settings file " + file + " could not be read as one of " + source.getName()
                    + ":\n\n" + (ex.getMessage() == null ? ex.toString() : ex.getMessage())).withCause(ex);
        }
    }

    /**
     * Adds the connections to the saved ones and stores them all.
     */
    public synchronized void importConnections(List<ConnectionInfo> infos) throws IOException {
        getSavedConnections();
        savedConnections.addAll(infos);
        store();
    }
}
