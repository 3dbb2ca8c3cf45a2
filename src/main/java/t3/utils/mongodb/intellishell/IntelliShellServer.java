/*
 * Runs text typed into a MongoDB shell, either passing it whole to an external shell process or
 * splitting it into single commands that run one at a time. Find and aggregate commands go through
 * the Java driver, and all other commands go through the shell. Every result is handed to the
 * result function of the execute command the text came from. Each execute call makes a one-permit
 * semaphore, so the next command waits until the previous one has delivered its output. Once any
 * command is flagged as possibly invalidating the connection, a shared flag sends every later
 * command through the shell.
 */
package t3.utils.mongodb.intellishell;

import com.google.common.collect.Lists;
import com.mongodb.AggregationOptions;
import com.mongodb.BasicDBObject;
import com.mongodb.CommandResult;
import com.mongodb.Cursor;
import com.mongodb.DB;
import com.mongodb.DBCollection;
import com.mongodb.DBObject;
import com.mongodb.MongoClient;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.bson.BSONObject;
import org.bson.BasicBSONObject;
import org.pmw.tinylog.Logger;

import t3.dataman.gui.megashell.MongoMegaShell;
import t3.dataman.gui.megashell.ShellOutput;
import t3.utils.StringHelpers;
import t3.utils.connman.Connection;
import t3.utils.document.Document;
import t3.utils.mongodb.MongoConverter;
import t3.utils.mongodb.javascript.parser.Builder;
import t3.utils.mongodb.javascript.parser.ECMAScriptParser;
import t3.utils.workbench.shellobjects.ShellMethodCall;

//TODO warnings on cursor modifiers (e.g. .limit , .skip, .pretty)
// maybe implement .pretty?
//TODO limit and skip?


public class IntelliShellServer {

    ////////////////////
    // MAIN CLASS JOB //
    ////////////////////

    // Dependencies

    private final Connection connection;
    /**
     * Shell process wrapper used for ordinary and pass-through commands; it is built from the same
     * arguments as this server and shut down by destroy().
     */
    private final MongoMegaShell megaShell;
    /**
     * Shared with the splitter and also used to scan pass-through text, so both paths apply the
     * same invalidation test.
     */
    private final ConnectionPotentialInvalidationDetector connectionPotentialInvalidationDetector = new ConnectionPotentialInvalidationDetector();
    private final IntelliShellCommandSplitter commandSplitter;

    /**
     * Volatile, so a write made on one thread is visible to any thread that reads it later,
     * including code run from shell output callbacks. This class only ever sets it to true and
     * never clears it.
     */
    private volatile boolean isConnectionPotentiallyInvalid;

    // db.getSiblingDb('')
    // version() fcvl
    private String currentDb;


    /**
     * Any exception from starting the shell wrapper propagates, so no server exists without a
     * shell.
     */
    public IntelliShellServer (
            Connection connection,
            String db,
            Function<ShellOutput, Void> onPreambleReceivedCallback,
            Runnable onProcessTerminatedCallback,
            String shellExecutablePath,
            MongoMegaShell.ServerSupplier serverSupplier) throws Exception{
        this.connection = connection;
        megaShell = new MongoMegaShell(
                connection,
                db,
                onPreambleReceivedCallback,
                onProcessTerminatedCallback,
                shellExecutablePath,
                serverSupplier);
        // The splitter gets this server's shell and detector, so command splitting and execution
        // share the same state.
        commandSplitter = new IntelliShellCommandSplitter(megaShell, connectionPotentialInvalidationDetector);
        // Names the database that driver-run aggregates open; the shell is given the same name
        // once, at construction.
        currentDb = db;
    }

    /**
     * Only the field changes; the next aggregate reads it, and the shell is not told.
     */
    public void setCurrentDb (String currentDb) {
        this.currentDb = currentDb;
    }

    /**
     * Does nothing on empty text; otherwise chooses between whole-text pass-through and
     * per-command execution.
     */
    public void execute (IntelliShellExecuteCommand executeCommand) {

        // An empty by the user command
        if (executeCommand.getRawCommandsText().isEmpty()) return;

        if (executeCommand.isPassDirectlyToShell()) {
            // Transient methods are possible in pass-directly-to-shell commands; the flag is set
            // before the shell runs them, so their result carries it
            checkIfConnectionIsPotentiallyInvalid(executeCommand);
            executeDirectlyInShell(executeCommand);
        } else {
            // The splitter may return no commands even for non-empty text, for example text with
            // no executable statement.
            List<IntelliShellCommand> individualCommands = commandSplitter.split(executeCommand);

            // Generic commands

            if (individualCommands.isEmpty()) {
                // Reports an empty text result, so the caller still gets exactly one response.
                executeNullCommand(executeCommand);
                return;
            }

            // One permit, made fresh for this call only, so commands from separate execute calls
            // do not wait on each other.
            Semaphore semaphore = new Semaphore(1);
            for (IntelliShellCommand individualCommand : individualCommands) {
                // The flag is tested before each command but updated after it. A command that
                // raises the flag still runs on its own type's path, and only the commands after
                // it are sent to the shell.
                if (isConnectionPotentiallyInvalid)
                    executeOrdinaryCommand(individualCommand, semaphore);
                else if (individualCommand instanceof IntelliShellFindCommand)
                    executeFindCommand((IntelliShellFindCommand) individualCommand, semaphore);
                else if (individualCommand instanceof IntelliShellAggregateCommand)
                    executeAggregateCommand((IntelliShellAggregateCommand) individualCommand, semaphore);
                else
                    executeOrdinaryCommand(individualCommand, semaphore);
                checkIfConnectionIsPotentiallyInvalid(individualCommand);
            }
        }

    }

    /**
     * Only ever moves the flag from false to true.
     */
    public void checkIfConnectionIsPotentiallyInvalid (IntelliShellCommand individualCommand) {
        if (!isConnectionPotentiallyInvalid && individualCommand.isConnectionPotentiallyInvalid()) isConnectionPotentiallyInvalid = true;
    }

    public void checkIfConnectionIsPotentiallyInvalid (IntelliShellExecuteCommand executeCommand) {
        // Parses the whole raw text as ECMAScript and lets the detector inspect the parsed
        // program.
        ECMAScriptParser parser = new Builder.Parser(executeCommand.getRawCommandsText()).build();
        if (connectionPotentialInvalidationDetector.isConnectionPotentiallyInvalid(parser.program()))
            isConnectionPotentiallyInvalid = true;
    }

    /**
     * The acquire blocks until the previous shell command's callback has released the permit. The
     * live collection is built from the command and handed to the result function, and the finally
     * block frees the permit for the next command.
     */
    public void executeFindCommand (IntelliShellFindCommand findCommand, Semaphore semaphore){
        try {
            semaphore.acquire();
            IntelliShellLiveDocumentCollection liveDocumentCollection = new IntelliShellLiveDocumentCollection(findCommand);
            findCommand.getOriginatingExecuteCommand().getOnResultFunction().apply(liveDocumentCollection);
        } catch (InterruptedException e) {
            Logger.debug(e, "Unable to execute '" + findCommand + "', interrupted.");
        } finally {
            semaphore.release();
        }
    }

    /**
     * These checks run before the permit is taken, so a malformed command throws without touching
     * the semaphore and stops the remaining commands of this execute call.
     */
    public void executeAggregateCommand(IntelliShellAggregateCommand aggregateCommand, Semaphore semaphore){
        if(aggregateCommand == null){
            throw new IllegalArgumentException("Aggregate command cannot be null.");
        }

        List<ShellMethodCall> methodCallChain = aggregateCommand.getCollectionMethodCall().getMethodCallChain();
        if(methodCallChain == null){
            throw new IllegalArgumentException("Method call chain cannot be null.");
        }

        if(methodCallChain.isEmpty()){
            throw new IllegalArgumentException("Method call chain cannot be empty.");
        }

        // Only the first call is the aggregate itself; later calls in the chain are checked as
        // cursor methods below.
        ShellMethodCall aggregateCall = methodCallChain.get(0);
        if(!AGGREGATE.equals(aggregateCall.getMethodName())){
            throw new IllegalArgumentException("Method call chain must start with aggregate command.");
        }

        try {
            semaphore.acquire();
            // Uses the shared driver client and currentDb, not the shell session, so a database
            // switch done only inside the shell is not seen here.
            MongoClient mongoClient = (MongoClient)connection.getClient();
            DB db = mongoClient.getDB(currentDb);
            DBCollection collection = db.getCollection(aggregateCommand.getCollectionMethodCall().getCollectionName());
            Logger.debug("Aggregation pull out db.coll: '" + db.getName() + "." + collection.getName() + "'");

            List<DBObject> pipeline = null;

            // CURSOR output mode makes the driver return a cursor and not a single inline result
            // document.
            AggregationOptions.Builder aggregationOptionsBuilder = AggregationOptions.builder().outputMode(AggregationOptions.OutputMode.CURSOR);

            boolean doExplain = false;

            // The argument count decides the pipeline shape: zero gives an empty pipeline, one
            // gives an array or a single stage, and two or more give an array plus options or
            // several stage documents.
            int numAggregateParams = aggregateCall.getArgumentValues().size();

            if(numAggregateParams < 1){
                pipeline = Collections.emptyList();
            }
            else if(numAggregateParams == 1){
                Object arg = aggregateCall.getArgumentValues().get(0);

                if(arg instanceof List){
                    // One param -- array of stages as documents.
                    List<?> argList = (List)arg;
                    pipeline  = new ArrayList<>(argList.size());

                    for(Object a : argList){
                        // Each array element must be a document; it is copied into a BasicDBObject
                        // because the driver's aggregate takes DBObject stages.
                        if(a instanceof BasicBSONObject){
                            pipeline.add(new BasicDBObject((BasicBSONObject) a));
                        } else {
                            throw new IllegalArgumentException("Unsupported pipeline type '" + a.getClass() + "', should be document.");
                        }
                    }
                }
                else if(arg instanceof DBObject){
                    // One param -- stages, yes, but here needed to be wrapped in list.
                    pipeline = Lists.newArrayList((DBObject)arg);
                }
                else {
                    throw new IllegalArgumentException("Unsupported type '" + arg.getClass() + "' of aggregate pipeline parameter.");
                }
            }
            else {
                // With two or more arguments, a leading array means the second argument holds
                // options and any later arguments are ignored.
                Object arg = aggregateCall.getArgumentValues().get(0);

                if(arg instanceof List){
                    List<?> argList = (List)arg;
                    pipeline  = new ArrayList<>(argList.size());
                    for(Object a : argList){
                        if(a instanceof BasicBSONObject){
                            pipeline.add(new BasicDBObject((BasicBSONObject) a));
                        } else {
                            throw new IllegalArgumentException("Unsupported pipeline type '" + a.getClass() + "', should be document.");
                        }
                    }

                    // If pipeline was array, then next object is option params.
                    arg = aggregateCall.getArgumentValues().get(1);

                    // A second argument that is not a document is ignored silently, and the
                    // default options are used.
                    if(arg instanceof DBObject){
                        DBObject options = (DBObject)arg;

                        if(options.containsField("explain")){
                            Boolean explain = (Boolean)options.get("explain");
                            // Explain runs only when the option is exactly true; false or absent
                            // keeps the normal cursor path.
                            if(Boolean.TRUE.equals(explain)){
                                doExplain = true;
                            }
                        }
                        if(options.containsField("allowDiskUse")){
                            // Passed straight to the driver builder.
                            aggregationOptionsBuilder.allowDiskUse((Boolean)options.get("allowDiskUse"));
                        }
                        if(options.containsField("cursor")){
                            Object cursor = options.get("cursor");

                            if(cursor instanceof BSONObject){
                                if(((BSONObject)cursor).containsField("batchSize")){
                                    Object batchSizeObj = ((BSONObject)cursor).get("batchSize");
                                    // Accepts a batch size typed as a string by parsing it first.
                                    // A number is truncated to an int, for example 100.0 becomes
                                    // 100, and any other value leaves batchSize as null.
                                    if (batchSizeObj instanceof String) {
                                        batchSizeObj = StringHelpers.parseNumber((String) batchSizeObj);
                                    }
                                    Integer batchSize = null;
                                    if (batchSizeObj instanceof Number) {
                                        batchSize = ((Number) batchSizeObj).intValue();
                                    }
                                    aggregationOptionsBuilder.batchSize(batchSize);
                                }
                            }
                        }
                    }
                }
                else if(arg instanceof DBObject){
                    // Multiple params -- stages as dbobjects.
                    pipeline = Lists.newArrayList((DBObject)arg);

                    // Each extra document becomes the next stage, so aggregate({$match: m},
                    // {$group: g}) gives the two-stage pipeline [m, g].
                    for(int i = 1; i < aggregateCall.getArgumentValues().size(); i++){
                        arg = aggregateCall.getArgumentValues().get(i);
                        if(arg instanceof BasicBSONObject){
                            pipeline.add(new BasicDBObject((BasicBSONObject) arg));
                        } else {
                            throw new IllegalArgumentException("Unsupported pipeline type '" + arg.getClass() + "', should be document.");
                        }
                    }
                }
                else {
                    throw new IllegalArgumentException("Unsupported type '" + arg.getClass() + "' of aggregate pipeline parameter.");
                }
            }

            // Only pretty is accepted after aggregate. It has no effect here, and any other cursor
            // method throws.
            for(int i = 1; i < methodCallChain.size(); i++){
                ShellMethodCall methodCall = methodCallChain.get(i);
                if(!"pretty".equals(methodCall.getMethodName()))
                    throw new IllegalArgumentException("Invalid cursor method '" + methodCall.getMethodName() + "'.");
            }

            // Explain yields one command result, not a cursor, so it is shown as a static
            // collection.
            if(doExplain){
                Instant start = Instant.now();
                CommandResult commandResult = collection.explainAggregate(pipeline, aggregationOptionsBuilder.build());
                Instant finish = Instant.now();
                // Wraps the single explain result in a one-element list, so it displays as one
                // document.
                List<DBObject> explainResult = Lists.newArrayList((DBObject)commandResult);
                List<Document> docs = explainResult.stream().map(dbObj -> MongoConverter.convertToDocument(dbObj, "")).collect(Collectors.toList());
                IntelliShellStaticDocumentCollection staticDocumentCollection = new IntelliShellStaticDocumentCollection(docs, "Aggregate", aggregateCommand, false, null);
                // The duration covers only the explain call, between the two timestamps taken
                // around it.
                staticDocumentCollection.setDuration(Duration.between(start, finish));
                aggregateCommand.getOriginatingExecuteCommand().getOnResultFunction().apply(staticDocumentCollection);
            }
            else {
                Instant start = Instant.now();
                // An empty pipeline falls back to a plain find on the collection.
                Cursor cursor = pipeline != null && !pipeline.isEmpty() ? collection.aggregate(pipeline, aggregationOptionsBuilder.build()) : collection.find();
                // Only the time until the cursor object is returned is measured; reading the
                // cursor happens after the timestamps.
                Instant finish = Instant.now();
                // The live cursor is passed on without being read here, so its documents are
                // fetched after this method returns.
                IntelliShellLiveCursor liveCursor = new IntelliShellLiveCursor(cursor, "Aggregate", aggregateCommand, false, null);
                liveCursor.setDuration(Duration.between(start, finish));
                aggregateCommand.getOriginatingExecuteCommand().getOnResultFunction().apply(liveCursor);
            }


        } catch (InterruptedException e) {
            // Argument errors raised inside the try still reach the finally block, so the permit
            // is released and the exception propagates to execute.
            Logger.debug(e, "Unable to execute '" + aggregateCommand + "', interrupted.");
        } finally {
            semaphore.release();
        }
    }

    /**
     * The permit is released only inside the shell's output callback, after the output has been
     * parsed and delivered. This is why the next command's acquire blocks until this command has
     * finished.
     */
    public void executeOrdinaryCommand (IntelliShellCommand ordinaryCommand, Semaphore semaphore) {
        try {
            semaphore.acquire();
            megaShell.execute(
                    ordinaryCommand.getSafeSource(),
                    output -> {
                        processResult(output, ordinaryCommand);
                        semaphore.release();
                        return null;
                    });
        } catch (InterruptedException e) {
            Logger.debug(e, "Unable to execute '" + ordinaryCommand + "', interrupted.");
            // On interrupt the callback never runs, so the permit is released here to avoid
            // blocking later commands.
            semaphore.release();
        }
    }

    public void executeNullCommand (IntelliShellExecuteCommand executeCommand) {
        // Builds a placeholder command so the empty result still points back to the execute
        // command that produced it.
        IntelliShellCommand nullCommand = IntelliShellCommand.createNullCommand(executeCommand);
        executeCommand.getOnResultFunction().apply(new IntelliShellProcessText("", nullCommand, new ShellOutput("",0)));
    }

    public void processResult(ShellOutput output, IntelliShellCommand ordinaryCommand){


        // The parser may split one shell output into several results, and each one is delivered
        // separately and in order.
        IntelliShellOutputPartParser.parse(output, ordinaryCommand).forEach(
            result -> {
                ordinaryCommand.getOriginatingExecuteCommand().getOnResultFunction().apply(result);
            }
        );

    }


    ////////////////////////////
    // PASSING TO RAW COMMAND //
    ////////////////////////////


    public void executeDirectlyInShell (IntelliShellExecuteCommand executeCommand) {
        // Sends the whole safe text as one shell call without using a semaphore; all output comes
        // back through one callback.
        megaShell.execute(
                executeCommand.getSafeCommandsText(),
                output -> {
                    processRawResult(output, executeCommand);
                    return null;
                });
    }

    public void processRawResult(ShellOutput output, IntelliShellExecuteCommand executeCommand) {
        // Builds a single command from the entire text so the raw output has a command to belong
        // to. It copies the flag as it stands when the output arrives, and the flag was already
        // set before the shell ran.
        IntelliShellCommand command = new IntelliShellCommand(executeCommand.getRawCommandsText(), executeCommand, 1, isConnectionPotentiallyInvalid);
        command.setTotalNumberOfCommands(1);
        IntelliShellRawShellOutput rawShellOutput = new IntelliShellRawShellOutput(output, command);
        executeCommand.getOnResultFunction().apply(rawShellOutput);
    }

    ////////////////
    // ADDENDUMS  //
    ////////////////

    public void destroy () {
        // Stops the shell wrapper; later shell-path commands depend on it and should not be run
        // afterwards.
        megaShell.destroy();
    }

    public MongoMegaShell getMegaShell() {
        return megaShell;
    }

    /**
     * Lets callers see whether any executed command so far may have invalidated the connection.
     */
    public boolean isConnectionPotentiallyInvalid() {
        return isConnectionPotentiallyInvalid;
    }

    ////////////////
    // CONSTANTS  //
    ////////////////

    private static final String AGGREGATE = "aggregate";

}
