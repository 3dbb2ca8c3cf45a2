/*
 * Turns a map-reduce shell script into a flat options map and writes such a map back out as a
 * script. parseAndGetOptions parses the text, walks the tree with the inner Parser listener and
 * returns its merged options. Syntax errors are only logged, so a partly parsed script still
 * yields whatever was collected. Parser gathers options from db.runCommand or
 * db.<collection>.mapReduce calls plus top-level variables carrying the prefix, while Generator
 * writes those prefixed variables followed by a db.runCommand call. Both inner classes read the
 * enclosing instance's prefix, so a script is read back correctly only with the prefix it was
 * written with.
 */
package t3.utils.mapreduce;

import com.google.common.base.Strings;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.antlr.v4.runtime.tree.ParseTreeWalker;
import org.apache.commons.lang.StringEscapeUtils;
import org.pmw.tinylog.Logger;

import t3.utils.mapreduce.MapReduceOptions.OutAction;
import t3.utils.mongodb.javascript.parser.Builder;
import t3.utils.mongodb.javascript.parser.ECMAScriptParser;
import t3.utils.mongodb.javascript.parser.ECMAScriptParser.ArgumentListContext;
import t3.utils.mongodb.javascript.parser.ECMAScriptParser.ArgumentsExpressionContext;
import t3.utils.mongodb.javascript.parser.ECMAScriptParser.ObjectLiteralExpressionContext;
import t3.utils.mongodb.javascript.parser.ECMAScriptParser.SingleExpressionContext;
import t3.utils.mongodb.javascript.parser.T3ECMAParserListener;

public class MongoOptionHandler {
    
    /**
     * Only identifiers starting with this are read back as saved options, and Generator puts it in
     * front of every variable it declares.
     */
    protected final String prefix;
    public static final String SAVEPREFIX = "__3t_mongochef_";
    
    public MongoOptionHandler(String prefix) {
        // A null prefix falls back to SAVEPREFIX, so the later startsWith and length calls never
        // see null.
        this.prefix = prefix == null ? SAVEPREFIX : prefix;
    }
    
    public MongoOptionHandler() {
        this(null);
    }
    
    public static Map<String, Object> parseAndGetOptions(String script) {
        ECMAScriptParser parser = new Builder.Parser(script).build();
        // The listener is an inner class and needs an enclosing instance; the default one uses
        // SAVEPREFIX.
        Parser listener = new MongoOptionHandler().new Parser(script);
        // Walking drives the listener callbacks, which fill its option maps as root-level calls
        // are entered.
        ParseTreeWalker.DEFAULT.walk(listener, parser.program());

        if (parser.getNumberOfSyntaxErrors() > 0) {
            Logger.warn("Syntax errors: " + parser.getNumberOfSyntaxErrors());
        }
        
        return listener.getOptions();
    }
    
    
	public class Parser extends T3ECMAParserListener {
		
        protected Map<String, Object> commandOptions = new HashMap<>();

        public Parser(String source) {
            super(source);
        }
        
        public Map<String, Object> getOptions() {
            Map<String, Object> output = new HashMap<>();

            // E.g. with prefix p_, a root identifier p_query becomes key query; entries whose
            // value is null or only whitespace are dropped.
            rootAccessibleIdentifiers.forEach((key, value) -> {
                if (key.startsWith(prefix) && value != null && !value.toString().trim().isEmpty()) {
                    output.put(key.substring(prefix.length()), value);
                }
            });
            
            // Options from the command call are added second, so they overwrite a saved variable
            // with the same key; blank values are again skipped.
            commandOptions.forEach((key, value) -> {
                if (value != null && !value.toString().trim().isEmpty()) {
                    output.put(key, value);
                }
            });
            
            // Post-normalize some fields
            Map<String, Object> toReturn = normalizeMap(output);
            
            // Split "out" options eg. "out": { "merge", "collection2" } into mapreduce's value
            if (toReturn.containsKey("out")) {
                Object outO = toReturn.get("out");
                if (outO instanceof Map) {
                    @SuppressWarnings("unchecked")
                    Map<String, Object> out = (Map<String, Object>) outO;
                    // The nested map is removed first so the action's collection can take over the
                    // out key.
                    toReturn.remove("out");
                    // E.g. out {merge: "coll2", db: "other"} becomes outAction MERGE, out "coll2"
                    // and db "other"; keys OutAction.fromString does not recognize are copied
                    // unchanged, and a non-map out is left as it is.
                    out.forEach((key, value) -> {
                        if (OutAction.fromString(key) != null) {
                            toReturn.put("outAction", OutAction.fromString(key));
                            key = "out";
                        }
                        toReturn.put(key, value);
                    });
                }
            }
            
            return toReturn;
        }

        @Override
        protected Map<String, Object> normalizeMap(Map<String, Object> input) {
            // Wrapping in BasicDBObject keeps the normalized content but gives the map the
            // driver's JSON-style toString, which matters wherever it is later printed.
            return new BasicDBObject(super.normalizeMap(input));
        }

        @Override
        protected void enterRootFunctionCall(ArgumentsExpressionContext argCtx) {
            // The base handling runs first; the callee text then decides between a runCommand call
            // and a possible collection mapReduce call.
            super.enterRootFunctionCall(argCtx);
            if (argCtx.singleExpression().getText().equals("db.runCommand")) {
                parseDbRunCommandArguments(argCtx);
            }
        	else {
                Object collection = getCollectionNameFromMapReduceCall(argCtx);
                // If db.collectionName.mapReduce was called, else skip it
                if (collection != null) {
                        // The collection name is stored under the same mapReduce key a runCommand
                        // document uses, so both call forms yield the same options.
                        commandOptions.put("mapReduce", collection);
                        ArgumentListContext argListCtx = argCtx.arguments().argumentList();
                        // A call with no arguments has a null argument list; the empty list keeps
                        // the size checks valid and leaves only the mapReduce entry.
                        List<SingleExpressionContext> args = (argListCtx == null) ? Arrays.asList() : argListCtx.singleExpression();
                        // Arguments are positional: index 0 is map and 1 is reduce, each passed
                        // through getFromVar, and 2 must be an options object.
                        int size = args.size();
                        if (size > 0)
                        	commandOptions.put("map", getFromVar(args.get(0)));
                        if (size > 1)
                        	commandOptions.put("reduce", getFromVar(args.get(1)));
                        if (size > 2) {
	                		// A third argument that is not an object literal is logged and
	                		// ignored, keeping map and reduce.
	                		if (args.get(2) instanceof ObjectLiteralExpressionContext)
	                			commandOptions.putAll(parseObjectLiteral((ObjectLiteralExpressionContext) args.get(2)));
	                		else Logger.error("was expecting object, got " + getRawValue(args.get(2)));
                        }
                }
            }
        }

        /**
         * Extract collection name from mapReduce function call
         *     eg: db.collectionName.mapReduce();
         */
        public Object getCollectionNameFromMapReduceCall(ArgumentsExpressionContext argCtx) {
            return getCollectionNameFromDBCall(argCtx, "mapReduce");
        }
        
        protected void parseDbRunCommandArguments(ArgumentsExpressionContext argCtx) {
            // Only the first argument is read; any further arguments are ignored.
            ArgumentListContext argListCtx = argCtx.arguments().argumentList();
            if (argListCtx == null) {
                Logger.warn("db.mapReduce() - Empty call: " + getRawValue(argCtx));
                return;
            }
			SingleExpressionContext sCtx = argListCtx.singleExpression(0);
			// The first argument must be an object literal whose fields go straight into the
			// options; anything else only logs its context class.
			if (sCtx.getRuleContext() instanceof ObjectLiteralExpressionContext)
            commandOptions.putAll(
                    parseObjectLiteral((ObjectLiteralExpressionContext) sCtx.getRuleContext()));
			else {
                Logger.warn("Unexpected option in db.runCommand: object literal expected");
                Logger.warn(sCtx.getRuleContext().getClass());
			}
        }
        
    }
    
	
    /**
     * Writes variables under the shared prefix so that Parser can read them back.
     */
    public class Generator {
        protected static final String TAB = "    ";
        protected final String NL = System.getProperty("line.separator");
        
        /**
         * Generates the shell script that runs the map reduce command,
         * with the quoted options stored in prefixed variables.
         */
        public String generateShellCommand(
            Map<String, Object> runCommandOpts, 
            Map<String, Object> quotedVarOpts
        ) {
            StringBuilder shellCommand = new StringBuilder();
        	shellCommand.append("// *** Acme Corp, QueryApp: MapReduce Job ****").append(NL).append(NL);
            
            // The output action decides which saved variables are written: INLINE drops out,
            // sharded and nonAtomic, REPLACE drops only nonAtomic; the removal changes the
            // caller's quotedVarOpts map.
            if (runCommandOpts != null && quotedVarOpts != null && runCommandOpts.get("outAction") == OutAction.INLINE) {
                quotedVarOpts.remove("out");
                quotedVarOpts.remove("sharded");
                quotedVarOpts.remove("nonAtomic");
            } else if (runCommandOpts != null && quotedVarOpts != null
            		&& (runCommandOpts.get("outAction") == OutAction.REPLACE)) {
                quotedVarOpts.remove("nonAtomic");
            }
                    
            if (quotedVarOpts != null) {
	            // Each remaining non-null option becomes a quoted var statement, in the map's
	            // iteration order, ahead of the command.
	            quotedVarOpts.forEach((key, value) -> {
	            	if (value != null)
	            		shellCommand.append(generateVarStmt(key, value, true));
	            });
        	}
            if (runCommandOpts != null) {
                shellCommand.append(generateShellCommand(runCommandOpts));
                shellCommand.append(NL);
            }
            return shellCommand.toString();
        }
        
        
        /**
         * E.g. key limit, value 5, quoted, gives a comment line, then var <prefix>limit = "5"; and
         * a blank line; unquoted, the value is written raw. Null or empty values produce nothing.
         */
        protected String generateVarStmt(String key, Object value, boolean quoted) {
        	if (value == null || value.toString().isEmpty())
        		return "";

            StringBuilder shellCommand = new StringBuilder();
		        shellCommand.append("// Variable for " + key + NL);
		        shellCommand.append("var ");
		        shellCommand.append(prefixVar(key));
		        shellCommand.append(" = ");
		        if (quoted) {
		        	shellCommand.append("\"");
		        	shellCommand.append(StringEscapeUtils.escapeJavaScript(value.toString()));
		        	shellCommand.append("\";").append(NL).append(NL);
		        } else {
		        	shellCommand.append(value);
		        	shellCommand.append(";").append(NL).append(NL);
		        }
		        
            return shellCommand.toString();
        }
        
        private String prefixVar(String name) {
            return prefix + name;
        }
        
        public String generateShellCommand(Map<String, Object> opts) {
            // Works on a copy, so the caller's map is untouched; each handled key is removed so
            // the catch-all at the end sees only the rest.
            Map<String, Object> options = new HashMap<>(opts);
            // For formatted generateShellCommand string
            StringBuilder shellCommand = new StringBuilder();
            StringBuilder cmdVars = new StringBuilder(NL);
            
            cmdVars.append(TAB + "mapReduce: \"" + StringEscapeUtils.escapeJavaScript(
            		Strings.nullToEmpty(options.get("mapReduce").toString())) + "\"," + NL);
            options.remove("mapReduce");

            // These four become unquoted var statements before the command and are referred to by
            // name, e.g. map: <prefix>map.
            Arrays.asList("map", "reduce", "finalize", "scope")
            .forEach(key -> {
                if (options.containsKey(key)) {
                    shellCommand.append(generateVarStmt(key, options.get(key), false));
                    cmdVars.append(TAB + key + ": " + prefixVar(key) + "," + NL);
                    options.remove(key);
                }
            });

            // INLINE maps to the value 1, any other action to the out collection name with null
            // turned into an empty string; with no action the document stays empty but is still
            // written.
            DBObject out = new BasicDBObject();
            OutAction outAction = (OutAction) options.get("outAction");
            
            if (outAction == OutAction.INLINE) {
                out.put(OutAction.INLINE.toString(), 1);
            } else if (outAction != null) {
                String outCollection = (String) options.get("out");
                out.put(outAction.toString(), Strings.nullToEmpty(outCollection));
            }

            if (options.containsKey("db")) {
                out.put("db", options.get("db").toString());
            }
            
            // sharded and nonAtomic are written only for MERGE and REDUCE; sharded is parsed from
            // its text, so only "true" in any letter case gives true, while nonAtomic must already
            // be a Boolean.
            if (outAction == OutAction.MERGE || outAction == OutAction.REDUCE) {   
                Object obj = options.get("sharded");
                if (obj != null) {
                    out.put("sharded", Boolean.parseBoolean(obj.toString()));
                }

                Boolean nonAtomic = (Boolean)options.get("nonAtomic");
                if (nonAtomic != null) {
                    out.put("nonAtomic", nonAtomic);
                }
            }

            // These keys are removed even when unused so they never reach the quoted catch-all
            // fields.
            Arrays.asList("outAction", "db", "nonAtomic", "sharded").forEach(key -> options.remove(key));
            cmdVars.append(TAB + "out: " + out.toString() + "," + NL);
            options.remove("out");

            // query and sort are inserted as their string form without quotes, so they must
            // already be valid shell expressions.
            Arrays.asList("query", "sort")
            .forEach(key -> {
                if (options.containsKey(key)) {
                    cmdVars.append(TAB + key + ": " + options.get(key) + "," + NL);
                    options.remove(key);
                }
            });
            
            if (options.containsKey("limit")) {
                cmdVars.append(TAB + "limit: " + options.get("limit").toString() + "," + NL);
                options.remove("limit");
            }
            
            // others, just put in
            options.forEach((key, value) 
                -> cmdVars.append(TAB + key + ": \"" + 
                        StringEscapeUtils.escapeJavaScript(value.toString())
                        + "\"," + NL));

            
            // Every key still left was written as an escaped, quoted string; the var statements
            // precede the command so it can refer to them.
            shellCommand.append(
                    "db.runCommand({ " + cmdVars.toString() + " });"
            );
            
            return shellCommand.toString();
        }
        
    }
}
