package t3.utils.connman;

import java.util.Collection;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;

import t3.utils.QueryResult;
import t3.utils.connman.ServerDescription.DBServerDescription;
import t3.utils.document.Document;

/**
 * Opens and closes connections to one kind of database server, reads what the tree and the
 * views show about them, and turns connection settings into URIs and back. The methods taking
 * callbacks run on a worker thread and call them there.
 */
public interface DBServerConnector {

    /**
     * @param targetServer a server to connect to instead of the settings' servers, or null
     */
    Connection connect(ConnectionInfo info, IProgressTracker progressTracker, DBServerDescription targetServer) throws ConnectionManagerException;

    void close(Object connection);

    boolean refreshDatabaseNames(Connection connection, boolean prefetchCollections) throws ConnectionManagerException;

    void getCollectionNames(Connection connection, String databaseName, Function<List<String>, Void> success, Function<String, Void> failure);

    void getIndexNames(Connection connection, String databaseName, String collectionName, Function<List<String>, Void> success, Function<String, Void> failure);

    void getDBStats(Connection connection, String databaseName, Function<Document, Void> success, Function<String, Void> failure);

    void getCollectionStats(Connection connection, String databaseName, String collectionName, Function<Document, Void> success, Function<String, Void> failure);

    void getAllCollectionStats(Connection connection, String databaseName, Function<QueryResult, Void> success, Function<String, Void> failure);

    /**
     * @return false when the operation document holds no operation id; otherwise the callback
     *         gets null on success or an error message
     */
    boolean killOperation(Connection connection, String dbName, Document op, Consumer<String> callback);

    void getServerBuildInfo(Connection connection, Consumer<QueryResult> successCallback, Consumer<String> failureCallback);

    void getServerStatus(Connection connection, Consumer<QueryResult> success, Consumer<String> failure);

    ConnectionInfo fromUri(String uri);

    String toUri(ConnectionInfo connectionInfo, boolean includePasswords, boolean includeExtensions);

    String toMultipleURIs(Collection<? extends ConnectionInfo> connectionInfos, boolean includePassword, boolean includeExtensions);

    List<ConnectionInfo> fromMultipleURIs(String multipleUris);

    /**
     * Reads the topology of the connection into its server list and its settings' connection mode.
     */
    void updateServerStatus(Connection connection) throws ConnectionManagerException;
}
