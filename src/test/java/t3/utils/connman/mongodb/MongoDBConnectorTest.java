package t3.utils.connman.mongodb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.mongodb.BasicDBObject;
import com.mongodb.DBCollection;
import com.mongodb.MongoClient;

import stubs.mongod.StandInMongod;
import t3.utils.QueryResult;
import t3.utils.connman.Connection;
import t3.utils.connman.ConnectionInfo;
import t3.utils.connman.ConnectionManager;
import t3.utils.connman.ConnectionManagerException;
import t3.utils.connman.IProgressTracker;
import t3.utils.connman.ServerDescription.DBServerDescription;
import t3.utils.document.Document;
import t3.utils.document.Field;
import t3.utils.document.FieldType;
import t3.utils.userrolemanagement.containers.Role;

class MongoDBConnectorTest {

    private static StandInMongod mongod;
    private static InetSocketAddress address;
    private static final ConnectionManager manager = new ConnectionManager() {
        {
            connector = new MongoDBConnector();
        }
    };

    @BeforeAll
    static void startServer() {
        mongod = new StandInMongod().createUser("ann", "s3cret");
        address = mongod.start(0);
    }

    @AfterAll
    static void stopServer() {
        mongod.stop();
    }

    static ConnectionInfo connectionInfo(InetSocketAddress server) {
        ConnectionInfo info = new ConnectionInfo();
        info.setServerDescriptionList(new ArrayList<>(List.of(new DBServerDescription(server.getHostString(), server.getPort()))));
        return info;
    }

    static ConnectionInfo withUser(ConnectionInfo info, String password) {
        info.setAuthenticationMode(ConnectionInfo.AUTHENTICATION_MODES.NORMAL);
        info.setUserName("ann");
        info.setUserPassword(password.toCharArray(), true);
        return info;
    }

    /** Records the steps as "start:", "next:", "ok", "failed", "done:". */
    static class RecordingTracker implements IProgressTracker {
        final List<String> steps = Collections.synchronizedList(new ArrayList<>());

        @Override public void next(String message) { steps.add("next:" + message); }
        @Override public void start(String message) { steps.add("start:" + message); }
        @Override public void succeedLast() { steps.add("ok"); }
        @Override public void failLast() { steps.add("failed"); }
        @Override public void failLast(Throwable cause) { steps.add("failed"); }
        @Override public void done(String message) { steps.add("done:" + message); }
    }

    /** Runs an asynchronous connector call and waits for its success or failure callback. */
    static <T> T await(BiConsumer<Function<T, Void>, Function<String, Void>> call) throws Exception {
        CompletableFuture<T> result = new CompletableFuture<>();
        call.accept(value -> { result.complete(value); return null; }, error -> { result.completeExceptionally(new AssertionError(error)); return null; });
        return result.get(10, TimeUnit.SECONDS);
    }

    @Test
    void connectsWithAndWithoutSignInAndCloses() throws Exception {
        RecordingTracker tracker = new RecordingTracker();
        Connection anonymous = manager.openConnection(connectionInfo(address), tracker, null);
        assertNull(anonymous.getCurrentUser());
        assertTrue(anonymous.isVersionOrLater(5, 0));
        assertEquals(List.of("next:Connecting to " + address.getHostString() + ":" + address.getPort(),
                "next:Reading server status from connection", "next:Detecting accessible databases", "ok",
                "start:Detecting MongoDB server version", "ok", "done:Connected"), tracker.steps);

        Connection signedIn = manager.openConnection(withUser(connectionInfo(address), "s3cret"), null, null);
        assertTrue(signedIn.getCurrentUser().hasRole(new Role("root", "admin")));
        assertTrue(signedIn.getDatabaseNames().contains("admin"));

        manager.closeConnection(signedIn);
        assertFalse(signedIn.isConnected());
        MongoClient client = (MongoClient) signedIn.getClient();
        assertThrows(IllegalStateException.class, () -> client.getDB("admin").command("ping"));
        manager.closeConnection(anonymous);
    }

    @Test
    void wrongPasswordIsRefusedWithReadableMessage() {
        RecordingTracker tracker = new RecordingTracker();
        ConnectionManagerException ex = assertThrows(ConnectionManagerException.class,
                () -> manager.openConnection(withUser(connectionInfo(address), "wrong"), tracker, null));
        assertTrue(ex.getMessage().startsWith("Authentication failed"), ex.getMessage());
        assertEquals("failed", tracker.steps.get(tracker.steps.size() - 1));
    }

    @Test
    void listsDatabasesCollectionsIndexesAndStats() throws Exception {
        Connection connection = manager.openConnection(connectionInfo(address), null, null);
        MongoClient client = (MongoClient) connection.getClient();
        DBCollection orders = client.getDB("shop").getCollection("orders");
        orders.insert(new BasicDBObject("sku", "a").append("qty", 1), new BasicDBObject("sku", "b").append("qty", 2));
        orders.createIndex(new BasicDBObject("sku", 1));
        client.getDB("shop").getCollection("customers").insert(new BasicDBObject("name", "ann"));
        MongoDBConnector connector = (MongoDBConnector) manager.getConnector();

        assertTrue(connector.refreshDatabaseNames(connection, false));
        assertTrue(connection.getDatabaseNames().contains("shop"));
        List<String> collections = MongoDBConnectorTest.<List<String>>await((ok, ko) -> connection.getCollectionNames("shop", true, ok));
        assertEquals(List.of("customers", "orders"), collections.stream().sorted().collect(Collectors.toList()));
        assertEquals(List.of("_id_", "sku_1"), MongoDBConnectorTest.<List<String>>await((ok, ko) -> connector.getIndexNames(connection, "shop", "orders", ok, ko)));

        Document dbStats = await((ok, ko) -> connector.getDBStats(connection, "shop", ok, ko));
        Field dataSize = dbStats.getFieldWithPathName("dataSize");
        assertTrue(dataSize.getDecoratorOrNull().getHumanReadableDisplayString().endsWith("B"));
        Document collStats = await((ok, ko) -> connector.getCollectionStats(connection, "shop", "orders", ok, ko));
        assertEquals(2, ((Number) collStats.getField("count").getValue()).intValue());
        QueryResult all = await((ok, ko) -> connector.getAllCollectionStats(connection, "shop", ok, ko));
        assertEquals(2, all.getDocsContainer().size());
        Document ordersStats = all.getDocsContainer().getDocuments().stream()
                .filter(doc -> "orders".equals(doc.getField("Collection").getValue())).findFirst().get();
        assertEquals(2, ((Number) ordersStats.getField("Count").getValue()).intValue());
        assertEquals(FieldType.STRING, ordersStats.getField("Collection").getType());
        manager.closeConnection(connection);
    }

    @Test
    void readsBuildInfoServerStatusAndTopology() throws Exception {
        ConnectionInfo info = connectionInfo(address);
        info.setConnectionMode(ConnectionInfo.CONNECTION_MODE.MULTI);
        Connection connection = manager.openConnection(info, null, null);
        MongoDBConnector connector = (MongoDBConnector) manager.getConnector();

        CompletableFuture<QueryResult> buildInfo = new CompletableFuture<>();
        connector.getServerBuildInfo(connection, buildInfo::complete, error -> buildInfo.completeExceptionally(new AssertionError(error)));
        assertEquals("5.0.0", buildInfo.get(10, TimeUnit.SECONDS).getDocsContainer().getFirst().getField("version").getValue());
        CompletableFuture<QueryResult> status = new CompletableFuture<>();
        connector.getServerStatus(connection, status::complete, error -> status.completeExceptionally(new AssertionError(error)));
        assertNotNull(status.get(10, TimeUnit.SECONDS).getDocsContainer().getFirst().getField("uptime"));

        assertEquals(ConnectionInfo.CONNECTION_MODE.DIRECT, info.getConnectionMode());
        assertEquals(address.getHostString() + ":" + address.getPort(), connection.getPrimaryServer().toString());
        manager.closeConnection(connection);
    }

    @Test
    void killsOperation() throws Exception {
        Connection connection = manager.openConnection(connectionInfo(address), null, null);
        MongoDBConnector connector = (MongoDBConnector) manager.getConnector();
        Document op = new Document("op", "_id");
        op.addField(new Field("opid", FieldType.NUMBER_INT, 12345));

        CompletableFuture<String> answer = new CompletableFuture<>();
        assertTrue(connector.killOperation(connection, "shop", op, answer::complete));
        assertNull(answer.get(10, TimeUnit.SECONDS));

        Document noOpid = new Document("op", "_id");
        noOpid.addField(new Field("opid", FieldType.STRING, "shard1:12345"));
        assertFalse(connector.killOperation(connection, "shop", noOpid, answer::complete));
        manager.closeConnection(connection);
    }
}
