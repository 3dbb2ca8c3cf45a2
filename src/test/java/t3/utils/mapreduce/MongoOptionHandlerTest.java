/*
 * Checks that the option handler reads map-reduce options from shell script text, in both the
 * db.runCommand form and the db.<collection>.mapReduce form. The parser must resolve variables and
 * functions that the script defines before the call. The test also checks that a script the
 * handler generates reads back to the same options. Values are compared as text because the parsed
 * map holds mixed types: enum, Integer, Boolean and strings.
 */
package t3.utils.mapreduce;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;

class MongoOptionHandlerTest {

    /**
     * map refers to the variable m defined on the line before, and out names the merge action
     * together with a target, a database and two flags.
     */
    private static final String RUN_COMMAND = "var m = function() { emit(this.k, 1); };\n"
            + "db.runCommand({\n"
            + "  mapReduce: \"src\",\n"
            + "  map: m,\n"
            + "  reduce: function(k, vs) { return Array.sum(vs); },\n"
            + "  finalize: function(k, v) { return v; },\n"
            + "  query: {status: \"A\"},\n"
            + "  sort: {k: -1},\n"
            + "  limit: 100,\n"
            + "  scope: {factor: 2},\n"
            + "  out: {merge: \"dst\", db: \"otherdb\", sharded: true, nonAtomic: true}\n"
            + "})";

    /** Option values by their text, the form in which the controller reads them. */
    private static Map<String, String> texts(Map<String, Object> options) {
        Map<String, String> texts = new TreeMap<>();
        // Comparing by toString lets any parsed value type match its expected text.
        options.forEach((key, value) -> texts.put(key, value.toString()));
        return texts;
    }

    @Test
    void readsOptionsFromRunCommand() {
        Map<String, Object> options = MongoOptionHandler.parseAndGetOptions(RUN_COMMAND);
        Map<String, String> expected = new TreeMap<>();
        expected.put("mapReduce", "src");
        expected.put("map", "function() { emit(this.k, 1); }");
        expected.put("reduce", "function(k, vs) { return Array.sum(vs); }");
        expected.put("finalize", "function(k, v) { return v; }");
        // Query and sort given inline come back as JSON with quoted keys.
        expected.put("query", "{\"status\": \"A\"}");
        expected.put("sort", "{\"k\": -1}");
        expected.put("limit", "100");
        expected.put("scope", "{\"factor\": 2}");
        // out: {merge: "dst", ...} splits into separate outAction, out, db, sharded and nonAtomic
        // entries.
        expected.put("outAction", "merge");
        expected.put("out", "dst");
        expected.put("db", "otherdb");
        expected.put("sharded", "true");
        expected.put("nonAtomic", "true");
        assertEquals(expected, texts(options));
        assertEquals(MapReduceOptions.OutAction.MERGE, options.get("outAction"));
        // The limit is parsed as the Integer 100.
        assertEquals(100, options.get("limit"));
        assertEquals(Boolean.TRUE, options.get("nonAtomic"));
    }

    @Test
    void readsOptionsFromCollectionMapReduce() {
        // The map, reduce, query and output name are all given by names that are defined earlier
        // in the script.
        Map<String, Object> options = MongoOptionHandler.parseAndGetOptions(
                "function m() { emit(this.k, 1); }\n"
                + "function r(k, vs) { return vs.length; }\n"
                + "q = {status: 'A'}\n"
                + "o = 'dst'\n"
                + "db.src.mapReduce(m, r, {query: q, sort: {k: -1.5}, out: {replace: o}})");
        Map<String, String> expected = new TreeMap<>();
        expected.put("mapReduce", "src");
        expected.put("map", "function m() { emit(this.k, 1); }");
        expected.put("reduce", "function r(k, vs) { return vs.length; }");
        // The query, reached through variable q, keeps its original text with single quotes, while
        // the inline sort is rewritten as JSON.
        expected.put("query", "{status: 'A'}");
        expected.put("sort", "{\"k\": -1.5}");
        expected.put("outAction", "replace");
        expected.put("out", "dst");
        assertEquals(expected, texts(options));
        // A call with no arguments still yields the collection name.
        assertEquals(Map.of("mapReduce", "src"), texts(MongoOptionHandler.parseAndGetOptions("db.src.mapReduce()")));
    }

    @Test
    void generatedScriptReadsBackToTheSameOptions() {
        Map<String, Object> options = MongoOptionHandler.parseAndGetOptions(RUN_COMMAND);
        // Generator is an inner class, so it is created through a handler instance.
        String script = new MongoOptionHandler().new Generator().generateShellCommand(new HashMap<>(options), new HashMap<>());
        // The generated script stores the map function in a variable named SAVEPREFIX followed by
        // map.
        assertTrue(script.contains("var " + MongoOptionHandler.SAVEPREFIX + "map = function() { emit(this.k, 1); };"), script);
        assertEquals(texts(options), texts(MongoOptionHandler.parseAndGetOptions(script)));
    }
}
