/*
 * Parses a code string as one ECMAScript expression and, when it is a function expression, walks
 * that tree once to record its parameter names, its own name and the first syntax error. All of
 * this happens in the constructor, so the getters only read the result, and they return copies of
 * the lists.
 */
package t3.utils.mongodb.javascript.parser;

import java.util.ArrayList;
import java.util.List;

import org.antlr.v4.runtime.tree.ErrorNode;
import org.antlr.v4.runtime.tree.ParseTreeWalker;
import org.antlr.v4.runtime.tree.TerminalNode;

/**
 * Helper class to extract information about a function expression provided.
 */
public class JSFunctionExpression {
    protected final String jsCode;
    protected String funcName = null;
    protected List<String> argList = null;
    protected boolean valid = true;
    protected List<String> errors = new ArrayList<>();
    /**
     * -1 means no error message has been recorded yet; later error nodes still clear valid but add
     * no message.
     */
    protected int firstErrorLine = -1;

    public JSFunctionExpression(String code){
        jsCode = code;
        ECMAScriptParser parser = new Builder.Parser(jsCode).build();
        ECMAScriptParser.SingleExpressionContext singleExpression = parser.singleExpression();
        // Anything other than a function expression is rejected without walking the tree.
        if (!(singleExpression instanceof ECMAScriptParser.FunctionExpressionContext)){
            valid = false;
            errors.add("Not a function expression");
        } else {
            ParseTreeWalker.DEFAULT.walk(new InfoExtractor(), singleExpression);
            // Syntax errors counted by the parser also invalidate the result, even when no error
            // node was visited.
            if (parser.getNumberOfSyntaxErrors() > 0){
                valid = false;
            }
        }
    }

    public boolean isValid(){
        return valid;
    }

    public List<String> getArgumentList(){
        return argList == null ? new ArrayList<>() : new ArrayList<>(argList);
    }

    public String getEmbeddedFuncName(){
        return funcName;
    }

    public String getCode(){
        return jsCode;
    }

    public List<String> getErrors() {
        return new ArrayList<>(errors);
    }

    protected class InfoExtractor extends ECMAScriptBaseListener {
        @Override
        public void enterFunctionExpression(final ECMAScriptParser.FunctionExpressionContext ctx) {
            // The walk is pre-order, so these null checks keep the outermost function's parameters
            // and name and ignore nested function expressions.
            if (argList == null) {
                argList = new ArrayList<>();
                ECMAScriptParser.FormalParameterListContext paramCtx = ctx.formalParameterList();
                if (paramCtx != null) {
                    for (TerminalNode node: paramCtx.Identifier()) {
                        argList.add(node.getSymbol().getText());
                    }
                }
            }

            if (funcName == null){
                TerminalNode funcNameId = ctx.Identifier();
                if (funcNameId != null){
                    funcName = funcNameId.getSymbol().getText();
                } else {
                    // An anonymous function gets an empty name, which also stops any later
                    // function expression from setting one.
                    funcName = "";
                }
            }

        }

        @Override
        public void visitErrorNode(ErrorNode node) {
            valid = false;
            int line = node.getSymbol().getLine();
            if (firstErrorLine < 0){
                int nearChar = node.getSymbol().getCharPositionInLine();
                errors.add("syntax error on line " + line + " near character " + nearChar+": " + node.getText());
                firstErrorLine = line;
            }
        }
    }
}
