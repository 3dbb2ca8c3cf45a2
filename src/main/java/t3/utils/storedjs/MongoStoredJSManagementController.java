package t3.utils.storedjs;

import com.mongodb.BasicDBObject;
import com.mongodb.DB;
import com.mongodb.DBCollection;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;
import com.mongodb.DuplicateKeyException;
import com.mongodb.MongoClient;
import com.mongodb.WriteResult;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.antlr.v4.runtime.tree.ErrorNode;
import org.antlr.v4.runtime.tree.ParseTreeWalker;
import org.bson.types.Code;
import org.pmw.tinylog.Logger;

import t3.utils.connman.Connection;
import t3.utils.mongodb.commanddispatcher.CommandDispatcher;
import t3.utils.mongodb.commanddispatcher.UiUpdaterWithResult;
import t3.utils.mongodb.commanddispatcher.UiUpdaterWithSuccess;
import t3.utils.mongodb.commanddispatcher.UiUpdaterWithTwoResults;
import t3.utils.mongodb.commanddispatcher.UpdateCommand;
import t3.utils.mongodb.javascript.parser.Builder;
import t3.utils.mongodb.javascript.parser.ECMAScriptBaseListener;
import t3.utils.mongodb.javascript.parser.ECMAScriptParser;

/**
 * The way MongoDB manages user-defined functions.
 */
public class MongoStoredJSManagementController implements StoredJSManagementController {

    /**
     * Key used to retrieve function body in code instances defined for system.js . Why is this "value" you ask? Ask the
     * folks at MongoDB.
     */
    protected static final String BODYKEY = "value";

    /**
     * Upper bound on the number of distinct error lines listed in a syntax error message.
     */
    public static final int MAX_NUM_LINE_ERRORS = 3;

    /**
     * Returns user-readable syntax errors from a string containing well-formatted javascript code; otherwise an empty
     * list is returned.
     *
     * @param jsCode Code String.
     */
    @SuppressWarnings("CheckReturnValue")
	protected List<String> getParseJSErrors(String jsCode) {
        // Returns an empty list when the code parses as a single function expression. Otherwise
        // the first entry is always "Invalid javascript code".
        List<String> errors = new ArrayList<>();

        ECMAScriptParser parser = new Builder.Parser(jsCode).build();

        ECMAScriptParser.SingleExpressionContext singleExpression = parser.singleExpression();
        if (!(singleExpression instanceof ECMAScriptParser.FunctionExpressionContext)) {
            errors.add("Not a valid function expression. e.g. function (x, y) { return x+y; }");
        } else {
            // A set, so several error nodes on the same line are counted once.
            final Set<String> errorLines = new HashSet<>();
            ParseTreeWalker.DEFAULT.walk(new ECMAScriptBaseListener() {

                @Override
                public void visitErrorNode(ErrorNode node) {
                    // Once three distinct lines have been collected, further error lines are
                    // ignored.
                    if (errorLines.size() < MAX_NUM_LINE_ERRORS) {
                        errorLines.add("" + node.getSymbol().getLine());
                    }
                }

            }, singleExpression);

            if (!errorLines.isEmpty()) {
                int toIndex = Math.min(MAX_NUM_LINE_ERRORS, errorLines.size());
                List<String> lines = new ArrayList<>(errorLines).subList(0, toIndex);

                lines.sort(Comparator.comparingInt(Integer::parseInt));
                // The ellipsis is added whenever the cap is reached: errors on lines 2, 5 and 7
                // give "Errors detected at line(s): 2, 5, 7...".
                errors.add("Errors detected at line(s): " + String.join(", ", lines) +
                    (lines.size() >= MAX_NUM_LINE_ERRORS ? "..." : ""));
            }

        }

        // Parser syntax errors count even when the walk found no error node, in which case the
        // header is the only entry. Index 0 keeps the header first.
        if (parser.getNumberOfSyntaxErrors() > 0 || !errors.isEmpty()) {
            errors.add(0, "Invalid javascript code");
        }

        return errors;
    }

    /**
     * Resolves the system.js collection of the given database on this connection's client.
     */
    protected DBCollection getJSCollection(Connection connection, String databaseName) {
        MongoClient client = (MongoClient) connection.getClient();
        DB database = client.getDB(databaseName);

        return database.getCollection(getJSCollectionName());
    }

    @Override
    public String getJSCollectionName() {
        return "system.js";
    }

    /**
     * Get a function JavaScript body
     *
     * @param connection Database connection (which should be already opened).
     * @param databaseName Database name.
     * @param functionName Function name.
     * @param onSuccess On success callback. Body will be given as the String parameter.
     * @param onFailure On failure callback. Error message will be given as the String parameter.
     */
    @Override
    public void asyncGetFunctionBody(Connection connection, String databaseName, String functionName,
    							  Consumer<String> onSuccess, Consumer<String> onFailure) {
        UiUpdaterWithResult<String> uiUpdater = new UiUpdaterWithResult<>(onSuccess, onFailure);

        UpdateCommand command = new UpdateCommand() {

            @Override
            public void run() {
                DBCollection coll = getJSCollection(connection, databaseName);
                DBObject func = coll.findOne(new BasicDBObject("_id", functionName));
                if (func == null) {
                    // A missing document or a missing body field ends the command with an
                    // exception instead of a result.
                    throw new IllegalStateException("Object does not exist");
                }
                if (func.containsField(BODYKEY)) {
                    Object code = func.get(BODYKEY);
                    Logger.debug("Object type is: {0}", code.getClass());
                    // A body stored as BSON Code yields its raw source. Any other type falls back
                    // to toString.
                    if (code instanceof Code) {
                        uiUpdater.setResult(((Code) code).getCode());
                    } else {
                        uiUpdater.setResult(code.toString());
                    }
                } else {
                    throw new IllegalStateException("Object has no \"value\" field");
                }
            }
        };

        CommandDispatcher.runCommand(command, null, uiUpdater);
    }

    /**
     * Get a list of function JavaScript bodies
     *
     * @param connection Database connection (which should be already opened).
     * @param databaseName Database name.
     * @param functionNames List of function names.
     * @param onSuccess On success callback. Bodies will be given as the Map<String, String> parameter, keyed by function name.
     * @param onFailure On failure callback. Error message will be given as the String parameter.
     */
    @Override
    public void asyncGetFunctionBodyList(Connection connection, String databaseName, List<String> functionNames,
    							      Consumer<Map<String, String>> onSuccess, Consumer<String> onFailure) {
        UiUpdaterWithResult<Map<String, String>> uiUpdater = new UiUpdaterWithResult<>(onSuccess, onFailure);

        UpdateCommand command = new UpdateCommand() {

            @Override
            public void run() {
                DBCollection coll = getJSCollection(connection, databaseName);
                DBCursor cursor = coll.find(new BasicDBObject("_id", new BasicDBObject("$in", functionNames)));
                Map<String, String> results = new HashMap<>();
                // Documents lacking _id or a body are skipped, so the map may hold fewer entries
                // than names requested.
                cursor.forEach(object -> {
                    try {
                        results.put(object.get("_id").toString(), object.get(BODYKEY) instanceof Code ? ((Code) object.get(BODYKEY)).getCode() : object.get(BODYKEY).toString());
                    } catch (Exception e) {
                        // ignore that one for now...
                    }
                });
                // Finding none of the names is an error. Finding only some of them is not.
                if (results.isEmpty()) {
                    throw new IllegalStateException("No functions found");
                }
                uiUpdater.setResult(results);

            }
        };

        CommandDispatcher.runCommand(command, null, uiUpdater);
    }

    /**
     * Removes a list of functions
     *
     * @param connection Database connection (which should be already opened).
     * @param databaseName Database name.
     * @param functionNameList List of function names of functions to remove.
     * @param onSuccess On success callback. No parameters.
     * @param onFailure On failure callback. Error message will be given as the String parameter.
     */
    @Override
    public void asyncRemoveFunctionList(Connection connection, String databaseName, List<String> functionNameList,
    								 Runnable onSuccess, Consumer<String> onFailure) {
        UiUpdaterWithSuccess uiUpdater = new UiUpdaterWithSuccess(onSuccess, onFailure);

        UpdateCommand command = new UpdateCommand() {

            @Override
            public void run() {
                DBCollection coll = getJSCollection(connection, databaseName);
                WriteResult result = coll.remove(new BasicDBObject("_id", new BasicDBObject("$in", functionNameList)));

                // Reports how many documents were actually removed. Names that were not found do
                // not cause a failure.
                uiUpdater.setNumDocsChanged(result.getN());
            }
        };

        CommandDispatcher.runCommand(command, null, uiUpdater);
    }

    /**
     * Get a list of function names
     *
     * @param connection Database connection (which should be already opened).
     * @param databaseName Database name.
     * @param onSuccess On success callback. Names will be given as the List<String> parameter.
     * @param onFailure On failure callback. Error message will be given as the String parameter.
     */
    @Override
    public void asyncGetFunctionNameList(Connection connection, String databaseName,
    								  BiConsumer<List<String>, Date> onSuccess, Consumer<String> onFailure) {
        UiUpdaterWithTwoResults<List<String>, Date> uiUpdater = new UiUpdaterWithTwoResults<>(
        		onSuccess, onFailure);

        UpdateCommand command = new UpdateCommand() {

            @Override
            public void run() {
                DBCollection coll = getJSCollection(connection, databaseName);
                // Names come back sorted ascending by _id.
                DBCursor cursor = coll.find().sort(new BasicDBObject("_id", 1));
                // The timestamp is taken before the cursor is iterated, so it is no later than the
                // reading of the names.
                uiUpdater.setSecondResult(new Date());
                List<String> results = new ArrayList<>();
                cursor.forEach(dbObject -> {
                	Object id = dbObject.get("_id");
                	// A document without _id is logged and left out of the list.
                	if (id != null) {
                		results.add(id.toString());
                	} else {
                		Logger.error("Document with null _id found: " + dbObject);
                	}
                });

                uiUpdater.setFirstResult(results);
            }
        };

        CommandDispatcher.runCommand(command, null, uiUpdater);
    }

    /**
     * Check if a given function exists
     *
     * @param connection Database connection (which should be already opened).
     * @param databaseName Database name.
     * @param functionName Name of function to look for.
     * @param onSuccess On success callback. Boolean will be given as the boolean parameter.
     * @param onFailure On failure callback. Error message will be given as the String parameter.
     */
    @Override
    public void asyncFunctionExists(Connection connection, String databaseName, String functionName,
    							 Consumer<Boolean> onSuccess, Consumer<String> onFailure) {
        UiUpdaterWithResult<Boolean> uiUpdater = new UiUpdaterWithResult<>(onSuccess, onFailure);

        UpdateCommand command = new UpdateCommand() {

            @Override
            public void run() {
                DBCollection coll = getJSCollection(connection, databaseName);
                DBObject func = coll.findOne(new BasicDBObject("_id", functionName));
                if (func == null) {
                    uiUpdater.setResult(false);
                } else {
                    uiUpdater.setResult(true);
                }
            }
        };

        CommandDispatcher.runCommand(command, null, uiUpdater);
    }

    /**
     * Save a function JavaScript body
     *
     * @param connection Database connection (which should be already opened).
     * @param databaseName Database name.
     * @param functionName Function name.
     * @param functionBody Function body.
     * @param iShouldOverwrite Called only if function name already exists. If true is returned, overwrites given function.
     *                         If iShouldOverwrite is null, it will silently replace the old function contents.
     * @param onSuccess On success callback. Boolean will be given as the boolean parameter.
     * @param onFailure On failure callback. Error message will be given as the String parameter.
     */
    @Override
    public void asyncSaveFunction(Connection connection, String databaseName, String functionName, String functionBody,
    						   Supplier<Boolean> iShouldOverwrite, Consumer<Boolean> onSuccess, Consumer<String> onFailure) {
        UiUpdaterWithResult<Boolean> uiUpdater = new UiUpdaterWithResult<>(onSuccess, onFailure);

        UpdateCommand command = new UpdateCommand() {

            @Override
            public void run() {
                // Checked before parsing, so no write is attempted with a null name.
                if (functionName == null) {
                    throw new IllegalArgumentException("Function name cannot be null");
                }

                // Wrapping the body in Code stores it as BSON JavaScript rather than as a plain
                // string.
                Code functionCode = new Code(functionBody);
                List<String> jsErrors = getParseJSErrors(functionBody);

                // Nothing is written when the body fails to parse. Messages are joined by blank
                // lines, e.g. "Invalid javascript code\n\nNot a valid function expression...".
                if (!jsErrors.isEmpty()) {
                    throw new IllegalArgumentException(String.join("\n\n", jsErrors));
                }

                DBCollection coll = getJSCollection(connection, databaseName);

                // With no supplier, an upsert replaces the whole document with just _id and the
                // body.
                if (iShouldOverwrite == null) {
                    // If iShouldOverwrite is not specified, just overwrite old value
                    coll.update(new BasicDBObject("_id", functionName),
                                new BasicDBObject("_id", functionName).append(BODYKEY, functionCode),
                                true, // Create function if it doesn't exist
                                false); // Leave multi alone, we're only matching on ID

                    uiUpdater.setResult(true);
                    return;
                }

                // The insert is tried first, so an existing name shows up as a
                // DuplicateKeyException on _id.
                try {

                    coll.insert(new BasicDBObject("_id", functionName).append(BODYKEY, functionCode));

                    uiUpdater.setResult(true); // It worked
                } catch (DuplicateKeyException dupkey) {
                    // The supplier is asked only when the name is already taken. The $set touches
                    // only the body field and leaves other fields in place.
                    if (iShouldOverwrite.get()) {
                        // User has chosen to overwrite

                        coll.update(new BasicDBObject("_id", functionName),
                                    new BasicDBObject("$set", new BasicDBObject(BODYKEY, functionCode)),
                                    true, // Create function if it doesn't exist, in case it was deleted mid-operation.
                                    false); // Leave multi alone, we're only matching on ID

                        uiUpdater.setResult(true); // Wrote over the old function successfully!
                    } else {
                        // Another function w/ same name exists and we weren't allowed to overwrite it.
                        uiUpdater.setResult(false); // Not a failure per se, just didn't do the thing
                    }
                }
            }
        };

        CommandDispatcher.runCommand(command, null, uiUpdater);
    }

    /**
     * Rename JavaScript function
     *
     * @param connection Database connection (which should be already opened).
     * @param databaseName Database name.
     * @param functionOldName Old function name.
     * @param functionNewName New function name.
     * @param iShouldOverwrite Called only if new function name already exists. If true is returned, overwrites given function.
     *                         If iShouldOverwrite is null, it will silently overwrite the existing function.
     * @param onSuccess On success callback. Boolean will be given as the boolean parameter.
     * @param onFailure On failure callback. Error message will be given as the String parameter.
     */
    @Override
    public void asyncRenameFunction(Connection connection, String databaseName, String functionOldName,
                                    String functionNewName, Supplier<Boolean> iShouldOverwrite, Consumer<Boolean> onSuccess,
                                    Consumer<String> onFailure) {
        UiUpdaterWithResult<Boolean> uiUpdater = new UiUpdaterWithResult<>(onSuccess, onFailure);

        UpdateCommand command = new UpdateCommand() {

            @Override
            public void run() {
                // A rename copies the body under the new name and then deletes the old document,
                // as two separate writes.
                DBCollection coll = getJSCollection(connection, databaseName);

                //Attempt to get old function
                DBObject oldObj = coll.findOne(new BasicDBObject("_id", functionOldName));
                // A missing source function raises an exception before anything is written.
                if (oldObj == null) {
                	throw new IllegalArgumentException("Function " + functionOldName + " not found");
                }

                // When the new name is taken, a null supplier means overwrite, the same as the
                // supplier answering true.
                try {

                    //Attempt to create new function
                    coll.insert(new BasicDBObject("_id", functionNewName).append(BODYKEY, oldObj.get(BODYKEY)));
                } catch (DuplicateKeyException dupKey) {
                    //Duplicate key error, i.e. functionNewName is not an unused name

                    if (iShouldOverwrite != null && !iShouldOverwrite.get()) {
                        //No-overwrite option chosen

                        uiUpdater.setResult(false);

                        // Returns before the removal, so the old function is left as it was.
                        return;
                    } else {
                        //Overwrite chosen

                        coll.update(new BasicDBObject("_id", functionNewName),
                                    new BasicDBObject("$set", new BasicDBObject(BODYKEY, oldObj.get(BODYKEY))),
                                    true,
                                    false);
                    }
                }
                //Remove old, unless the new name is the same
                if (!functionOldName.equals(functionNewName)) {
                    coll.remove(oldObj);
                }

                // Reached only after the new name holds the body and the old document has been
                // removed by matching its full contents.
                uiUpdater.setResult(true);

            }
        };

        CommandDispatcher.runCommand(command, null, uiUpdater);
    }
}
