package t3.utils.connman;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.function.Supplier;

import t3.utils.connman.ServerDescription.DBReplicaMemberDescription;
import t3.utils.connman.ServerDescription.DBServerDescription;
import t3.utils.userrolemanagement.containers.User;

/**
 * An open connection: the driver's client, the settings it was opened with, and what is known
 * about the servers, the signed-in user and the databases.
 */
public class Connection {

    private final ConnectionInfo connectionInfo;
    private final Object client;
    private final DBServerConnector connector;
    private volatile boolean connected = true;
    private User currentUser;
    private String serverVersion;
    private List<String> databaseNames = new ArrayList<>();
    private final Map<String, List<String>> collectionNames = new ConcurrentHashMap<>();
    private List<DBServerDescription> serverDescriptionList = new ArrayList<>();
    private Supplier<List<DBServerDescription>> serverProvider;

    public Connection(ConnectionInfo connectionInfo, Object client, DBServerConnector connector) {
        this.connectionInfo = connectionInfo;
        this.client = client;
        this.connector = connector;
    }

    public Object getClient() {
        return client;
    }

    public ConnectionInfo getConnectionInfo() {
        return connectionInfo;
    }

    /**
     * The connection's name, or its servers when it has none.
     */
    public String getShortString() {
        return connectionInfo.getName().isEmpty() ? connectionInfo.toShortString() : connectionInfo.getName();
    }

    public boolean isConnected() {
        return connected;
    }

    /**
     * Marks the connection closed; the connector closes the client.
     */
    public void close() {
        connected = false;
    }

    public User getCurrentUser() {
        return currentUser;
    }

    public void setCurrentUser(User currentUser) {
        this.currentUser = currentUser;
    }

    public void setServerVersion(String serverVersion) {
        this.serverVersion = serverVersion;
    }

    /**
     * Whether the server's version is major.minor or later; false while the version is unknown.
     */
    public boolean isVersionOrLater(int major, int minor) {
        if (serverVersion == null) {
            return false;
        }
        String[] parts = serverVersion.split("[.-]");
        try {
            int serverMajor = Integer.parseInt(parts[0]);
            int serverMinor = parts.length > 1 ? Integer.parseInt(parts[1]) : 0;
            return serverMajor > major || serverMajor == major && serverMinor >= minor;
        } catch (NumberFormatException ex) {
            return false;
        }
    }

    public List<String> getDatabaseNames() {
        return databaseNames;
    }

    public void setDatabaseNames(List<String> databaseNames) {
        this.databaseNames = databaseNames;
    }

    /**
     * Hands the collection names of a database to the callback (which may be null): the cached
     * names, or, when there are none or a refresh is asked for, the names read through the
     * connector, which are then cached.
     */
    public void getCollectionNames(String databaseName, boolean refresh, Function<List<String>, Void> callback) {
        List<String> cached = collectionNames.get(databaseName);
        if (cached != null && !refresh) {
            if (callback != null) {
                callback.apply(cached);
            }
            return;
        }
        connector.getCollectionNames(this, databaseName, names -> {
            collectionNames.put(databaseName, names);
            return callback == null ? null : callback.apply(names);
        }, null);
    }

    public List<DBServerDescription> getServerDescriptionList() {
        return serverDescriptionList;
    }

    public void setServerDescriptionList(List<DBServerDescription> serverDescriptionList) {
        this.serverDescriptionList = serverDescriptionList;
    }

    /**
     * Gives the live list of replica set members.
     */
    public void setServerProvider(Supplier<List<DBServerDescription>> serverProvider) {
        this.serverProvider = serverProvider;
    }

    /**
     * The primary member of a replica set as last seen; otherwise the first server.
     */
    public DBServerDescription getPrimaryServer() {
        List<DBServerDescription> servers = serverProvider != null ? serverProvider.get() : serverDescriptionList;
        for (DBServerDescription server : servers) {
            if (server instanceof DBReplicaMemberDescription && ((DBReplicaMemberDescription) server).getRecentState().primary) {
                return server;
            }
        }
        return serverProvider == null && !servers.isEmpty() ? servers.get(0) : null;
    }
}
