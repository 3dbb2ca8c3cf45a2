/*
 * Runs SchemaScannerMongoDB against a server started in setup and checks the per-path type
 * statistics it reports. Each test inserts documents into shop.items and starts a scan through
 * scan(), which turns the scanner's completion callback into a result the test thread can wait
 * for. It then reads the reported schema back through types(). Every test gets its own server
 * instance and connection.
 */
package t3.utils.mongodb.schemascanner;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.mongodb.BasicDBObject;
import com.mongodb.DBCollection;
import com.mongodb.DBObject;
import com.mongodb.MongoClient;
import com.mongodb.util.JSON;

import stubs.mongod.StandInMongod;
import t3.utils.connman.Connection;
import t3.utils.connman.mongodb.MongoDBConnector;
import t3.utils.document.Document;
import t3.utils.document.Field;
import t3.utils.document.ObjectField;

class SchemaScannerMongoDBTest {

    private StandInMongod mongod;
    private Connection connection;
    private DBCollection coll;

    @BeforeEach
    void start() throws Exception {
        mongod = new StandInMongod();
        int port = mongod.start(0).getPort();
        MongoDBConnector connector = new MongoDBConnector();
        connection = connector.connect(connector.fromUri("mongodb://127.0.0.1:" + port), null, null);
        // The database and collection names here match the ones scan() passes to the scanner, so
        // documents inserted through coll are the ones the scanner reads.
        coll = ((MongoClient) connection.getClient()).getDB("shop").getCollection("items");
    }

    @AfterEach
    void stop() {
        ((MongoClient) connection.getClient()).close();
        mongod.stop();
    }

    /**
     * Holds the two arguments that the scanner's completion callback received.
     */
    private static final class Result {
        Document schema;
        boolean error;
    }

    /**
     * afterStart runs after readAndScanDocuments has returned and before the wait, which is how
     * cancelStopsARunningScan issues its cancel while the scan may still be running. If the
     * callback never fires, get throws TimeoutException after 20 seconds and the test fails.
     */
    private Result scan(SchemaScannerMongoDB scanner, int numDocs, boolean ignoreArrays, Runnable afterStart) throws Exception {
        CompletableFuture<Result> done = new CompletableFuture<>();
        scanner.readAndScanDocuments(connection, "shop", "items", numDocs, ignoreArrays, (schema, error) -> {
            Result r = new Result();
            r.schema = schema;
            r.error = error;
            done.complete(r);
        });
        afterStart.run();
        return done.get(20, TimeUnit.SECONDS);
    }

    /** "type count share;" for each type seen at the path, or null if the path is absent. */
    private static String types(Document schema, String path) {
        ObjectField p = (ObjectField) schema.getField(path);
        if (p == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        // Entries follow the order in which getFields returns the type children of the path; for v
        // in the first scan that gives "Int32 2 50.0;String 2 50.0;".
        for (Field t : p.getFields()) {
            sb.append(t.getName()).append(' ').append(((ObjectField) t).getField("count").getValue())
              .append(' ').append(((ObjectField) t).getField("share").getValue()).append(';');
        }
        return sb.toString();
    }

    @Test
    void scansTypesAndSharesPerPath() throws Exception {
        for (String json : new String[] {
                "{ _id: 1, v: 'a', sub: { x: 1 }, tags: ['t', 2, { n: 'm' }] }",
                "{ _id: 2, v: 2, sub: { x: 'b', y: true }, tags: [] }",
                "{ _id: 3, v: 'c', sub: { x: 3 } }",
                "{ _id: 4, v: 'd' }",
                "{ _id: 5, v: 99 }" }) {
            coll.insert((DBObject) JSON.parse(json));
        }
        // The newest four documents: _id 5 down to 2.
        Result r = scan(new SchemaScannerMongoDB(), 4, false, () -> { });
        assertFalse(r.error);
        assertEquals("shop.items", r.schema.getName());
        assertEquals("Int32 4 100.0;", types(r.schema, "_id"));
        // Share is the count over the four scanned documents: v is 99 in _id 5 and 2 in _id 2
        // (Int32) and a string in _id 4 and 3, so each type has 2 of 4, or 50.0.
        assertEquals("Int32 2 50.0;String 2 50.0;", types(r.schema, "v"));
        assertEquals("Object 2 50.0;", types(r.schema, "sub"));
        // A nested path's share is still taken over all four documents, not over the two that have
        // sub: x is 3 in _id 3 and 'b' in _id 2, so each type is 1 of 4, or 25.0.
        assertEquals("Int32 1 25.0;String 1 25.0;", types(r.schema, "sub.x"));
        assertEquals("Boolean 1 25.0;", types(r.schema, "sub.y"));
        // Among _id 5 to 2 only _id 2 has tags, so the array type is counted once out of four.
        assertEquals("Array 1 25.0;", types(r.schema, "tags"));

        coll.remove(new BasicDBObject("_id", 5));
        // With _id 5 removed, the newest four are _id 4 down to 1, so tags is present in _id 2 and
        // in _id 1.
        r = scan(new SchemaScannerMongoDB(), 4, false, () -> { });
        assertEquals("Array 2 50.0;", types(r.schema, "tags"));
        // Several elements of one document count once per type.
        assertEquals("String 1 25.0;Int32 1 25.0;Object 1 25.0;", types(r.schema, "tags[]"));
        // n appears only inside the object element of _id 1, and its share is again taken over the
        // four documents.
        assertEquals("String 1 25.0;", types(r.schema, "tags[].n"));

        // With ignoreArrays set, the array field itself is still typed but its elements are not
        // descended into, so no tags[] paths are reported.
        r = scan(new SchemaScannerMongoDB(), 4, true, () -> { });
        assertEquals("Array 2 50.0;", types(r.schema, "tags"));
        assertNull(r.schema.getField("tags[]"));
        assertNull(r.schema.getField("tags[].n"));
    }

    @Test
    void cancelStopsARunningScan() throws Exception {
        List<DBObject> docs = new ArrayList<>();
        for (int i = 0; i < 20000; i++) {
            docs.add(new BasicDBObject("_id", i).append("v", "x"));
        }
        coll.insert(docs);
        SchemaScannerMongoDB scanner = new SchemaScannerMongoDB();
        // scanner::cancel runs on the test thread right after the scan starts; a scan that
        // finished all 20000 documents would report Int32 20000 100.0 for _id.
        Result r = scan(scanner, 20000, false, scanner::cancel);
        assertTrue(r.error);
        String ids = types(r.schema, "_id");
        // A cancelled scan may report no _id statistics at all or only partial ones; either
        // passes, and only the full count fails.
        assertTrue(ids == null || !ids.equals("Int32 20000 100.0;"), ids);
    }
}
