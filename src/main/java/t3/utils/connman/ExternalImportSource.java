package t3.utils.connman;

import java.nio.file.Path;
import java.util.List;

/**
 * A source of connections saved by another tool, registered with the {@link ConnectionManager}
 * so they can be imported: it finds the tool's settings file in its usual place and turns the
 * connections saved there into {@link ConnectionInfo}s.
 */
public interface ExternalImportSource {

    /**
     * The tool's name, as the import command lists it.
     */
    String getName();

    /**
     * The tool's settings file in its usual place, or null when there is none; the user chooses
     * the file then.
     */
    Path findSettingsFile();

    /**
     * The file name pattern a file dialog offers for the settings file, e.g. "*.json".
     */
    String getFileNamePattern();

    /**
     * The connections that the text of the tool's settings file holds.
     *
     * @param connector reads connection URIs, where the tool saves them
     * @throws Exception when the text is not in the tool's format; the message says why
     */
    List<ConnectionInfo> readConnections(String settingsText, DBServerConnector connector) throws Exception;
}
