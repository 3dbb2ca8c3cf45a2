/*
 * Runs the map-reduce controller end to end against a StandInMongod server holding three sales
 * documents: keys a, a, b with n 1, 2, 5. Each test starts an asynchronous job with a Recorder as
 * its UI callback. It then pumps the SWT display until the recorder reports that the job ended,
 * because the outcome reaches the test thread as display events. The server, connection and seed
 * data are rebuilt before each test and closed after it, so output collections written by one test
 * are gone in the next.
 */
package t3.utils.mapreduce;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.BooleanSupplier;

import org.eclipse.swt.widgets.Display;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.mongodb.BasicDBObject;
import com.mongodb.DB;
import com.mongodb.DBCollection;
import com.mongodb.DBObject;
import com.mongodb.MongoClient;

import stubs.mongod.StandInMongod;
import t3.utils.connman.Connection;
import t3.utils.connman.mongodb.MongoDBConnector;
import t3.utils.document.Document;
import t3.utils.document.Field;
import t3.utils.mapreduce.MapReduceOptions.OutAction;

/**
 * The controller is called on the UI thread, where the job's outcome arrives.
 */
class MongoMapReduceControllerTest {

    /**
     * Emits each document's n under its k; with REDUCE summing them this gives a = 1 + 2 = 3 and b
     * = 5.
     */
    private static final String MAP = "function () { emit(this.k, this.n); }";
    private static final String REDUCE = "function (key, values) { return Array.sum(values); }";

    /**
     * One controller serves every job in a test; only the Recorder is new for each run.
     */
    private final MongoMapReduceController controller = new MongoMapReduceController();
    private StandInMongod mongod;
    private Connection connection;
    private DB db;
    private Display display;

    @BeforeEach
    void start() throws Exception {
        mongod = new StandInMongod();
        // Port 0 lets the server pick a free port, which is read back to build the URI.
        int port = mongod.start(0).getPort();
        MongoDBConnector connector = new MongoDBConnector();
        connection = connector.connect(connector.fromUri("mongodb://127.0.0.1:" + port), null, null);
        // The connection's client is the legacy MongoClient, used here to seed data and inspect
        // results directly.
        db = ((MongoClient) connection.getClient()).getDB("shop");
        DBCollection sales = db.getCollection("sales");
        sales.insert(new BasicDBObject("_id", 1).append("k", "a").append("n", 1));
        sales.insert(new BasicDBObject("_id", 2).append("k", "a").append("n", 2));
        sales.insert(new BasicDBObject("_id", 3).append("k", "b").append("n", 5));
        // Binds the test thread as the UI thread whose events pumpUntil dispatches.
        display = Display.getDefault();
    }

    @AfterEach
    void stop() {
        ((MongoClient) connection.getClient()).close();
        mongod.stop();
    }

    /** Records what the job reports; done once it reports an error or its result. */
    private static class Recorder implements MapReduceUIResultController {
        /**
         * done is volatile so the polling loop sees it whichever thread sets it; the other fields
         * are read only after done is true.
         */
        volatile boolean done;
        String error;
        Date startDate;
        /**
         * -1 marks a count the job never reported.
         */
        long input = -1, emit = -1, output = -1;
        String outputCollection, outputDatabase;
        List<Document> inline;

        /**
         * Answers yes to every question, so no job stops to wait for a user.
         */
        public boolean userPermits(String question) { return true; }
        public void closeResultTab() { done = true; }
        public void setSharded(boolean sharded) { }
        public void setNonAtomic(boolean nonAtomic) { }
        public void setAction(OutAction action) { }
        public void setStartDate(Date date) { startDate = date; }
        public void setFinishDate(Date date) { }
        public void setRunning(boolean running) { }
        public void setSuccess(boolean success) { }
        public void setInputCount(long count) { input = count; }
        public void setOutputCount(long count) { output = count; }
        public void setEmitCount(long count) { emit = count; }
        public void setDuration(long duration) { }
        public void setOutputCollection(String collection) { outputCollection = collection; }
        public void setOutputDatabase(String database) { outputDatabase = database; }
        public void setInlineResults(List<Document> results) { inline = results; }
        /**
         * An error also ends the wait, so run returns both when the job fails and when it
         * finishes.
         */
        public void notifyError(String errMsg) { error = errMsg; done = true; }
        public void refresh() { done = true; }
    }

    private void pumpUntil(BooleanSupplier condition) {
        // Ten seconds is the default wait.
        pumpUntil(condition, 10000);
    }

    /**
     * Returns when the condition holds or the time is up, without failing; a timed-out wait shows
     * up as a failing assertion afterwards.
     */
    private void pumpUntil(BooleanSupplier condition, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            // readAndDispatch returns false when no event was waiting; the short sleep then keeps
            // the loop from spinning.
            if (!display.readAndDispatch()) {
                try {
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    // An interrupt aborts the test as an unchecked exception.
                    throw new IllegalStateException(e);
                }
            }
        }
    }

    private Recorder run(Map<String, Object> options) {
        Recorder recorder = new Recorder();
        // Map and reduce are taken from the same options map that is also passed whole, so both
        // copies agree.
        controller.asyncMapReduceJob(connection, "shop", "sales", options.get("map").toString(), options.get("reduce").toString(), options, recorder);
        pumpUntil(() -> recorder.done);
        return recorder;
    }

    /**
     * Leaves out unset when null, which is how inline output is requested.
     */
    private static Map<String, Object> options(OutAction action, String out) {
        Map<String, Object> options = new HashMap<>();
        options.put("mapReduce", "sales");
        options.put("map", MAP);
        options.put("reduce", REDUCE);
        options.put("outAction", action);
        if (out != null) {
            options.put("out", out);
        }
        return options;
    }

    /** "key=value" of each document, by key. */
    private static Map<Object, Object> values(Iterable<DBObject> docs) {
        Map<Object, Object> values = new TreeMap<>();
        // intValue makes a sum the server returns as 3.0 compare equal to the int 3 in Map.of.
        docs.forEach(doc -> values.put(doc.get("_id"), ((Number) doc.get("value")).intValue()));
        return values;
    }

    /**
     * Same reduction for the Document model that inline results arrive in.
     */
    private static Map<Object, Object> values(List<Document> docs) {
        Map<Object, Object> values = new TreeMap<>();
        for (Document doc : docs) {
            values.put(doc.getField("_id").getValue(), ((Number) doc.getField("value").getValue()).intValue());
        }
        return values;
    }

    @Test
    void sumsByKeyInlineAndIntoACollection() {
        Recorder r = run(options(OutAction.INLINE, null));
        assertNull(r.error);
        assertEquals(Map.of("a", 3, "b", 5), values(r.inline));
        // Inline run: 3 documents read, 3 emits (one per document), 2 output keys (a and b).
        assertEquals(List.of(3L, 3L, 2L), List.of(r.input, r.emit, r.output));

        DBCollection totals = db.getCollection("totals");
        r = run(options(OutAction.REPLACE, "totals"));
        assertNull(r.error);
        assertEquals("totals", r.outputCollection);
        assertEquals(Map.of("a", 3, "b", 5), values(totals.find()));

        // Seeds a key z that the job never produces, so the output actions can be told apart.
        totals.insert(new BasicDBObject("_id", "z").append("value", 100));
        // MERGE overwrites a and b with the new totals and keeps z.
        assertNull(run(options(OutAction.MERGE, "totals")).error);
        assertEquals(Map.of("a", 3, "b", 5, "z", 100), values(totals.find()));
        // REDUCE folds the new values into the existing ones: a = 3 + 3 = 6, b = 5 + 5 = 10, and z
        // is untouched.
        assertNull(run(options(OutAction.REDUCE, "totals")).error);
        assertEquals(Map.of("a", 6, "b", 10, "z", 100), values(totals.find()));
        // REPLACE drops z and leaves only the job's own output.
        assertNull(run(options(OutAction.REPLACE, "totals")).error);
        assertEquals(Map.of("a", 3, "b", 5), values(totals.find()));

        Map<String, Object> toOtherDb = options(OutAction.MERGE, "totals");
        // The db option sends the output to the sister database reports, and the recorder receives
        // both names.
        toOtherDb.put("db", "reports");
        r = run(toOtherDb);
        assertEquals(List.of("totals", "reports"), List.of(r.outputCollection, r.outputDatabase));
        assertEquals(Map.of("a", 3, "b", 5), values(db.getSisterDB("reports").getCollection("totals").find()));
    }

    @Test
    void previewShowsWhatMapEmitsForTheFirstDocuments() {
        Map<String, Object> options = options(OutAction.REPLACE, "totals");
        // Sorting by _id with limit 2 picks documents 1 and 2, both with key a and n 1 and 2, so
        // the emitted values are 10 and 20.
        options.put("sort", "{_id: 1}");
        options.put("limit", 2);
        Recorder r = new Recorder();
        controller.asyncMapPreviewJob(connection, "shop", "sales", "function () { emit(this.k, this.n * 10); }", options, r, false);
        pumpUntil(() -> r.done);
        assertNull(r.error);
        List<String> rows = new ArrayList<>();
        for (Document doc : r.inline) {
            List<String> fields = new ArrayList<>();
            for (Field field : doc.getFields()) {
                fields.add(field.getName() + "=" + field.getValue());
            }
            // Each row reads "name: field=value,...", where the document's name is the previewed
            // document's _id.
            rows.add(doc.getName() + ": " + String.join(",", fields));
        }
        // Sorting makes the check independent of the order in which preview documents arrive.
        rows.sort(null);
        assertEquals(List.of("preview 1.0: key=a,value=10.0", "preview 2.0: key=a,value=20.0"), rows);
        // A preview writes nothing, even though the options name totals with REPLACE.
        assertNull(db.getCollection("totals").findOne());
    }

    @Test
    void tellsWhetherTheCollectionIsSharded() {
        List<Boolean> answers = new ArrayList<>();
        List<String> errors = new ArrayList<>();
        // The answer and any error come back through two separate callbacks.
        controller.asyncIsSharded(connection, "shop", "sales", answers::add, errors::add);
        pumpUntil(() -> !answers.isEmpty() || !errors.isEmpty());
        // A second answer would arrive soon after the first.
        pumpUntil(() -> answers.size() + errors.size() > 1, 1000);
        assertEquals(List.of(false), answers);
        assertEquals(List.of(), errors);
    }

    @Test
    void malformedOptionsAreReportedBeforeTheRun() {
        // validateJsonString returns null for valid text and a non-null message otherwise.
        assertNull(controller.validateJsonString("{n: {$gt: 1}}"));
        assertNotNull(controller.validateJsonString("{n: {$gt: }"));
        Map<String, Object> options = options(OutAction.INLINE, null);
        // A malformed scope is rejected before the job starts, so setStartDate is never called.
        options.put("scope", "{factor: }");
        Recorder r = run(options);
        assertNotNull(r.error);
        assertNull(r.startDate);
        // MERGE with an empty output name fails with a fixed message.
        options = options(OutAction.MERGE, "");
        r = run(options);
        assertEquals("Output collection must be specified", r.error);
    }

    @Test
    void aJobSavedAsAScriptLoadsBackAndRuns() {
        Map<String, Object> options = options(OutAction.INLINE, null);
        options.put("map", "function () { emit(this.k, this.n * factor); }");
        // The query keeps n 2 and 5, and factor 2 doubles them, so the inline result is a = 4 and
        // b = 10.
        options.put("query", "{n: {$gt: 1}}");
        options.put("sort", "{_id: -1}");
        options.put("limit", 10);
        options.put("scope", "{factor: 2}");
        String script = controller.generateShellCommand(new HashMap<>(options), null);
        // The loaded map carries the collection name under mapReduce, as well as the other
        // options.
        Map<String, Object> loaded = controller.loadFromShellCommand(script);
        assertEquals("sales", loaded.get("mapReduce"));
        Recorder r = run(loaded);
        assertNull(r.error);
        assertEquals(Map.of("a", 4, "b", 10), values(r.inline));
    }
}
