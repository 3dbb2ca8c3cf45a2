/*
 * Injects caller-supplied JavaScript into a MongoDB map function's source text: once at the start
 * of its body, once before each of its own return statements and once after its body. decorate
 * adds a variable-assignment prefix so the function parses as a program, walks the ANTLR tree with
 * the Parser listener, then asks the listener to splice the text. The listener records character
 * offsets during the walk, so getDecoratedSource is only meaningful after the walk has finished.
 */
package t3.utils.mapreduce;

import java.io.File;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.antlr.v4.runtime.tree.ParseTreeWalker;
import org.apache.commons.math3.util.Pair;
import org.pmw.tinylog.Logger;

import t3.utils.mongodb.javascript.parser.Builder;
import t3.utils.mongodb.javascript.parser.ECMAScriptBaseListener;
import t3.utils.mongodb.javascript.parser.ECMAScriptParser;
import t3.utils.mongodb.javascript.parser.ParserHelpers;

/**
 * Does a simple AST manipulation to prefix start & suffix end of JS
 * map function with supplied code.
 *
 */
public class MongoEmitDecorator {


    /**
     * @param mapFunction MongoDB map function to decorate
     * @param atStart Code to inject before the beginning of original mapFunction
     * @param atEnd Code to inject before every return and at the end of the function body
     * @return Decorated map function
     */
    public static String decorate(String mapFunction, String atStart, String atEnd) {
        // A bare function expression is not a complete statement, so it is parsed as a variable
        // initializer, and the same number of characters is cut from the result afterwards.
        String intro="var mapFunction = ";
        String wrappedSource = intro  + mapFunction;

        final ECMAScriptParser parser =
                new Builder.Parser(wrappedSource).build();
        Parser listener = new Parser(wrappedSource, atStart, atEnd);

        // Syntax errors do not stop the walk; they are only counted and logged, and decoration
        // still runs on whatever tree was built.
        ParseTreeWalker.DEFAULT.walk(listener, parser.program());
        if(parser.getNumberOfSyntaxErrors() > 0) {
            Logger.warn("Syntax errors: " + parser.getNumberOfSyntaxErrors());
        }
        String resultSource = listener.getDecoratedSource();
        // Null when the listener never found the target function body.
        return resultSource != null ?  resultSource.substring(intro.length()) : null;
    }

    /**
     * Actual ANTLR parser class implementation
     */
    protected static class Parser extends ECMAScriptBaseListener {

        /**
         * Offsets into source of the first and last character of the target function's body, or -1
         * until that body is found.
         */
        protected int bodyStart = -1;
        protected int bodyStop = -1;
        protected String source;
        protected String atStart;
        protected String atExit;
        /**
         * Compared with ParserHelpers.getContextLevel to select the one function expression that
         * gets decorated.
         */
        protected int functionExpressionLevel = 9;
        /**
         * Counts the nested function expressions and declarations entered so far; ourFunctionScope
         * stores the count at the target function so that returns inside inner functions are
         * skipped.
         */
        protected int currentFunctionScope = 0;
        protected int ourFunctionScope = -1;
        protected List<Pair<Integer, Integer>> returnIndices = new ArrayList<>();

        public Parser(String source, String atStart, String atExit) {
            this.source = source;
            this.atStart = atStart;
            this.atExit = atExit;
        }

        /**
         * The braces keep the result a single statement, so an unbraced branch such as "if (x)
         * return y;" becomes "if (x) { atExit return y; }" and runs atExit only on that branch.
         */
        protected String decorateReturn(String returnStatement) {
            return "{ " + (atExit != null ? atExit : "") + " " + returnStatement + " }";
        }



        @Override
        public void enterFunctionExpression(ECMAScriptParser.FunctionExpressionContext ctx) {
            super.enterFunctionExpression(ctx);
            currentFunctionScope++;
            if(ParserHelpers.getContextLevel(ctx) == functionExpressionLevel) {
                ourFunctionScope = currentFunctionScope;
                bodyStart = ctx.functionBody().getStart().getStartIndex();
                bodyStop = ctx.functionBody().getStop().getStopIndex();

                Logger.debug("start: " + bodyStart + " stop: " + bodyStop + " total: " + source.length()
                        + "\nfunctionBody: " + ParserHelpers.getContextOriginalString(ctx.functionBody(), source));
            }
        }

        @Override
        public void exitFunctionExpression(ECMAScriptParser.FunctionExpressionContext ctx) {
            super.enterFunctionExpression(ctx);
            currentFunctionScope--;
        }


        @Override
        public void enterFunctionDeclaration(ECMAScriptParser.FunctionDeclarationContext ctx) {
            super.enterFunctionDeclaration(ctx);
            currentFunctionScope++;
        }

        @Override
        public void exitFunctionDeclaration(ECMAScriptParser.FunctionDeclarationContext ctx) {
            super.exitFunctionDeclaration(ctx);
            currentFunctionScope--;
        }

        @Override
        public void enterReturnStatement(ECMAScriptParser.ReturnStatementContext ctx) {
            super.enterReturnStatement(ctx);
            // Only returns at exactly the target function's nesting count are recorded; a return
            // inside an inner callback sees a higher count.
            if(currentFunctionScope == ourFunctionScope) {
                int start = ctx.getStart().getStartIndex();
                int stop = ctx.getStop().getStopIndex();
                returnIndices.add(new Pair<>(start, stop));
                Logger.debug("start: " + start + " stop: " + stop + " total: " + source.length()
                        + "\nstatement: "
                        + ParserHelpers.getContextOriginalString(ctx, source));
            }
        }

        public String getDecoratedSource() {
            // Both offsets are positive only once the body was found, because the "var mapFunction
            // = " prefix places any body after offset 0.
            if(bodyStart > 0 && bodyStop > 0) {
                StringBuilder builder = new StringBuilder();
                builder.append(source.substring(0, bodyStart));
                if (atStart != null) {
                    builder.append(atStart);
                }
                // Sort return indices
                returnIndices.sort((o1, o2) -> o1.getFirst().compareTo(o2.getFirst()));
                // Wrap returns
                int from = bodyStart;
                // Text is copied in order around the returns; with bodyStart 10 and returns at
                // 20..28 and 40..48, it copies 10..19, the decorated 20..28, then 29..39, the
                // decorated 40..48, and continues from 49.
                for (Pair<Integer, Integer> pair : returnIndices) {
                    builder.append(source.substring(from, pair.getFirst()));
                    builder.append(decorateReturn(source.substring(pair.getFirst(), pair.getSecond() + 1)));
                    from = pair.getSecond() + 1;
                }
                // atExit goes after the body's last character, so it also runs when execution
                // reaches the end without a return.
                builder.append(source.substring(from, bodyStop + 1));
                if (atExit != null) {
                    builder.append(atExit);
                }
                builder.append(source.substring(bodyStop + 1));
                Logger.debug("Decorated source:\n" + builder.toString());
                return builder.toString();
            }
            return null;
        }


    }


    /**
     * Manual check that reads a script file, decorates it with placeholder calls and prints the
     * input and the output; any failure is only logged.
     */
    public static void main(String[] args) {
        try {
            String source = com.google.common.io.Files.toString(
                    new File("/home/jdoe/3t/3t.tools/product-suite/this.js"),
                            Charset.defaultCharset());
            System.out.println("Input file:\n--- START ---\n" + source + "\n--- END ---");

            String result = MongoEmitDecorator.decorate(source, ";changeEmit();", ";revertEmit();");
            System.out.println("\n\nOutput file:\n--- START ---\n" + result + "\n--- END ---");
        }
        catch (Exception ex) {
            Logger.error(ex);
        }
    }

}
