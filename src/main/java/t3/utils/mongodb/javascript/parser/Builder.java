package t3.utils.mongodb.javascript.parser;

import org.antlr.v4.runtime.CharStreams;
import org.antlr.v4.runtime.CommonTokenStream;

/**
 * Builds the generated ECMAScript lexer and parser for a piece of shell code.
 */
public class Builder {

    public static class Parser {
        private final String source;

        public Parser(String source) {
            this.source = source;
        }

        /**
         * The parser keeps its default error strategy, so it recovers from syntax errors instead of
         * throwing: callers read getNumberOfSyntaxErrors() and the error nodes left in the tree.
         * The console listeners are removed so that nothing is printed.
         */
        public ECMAScriptParser build() {
            ECMAScriptLexer lexer = new ECMAScriptLexer(CharStreams.fromString(source));
            lexer.removeErrorListeners();
            ECMAScriptParser parser = new ECMAScriptParser(new CommonTokenStream(lexer));
            parser.removeErrorListeners();
            return parser;
        }
    }
}
