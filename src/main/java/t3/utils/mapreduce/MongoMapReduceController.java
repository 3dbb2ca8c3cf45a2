/*
 * Turns a map-reduce option map into a MongoDB mapReduce command, runs it in the background
 * through CommandDispatcher and pushes counts, timing, output location and inline results into a
 * MapReduceUIResultController, whose error or refresh callback fires afterwards. Map previews
 * reuse this path: the map function is decorated so that each emit comes back as its own inline
 * result, and a wrapper controller reshapes those results before passing them to the real
 * controller. The class also validates JSON and function text, builds shell find/sort/limit call
 * lists and converts options to and from shell command text through MongoOptionHandler.
 */
package t3.utils.mapreduce;

import com.google.common.base.Strings;
import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.CommandResult;
import com.mongodb.DB;
import com.mongodb.DBObject;
import com.mongodb.MongoClient;

import java.io.File;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Function;

import org.pmw.tinylog.Logger;

import t3.utils.connman.Connection;
import t3.utils.document.Document;
import t3.utils.document.ObjectField;
import t3.utils.json.JsonParseException;
import t3.utils.mongodb.MongoConverter;
import t3.utils.mongodb.commanddispatcher.CommandDispatcher;
import t3.utils.mongodb.commanddispatcher.UiUpdater;
import t3.utils.mongodb.commanddispatcher.UiUpdaterWithResult;
import t3.utils.mongodb.commanddispatcher.UpdateCommand;
import t3.utils.mongodb.javascript.parser.JSFunctionExpression;
import t3.utils.mongodb.json.parser.JsonParserMongoDB;
import t3.utils.workbench.shellobjects.ShellMethodCall;

/**
 * Implements MongoMapReduce  MapReduceController functionality.
 *
 */

public class MongoMapReduceController implements MapReduceController {

    /**
     * Public mutable switch, true by default; while it is true, the three validate*Function
     * methods return null without parsing anything.
     */
    public static boolean FUNCTION_VALIDATION_DISABLED = true;

    /**
     * The connection's client is cast to MongoClient, so any other client type fails here with a
     * ClassCastException.
     */
    protected DB getDB(Connection connection, String databaseName) {
        MongoClient client = (MongoClient)connection.getClient();
        return  client.getDB(databaseName);
    }

    public void asyncIsSharded(
            Connection connection,
            String database,
            String collection,
            Consumer<Boolean> onSuccess,
            Consumer<String> onFailure
    ) {
        // The background command stores its result in this updater, which is built from both
        // callbacks and handed to CommandDispatcher to report the outcome.
        UiUpdaterWithResult<Boolean> uiUpdater = new UiUpdaterWithResult<>(onSuccess, onFailure);

        UpdateCommand command = new UpdateCommand() {
            @Override
            public void run() {
                uiUpdater.setResult(isSharded(connection, database, collection));
            }
        };
        CommandDispatcher.runCommand(command, null, uiUpdater);
    }

    /**
     * A stats document without a "sharded" field counts as not sharded.
     */
    protected boolean isSharded(Connection connection, String database, String collection) {
        CommandResult stats = getDB(connection, database).getCollection(collection).getStats();
        return stats.get("sharded") != null && (Boolean)stats.get("sharded");
    }

    /**
     * Runs map-reduce job asynchronously and sets results into <code>uiController</code>
     * immediately after its completion
     * @param connection
     * @param database
     * @param collection
     * @param map
     * @param reduce
     * @param options
     * @param uiController
     */
    public void asyncMapReduceJob(
            Connection connection,
            String database,
            String collection,
            String map,
            String reduce,
            Map<String, Object> options,
            MapReduceUIResultController uiController
            ) {
        // A null options map becomes an empty one, but makeCommandObject still rejects it because
        // it holds no outAction.
        Map<String, Object> opts = options != null ? options : Collections.emptyMap();

        UpdateCommand command = new UpdateCommand() {
            @Override
            public void run() {

                DBObject command = makeCommandObject(collection, map, reduce, opts);

                // Because limit is treated as unsupported for sharded input, the user chooses
                // between dropping the limit and abandoning the job; declining closes the result
                // tab and sends nothing.
                if(command.containsField("limit") && isSharded(connection, database, collection)) {
                    if(uiController.userPermits("Limit not supported when MapReducing sharded collections.\n\nRun for ALL documents (that satisfy query)?")) {
                        command.removeField("limit");
                    } else {
                        uiController.closeResultTab();
                        return;
                    }
                }

                // These flags are copied to the controller for every out action, although
                // makeCommandObject only sends them for merge and reduce.
                Boolean sharded = (Boolean)opts.get("sharded");
                if(sharded != null) uiController.setSharded(sharded);

                Boolean nonAtomic = (Boolean)opts.get("nonAtomic");
                if(nonAtomic != null) uiController.setNonAtomic(nonAtomic);

                uiController.setAction((MapReduceOptions.OutAction)opts.get("outAction"));

                uiController.setStartDate(new Date());
                // The start and finish dates bracket only the server call, and running is cleared
                // before the error check so it resets even when the command fails.
                CommandResult output = getDB(connection, database).command(command);
                uiController.setFinishDate(new Date());
                uiController.setRunning(false);


                // Rethrowing ends the command before the success flag or any result field is set.
                if(output.getException() != null) throw output.getException();

                uiController.setSuccess(true);

                // Print whole output of command for debugging purposes
                Logger.debug(output);

                // Each count is read as a Number and widened to long, so both int and long values
                // from the server are accepted.
                if (output.containsField("counts")) {
                    DBObject counts = (DBObject)output.get("counts");
                    uiController.setInputCount(((Number) counts.get("input")).longValue());
                    uiController.setOutputCount(((Number) counts.get("output")).longValue());
                    uiController.setEmitCount(((Number) counts.get("emit")).longValue());
                }
                if(output.containsField("timeMillis")) {
                    uiController.setDuration(((Number) output.get("timeMillis")).longValue());
                }
                if (output.get("result") instanceof String) {
                    // Without an output db the server names the collection alone.
                    uiController.setOutputCollection((String) output.get("result"));
                } else if (output.containsField("result")) {
                    DBObject result = (DBObject)output.get("result");
                    uiController.setOutputCollection(result.get("collection").toString());
                    uiController.setOutputDatabase(result.get("db").toString());
                }
                if (output.containsField("results")) {
                    // Each inline document is labelled with its _id as text, so a document without
                    // an _id gets the label "null".
                    BasicDBList rawResults = (BasicDBList)output.get("results");
                    List<Document> results = new ArrayList<>(rawResults.size());
                    for(Object raw: rawResults) {
                        DBObject obj = (DBObject)raw;
                        results.add(MongoConverter.convertToDocument(obj, "" + obj.get("_id")));
                    }
                    uiController.setInlineResults(results);
                }
            }
        };

        UiUpdater uiUpdater = new UiUpdater(){
            @Override
            public void run() {
                if(hasError()) {
                    // errMsg is the inherited UiUpdater message, set when the command failed.
                    uiController.notifyError(errMsg);
                } else {
                    uiController.refresh();
                }
            }
        };

        CommandDispatcher.runCommand(command, null, uiUpdater);
    }

    public void asyncMapPreviewJob(
            Connection connection,
            String database,
            String collection,
            String map,
            Map<String, Object> options,
            MapReduceUIResultController uiController,
            boolean includeExtraInfo
    ) {
        // Preview requires server version 3.2 or later; older servers get an error message and no
        // job is sent.
        if(!connection.isVersionOrLater(3,2)) {
            uiController.notifyError("map() preview is not supported for MongoDB versions < 3.2.");
            return;
        }
        try {
            // The caller's options map is changed in place, so it must be non-null and mutable,
            // otherwise the catch below reports the failure. Dropping out and forcing INLINE
            // returns results in the command reply instead of writing them to a collection.
            options.remove("finalize");
            options.remove("reduce");
            options.remove("out");

            options.put("outAction", MapReduceOptions.OutAction.INLINE);

            // The prelude saves the real emit and replaces it with one that emits a key holding
            // the document's _id, the document itself, the user's key and value and a random uuid,
            // with {} as the value. The random uuid keeps the keys of separate emits distinct, so
            // each emit stays its own result, and postCode restores the original emit before each
            // return and at the end.
            String preCode = "var _____original_emit_MC_preview = emit;" +
                             "var _____id_MC_preview = this._id;var _____doc_MC_preview = this;" +
                             "emit = function (key, value) {_____original_emit_MC_preview({_id: _____id_MC_preview,source_document:_____doc_MC_preview,key:key,value:value,uuid:Math.random()}, {});};\n";
            String postCode = "\nemit = _____original_emit_MC_preview;";
            String wrappedMap = MongoEmitDecorator.decorate(map, preCode, postCode);
            // The command needs a reduce function; returning {} is enough because the preview only
            // reads the keys.
            String defaultReduce = "function (key, values) { return {}; }";

            options.put("map", wrappedMap);
            options.put("reduce", defaultReduce);
            MapReduceUIResultController convertToPreviewController =
                    new MapReduceUIControllerWrapper(uiController) {
                        @Override
                        public void setInlineResults(List<Document> results) {
                            List<Document> previewResults = new ArrayList<>();
                            // Each result's _id is the compound key built by the preview emit. For
                            // emit("a", 1) from a document with _id 5 and includeExtraInfo false,
                            // the row becomes {key: "a", value: 1}, labelled "preview 5".
                            for(Document doc: results) {
                                DBObject dbObj = MongoConverter.convertToDBObject((ObjectField) doc.getIdField());
                                dbObj.removeField("uuid");
                                if(!includeExtraInfo) {
                                    dbObj.removeField("_id");
                                    dbObj.removeField("source_document");
                                }
                                Document newDoc = MongoConverter.convertToDocument(dbObj, "preview " + ((ObjectField) doc.getIdField()).getField("_id"));
                                previewResults.add(newDoc);
                            }
                            getTarget().setInlineResults(previewResults);
                        }
                    };
            asyncMapReduceJob(connection, database, collection,
                    wrappedMap, defaultReduce,
                    options, convertToPreviewController);
        } catch (Throwable ex) {
            // Catching Throwable reports any failure, such as a null options map or a decoration
            // error, through the controller instead of letting it propagate.
            Logger.error(ex.getMessage());
            uiController.notifyError(ex.getMessage());
        }
    }


    /**
     * Returns null when the text parses; otherwise returns the parser's message, or a fixed
     * fallback when that message is null.
     */
    public String validateJsonString(String jsonStr) {
        try {
            new JsonParserMongoDB().parse(jsonStr);
            return null;
        } catch (JsonParseException ex) {
            String errMsg = ex.getMessage();
            return errMsg != null ? errMsg : "Parsing error";
        }
    }

    public String validateMapFunction(String mapFunc) {
        if(FUNCTION_VALIDATION_DISABLED) {
            return null;
        }
        // A map function must parse and declare no parameters, because MongoDB gives it the
        // document as this.
        JSFunctionExpression map = new JSFunctionExpression(mapFunc);
        if (!map.isValid()) {
            return "Invalid map function: " + String.join(", ", map.getErrors());
        }
        if (!map.getArgumentList().isEmpty()) {
            return "map function should expect no arguments";
        }
        return null;
    }

    public String validateReduceFunction(String reduceFunc) {
        if(FUNCTION_VALIDATION_DISABLED) {
            return null;
        }
        JSFunctionExpression reduce = new JSFunctionExpression(reduceFunc);
        if (!reduce.isValid()) {
            return "Invalid reduce function: " + String.join(", ", reduce.getErrors());
        }
        // A reduce function must declare exactly two parameters, for the key and its list of
        // values.
        if (reduce.getArgumentList().size() != 2) {
            return "reduce function should expect 2 arguments: 'key' & 'values'";
        }
        return null;
    }

    public String validateFinalizeFunction(String finalizeFunc) {
        if(FUNCTION_VALIDATION_DISABLED) {
            return null;
        }
        JSFunctionExpression finalize = new JSFunctionExpression(finalizeFunc);
        if (!finalize.isValid()) {
            return "Invalid finalize() function: " + String.join(", ", finalize.getErrors());
        }
        // A finalize function must also declare exactly two parameters.
        if (finalize.getArgumentList().size() != 2) {
            return "Invalid finalize() function: Should expect two arguments.";
        }
        return null;
    }

    protected static DBObject makeCommandObject(
            String collection,
            String map,
            String reduce,
            Map<String, Object> opts
    ) {
        // Parses the option stored under the given key as MongoDB JSON
        Function<String, Object> parseJsonOption = key -> {
            // The option value is converted with toString and parsed as MongoDB JSON; parse
            // failures become IllegalArgumentException with the parser's message, the same
            // exception type used by the other checks here.
            try {
                return new JsonParserMongoDB().parse(opts.get(key).toString());
            } catch (JsonParseException ex) {
                throw new IllegalArgumentException(ex.getMessage());
            }
        };

        // Prepare the command
        DBObject command = new BasicDBObject("mapReduce", collection);
        // Set map and reduce functions
        command.put("map", map);
        command.put("reduce", reduce);
        // Set out action
        DBObject out = new BasicDBObject();

        // Determine output action
        MapReduceOptions.OutAction outAction = (MapReduceOptions.OutAction)opts.get("outAction");
        if(outAction == null) {
            throw new IllegalArgumentException("Output action must be specified: inline, merge, reduce, replace");
        }
        // INLINE gives out {inline: 1}. Any other action uses the action's toString text as the
        // key and the target collection as the value, plus db when given, so results are written
        // to a collection.
        if(outAction == MapReduceOptions.OutAction.INLINE) {
            out.put("inline", 1);
        }
        else {
            // Get output collection
            String outCollection = (String)opts.get("out");
            if (outCollection == null || outCollection.isEmpty()) {
                throw new IllegalArgumentException("Output collection must be specified");
            }
            out.put(outAction.toString(), outCollection);
            // Set DB if any is specified
            if (opts.containsKey("db")) {
                out.put("db", opts.get("db").toString());
            }
            // Insert sharded & nonAtomic
            if (outAction == MapReduceOptions.OutAction.MERGE ||
                    outAction == MapReduceOptions.OutAction.REDUCE) {
                // sharded and nonAtomic are added only for merge and reduce outputs.
                Boolean sharded = (Boolean)opts.get("sharded");
                if (sharded != null) {
                    out.put("sharded", sharded);
                }
                Boolean nonAtomic = (Boolean)opts.get("nonAtomic");
                if (nonAtomic != null) {
                    out.put("nonAtomic", nonAtomic);
                }
            }
        }
        command.put("out", out);

        // Process optional fields
        if(opts.containsKey("query")) {
            // query, sort and scope must be JSON text, while finalize is passed on as raw
            // JavaScript text.
            command.put("query", parseJsonOption.apply("query"));
        }
        if(opts.containsKey("finalize")) {
            command.put("finalize", opts.get("finalize").toString());
        }
        if(opts.containsKey("sort")) {
            command.put("sort", parseJsonOption.apply("sort"));
        }
        if(opts.containsKey("scope")) {
            command.put("scope", parseJsonOption.apply("scope"));
        }
        if(opts.containsKey("limit")) {
            int limit;
            try {
                // The limit may be an Integer or any object whose text Integer.decode accepts: a
                // Long 5 fails the cast and becomes 5 through "5", and the string "0x10" becomes
                // 16. Text that is not a number is rejected, and so is any value of zero or less.
                limit = (Integer) opts.get("limit");
            } catch (ClassCastException cce) {
                try {
                    limit = Integer.decode(opts.get("limit").toString());
                } catch (NumberFormatException nfe) {
                    throw new IllegalArgumentException("Invalid 'limit' object");
                }
            }
            if (limit <= 0) {
                throw new IllegalArgumentException("Limit must be positive");
            }
            command.put("limit", limit);
        }
        return command;
    }


    @Override
    public String generateShellCommand(Map<String, Object> runCommandOpts, Map<String, Object> forcedIntoVars) {
        // Generator is an inner class, so each call creates a fresh MongoOptionHandler instance
        // for it.
        return new MongoOptionHandler().new Generator().generateShellCommand(runCommandOpts, forcedIntoVars);
    }

    @Override
    public Map<String, Object> loadFromShellCommand (String script) {
        return MongoOptionHandler.parseAndGetOptions(script);
    }

    public List<ShellMethodCall> makeShellMethodCallList(String query, String sort, int limit) throws Exception {
        // The list always starts with a find call for the parsed query; sort is added only for
        // non-blank text and limit only when it is positive. Null strings count as empty and both
        // are trimmed first, and parse errors are replaced by fixed messages without the parser's
        // detail.
        List<ShellMethodCall> methodCalls = new ArrayList<>();
        query = Strings.nullToEmpty(query).trim();
        sort = Strings.nullToEmpty(sort).trim();
        try {
            methodCalls.add(new ShellMethodCall("find",
                    new Object[]{ new JsonParserMongoDB().parse(query) }));
        } catch (JsonParseException ex) {
            throw new Exception("Invalid query string");
        }
        if(!sort.isEmpty()) {
            try {
                methodCalls.add(new ShellMethodCall("sort",
                        new Object[]{ new JsonParserMongoDB().parse(sort) }));
            } catch (JsonParseException ex) {
                throw new Exception("Invalid sort string");
            }
        }
        if(limit > 0) {
            methodCalls.add(new ShellMethodCall("limit",
                    new Object[]{ limit }));
        }
        return methodCalls;
    }


    /**
     * Manual round-trip check: reads options from a shell script, generates the shell command from
     * them and reads that command again, so the two printed option lists can be compared.
     */
    public static void main(String[] args) {
        try {
            String source =
                    com.google.common.io.Files.toString(
                            new File("/home/jdoe/psuite/map_reduce_test/test_enron3.js"),
                            Charset.defaultCharset());
            System.out.println("Input file:\n--- START ---\n" + source + "\n--- END ---");

            MapReduceController controller = new MongoMapReduceController();
            Map<String, Object> options = controller.loadFromShellCommand(source);
            System.out.println("\n\nOptions read are:");
            options.forEach((key, value) -> System.out.println("\t" + key + ": " + value));
            System.out.println("\nAnd back!");
            String shellCommand = controller.generateShellCommand(options, null);
            System.out.println(shellCommand);
            System.out.println("\n\nAnd back-to-back again");
            System.out.println("Options read are:");
            controller.loadFromShellCommand(shellCommand).forEach((key, value) -> System.out.println("\t" + key + ": '" + value + "'"));
        }
        catch (Exception ex) {
            Logger.error(ex);
        }
    }

}
