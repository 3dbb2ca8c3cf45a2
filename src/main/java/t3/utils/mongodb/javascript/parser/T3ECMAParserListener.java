package t3.utils.mongodb.javascript.parser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.antlr.v4.runtime.ParserRuleContext;
import org.antlr.v4.runtime.RuleContext;
import org.antlr.v4.runtime.tree.ErrorNode;
import org.antlr.v4.runtime.tree.TerminalNode;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.math3.util.Pair;
import org.bson.types.Symbol;

/**
 * This parser is intentionally very simple -- it parses a script, and extracts information to enable a client to execute
 * the script in a Java environment. In summary, it extracts literal values that can be interpreted, and method calls
 * from the database object.
 */
public class T3ECMAParserListener extends ECMAScriptBaseListener {
    final protected List<String> errorMessages = new ArrayList<>();
    final protected String source;

    /**
     * Top-level name (or assignment target text) mapped to the context of its value. Entries are
     * added in source order and a later definition replaces an earlier one.
     */
    final protected Map<String, ParserRuleContext> rootAccessibleIdentifiers = new HashMap<>();
    /**
     * Tree depths, as counted by ParserHelpers.getContextLevel, at which each construct counts as
     * top-level; anything nested deeper is ignored.
     */
    final protected int VARIABLE_LEVEL = 5;
    final protected int EXPRESSION_SEQ_LEVEL = 6;
    final protected int ASSIGNMENT_LEVEL = 7;
    final protected int FUNCTION_DECL_LEVEL = 4;

    public T3ECMAParserListener(String source) {
        super();
        this.source = source;
    }

    @Override
    public void enterVariableStatement(final ECMAScriptParser.VariableStatementContext ctx){
        super.enterVariableStatement(ctx);
        int level = ParserHelpers.getContextLevel(ctx);
        if (level != VARIABLE_LEVEL) return;

        for (ECMAScriptParser.VariableDeclarationContext varCtx : ctx.variableDeclarationList().variableDeclaration()){
            String id = getRawString(varCtx.Identifier());
            // A declaration without an initialiser is not recorded.
            if (varCtx.initialiser() != null){
                // an initialiser that is just another variable resolves to that variable's value
                ECMAScriptParser.SingleExpressionContext sCtx = varCtx.initialiser().singleExpression();
                // An identifier unknown at this point is stored with a null value, so the name is
                // present but resolves to nothing. Only earlier definitions can be followed.
                if (sCtx.getRuleContext() instanceof ECMAScriptParser.IdentifierExpressionContext){
                    ECMAScriptParser.IdentifierExpressionContext idCtx = (ECMAScriptParser.IdentifierExpressionContext)sCtx.getRuleContext();
                    rootAccessibleIdentifiers.put(id, rootAccessibleIdentifiers.get(getRawString(idCtx.Identifier())));
                } else {
                    rootAccessibleIdentifiers.put(id, sCtx);
                }
            }
        }
    }

    @Override
    public void enterAssignmentExpression(final ECMAScriptParser.AssignmentExpressionContext ctx){
        super.enterAssignmentExpression(ctx);
        if (ParserHelpers.getContextLevel(ctx) == ASSIGNMENT_LEVEL) {
            // The key is the raw source of the left side, so "a.b = 1" is stored under "a.b".
            String id = ParserHelpers.getContextOriginalString(ctx.singleExpression(), source);
            ECMAScriptParser.ExpressionSequenceContext eCtx = ctx.expressionSequence();
            String eCtxId = ParserHelpers.getContextOriginalString(eCtx, source);
            // A right side that is exactly a known name becomes an alias for that name's value.
            // Anything else stores the whole expression sequence, which getFromVar unwraps.
            if (rootAccessibleIdentifiers.containsKey(eCtxId)) {
                rootAccessibleIdentifiers.put(id, rootAccessibleIdentifiers.get(eCtxId));
            } else {
                rootAccessibleIdentifiers.put(id, eCtx);
            }
        }
    }

    @Override
    public void enterFunctionDeclaration(final ECMAScriptParser.FunctionDeclarationContext ctx){
        super.enterFunctionDeclaration(ctx);
        if (ParserHelpers.getContextLevel(ctx) == FUNCTION_DECL_LEVEL) {
            rootAccessibleIdentifiers.put(ctx.Identifier().getText(), ctx);
        }
    }

    @Override
    public void enterExpressionSequence(final ECMAScriptParser.ExpressionSequenceContext ctx){
        super.enterExpressionSequence(ctx);
        int level = ParserHelpers.getContextLevel(ctx);
        if (level != EXPRESSION_SEQ_LEVEL) return;

        // Each top-level call in a comma sequence is reported separately: "a(), b()" gives two
        // calls.
        for (ECMAScriptParser.SingleExpressionContext sinCtx : ctx.singleExpression()){
            if (sinCtx.getRuleContext() instanceof ECMAScriptParser.ArgumentsExpressionContext) {
                ECMAScriptParser.ArgumentsExpressionContext argCtx = (ECMAScriptParser.ArgumentsExpressionContext)sinCtx.getRuleContext();
                enterRootFunctionCall(argCtx);
            }
        }
    }

    /**
     * No-op hook that subclasses override to handle each top-level call.
     */
    protected void enterRootFunctionCall(final ECMAScriptParser.ArgumentsExpressionContext argCtx) {
    }

    /**
     * Get the rule context raw source value
     * @param ctx the context to read
     * @return a number, boolean, unquoted string or Symbol for the source text
     */
    protected Object getRawValue(ParserRuleContext ctx) {
        // A missing context reads as an empty string, not null.
        if (ctx == null){
            return "";
        }
        boolean doSymbol = true;
        String rawValue = ParserHelpers.getContextOriginalString(ctx, source);
        if (ctx instanceof ECMAScriptParser.LiteralExpressionContext) {
            ECMAScriptParser.LiteralContext lit = ((ECMAScriptParser.LiteralExpressionContext)ctx).literal();
            if (lit.StringLiteral() != null) {
                doSymbol = false;
            } else if (lit.numericLiteral() != null) {
                try {
                    // Integer first, then Double: "3" gives 3, "3.5" gives 3.5, "1e3" gives
                    // 1000.0, and "3000000000" overflows int and gives 3.0E9. Text neither accepts
                    // falls through to a Symbol.
                    return Integer.parseInt(rawValue);
                } catch (NumberFormatException nfe) {
                    try {
                        return Double.parseDouble(rawValue);
                    } catch (NumberFormatException nfe2) { }
                }
            } else if (lit.BooleanLiteral() != null) {
                return Boolean.parseBoolean(rawValue);
            } else if (lit.RegularExpressionLiteral() != null) {
                //TODO handle
            }
        } else if (ctx instanceof ECMAScriptParser.UnaryMinusExpressionContext
                && getRawValue(((ECMAScriptParser.UnaryMinusExpressionContext) ctx).singleExpression()) instanceof Number) {
            Object number = getRawValue(((ECMAScriptParser.UnaryMinusExpressionContext) ctx).singleExpression());
            return number instanceof Integer ? (Object) (-(Integer) number) : (Object) (-((Number) number).doubleValue());
        } else if (ctx instanceof ECMAScriptParser.PropertyNameContext) {
            // Quoted and bare property names both unquote to the same key, so {"a": 1} and {a: 1}
            // give key a.
            doSymbol = false; //names are not symbols
        }
        // Other literals and non-literal expressions come back as a Symbol holding their raw
        // source text.
        if (doSymbol){
            return new Symbol(rawValue);
        }
        return unQuote(rawValue);
    }

    /**
     * Normalize a map of string => ParserRuleContext by replacing all parser contexts with
     * getRawValue(), recursing into nested maps.
     * @param map the map to normalize
     * @return normalized map
     */
    protected Map<String, Object> normalizeMap(Map<String, Object> map) {
        // Builds a new map and leaves the input untouched. Collectors.toMap rejects null values,
        // so every value must be non-null.
        return map.entrySet().stream().map((entry)-> {
            Object value;
            if (entry.getValue() instanceof ParserRuleContext){
                value = getRawValue((ParserRuleContext) entry.getValue());
            } else if (entry.getValue() instanceof Map) {
                value = normalizeMap((Map<String, Object>)entry.getValue());
            } else {
                value = entry.getValue();
            }
            return new Pair<>(entry.getKey(), value);
        }).collect(Collectors.toMap(Pair::getKey, Pair::getValue));
    }

    /**
     * Dequote a string with JavaScript escaping. Does the bare minimum amount of effort possible to accomplish this.
     */
    protected static String unQuote(String value) {
        if (value == null){
            return "";
        }
        // Quotes are stripped only when both ends use the same quote character. Mismatched or
        // unquoted text is returned unchanged.
        if (value.startsWith("\"") && value.endsWith("\"") || value.startsWith("'") && value.endsWith("'")){
            value = StringEscapeUtils.unescapeJavaScript(value.substring(1,value.length()-1));
        }
        return value;
    }

    /**
     * Attempts to extract a bunch of key value pairs from the string.
     * @param ctx the context supplied
     * @return the map constructed.
     */
    protected Map<String, Object> parseObjectLiteral(ECMAScriptParser.ObjectLiteralExpressionContext ctx) {
        ECMAScriptParser.PropertyNameAndValueListContext pCtx = ctx.objectLiteral().propertyNameAndValueList();
        if (pCtx == null){
            // An empty literal {} gives an immutable empty map.
            return Collections.emptyMap();
        }
        Map<String,Object> properties = new HashMap<>();
        for (ECMAScriptParser.PropertyAssignmentContext aCtx : pCtx.propertyAssignment()){
            RuleContext rCtx = aCtx.getRuleContext();
            if (rCtx instanceof ECMAScriptParser.PropertyExpressionAssignmentContext){
                ECMAScriptParser.PropertyExpressionAssignmentContext prCtx  = (ECMAScriptParser.PropertyExpressionAssignmentContext)rCtx;
                // The key goes through getRawValue, so it comes back as an unquoted string.
                String key = getRawValue(prCtx.propertyName()).toString();
                if (prCtx.singleExpression().getRuleContext() instanceof ECMAScriptParser.ObjectLiteralExpressionContext) {
                    // Nested object literals become nested maps.
                    properties.put(key, parseObjectLiteral((ECMAScriptParser.ObjectLiteralExpressionContext)prCtx.singleExpression().getRuleContext()));
                } else {
                    Object value = null;
                    ECMAScriptParser.SingleExpressionContext sCtx = prCtx.singleExpression();
                    // A bare identifier value is replaced by the stored context of that name,
                    // unwrapped as getFromVar does. Unknown names keep their own context, to be
                    // resolved later by normalizeMap.
                    if (sCtx instanceof ECMAScriptParser.IdentifierExpressionContext) {
                        value = getFromVar(sCtx);
                    }
                    if (value == null) {
                        value = prCtx.singleExpression();
                    }
                    // A repeated key keeps the value written last.
                    properties.put(key, value);
                }
            }
        }
        return properties;
    }

    /**
     * Gets the collection name from calls to db.myCollection.*,  db['myCollection'].*, db.getCollection('myCollection')
     * @param argCtx the context
     * @param command the func call
     * @return the collection name, or null if none was found
     */
    protected Object getCollectionNameFromDBCall(ECMAScriptParser.ArgumentsExpressionContext argCtx, String command){
        Object collection = null;
        // at a minimum we have to have db.foo.f calling,  otherwise where are we 'from'?
        ECMAScriptParser.SingleExpressionContext sinCtx = argCtx.singleExpression();
        // The called expression must be a member access whose final name equals command. For
        // db.foo.find(...), command is "find".
        if (sinCtx.getRuleContext() instanceof ECMAScriptParser.MemberDotExpressionContext){
            ECMAScriptParser.MemberDotExpressionContext mCtx = (ECMAScriptParser.MemberDotExpressionContext)sinCtx.getRuleContext();
            if (mCtx.identifierName().getText().equals(command)) {
                sinCtx = mCtx.singleExpression();
                if (sinCtx instanceof ECMAScriptParser.MemberDotExpressionContext){
                    mCtx = (ECMAScriptParser.MemberDotExpressionContext)sinCtx;
                    if (mCtx.singleExpression().getText().equals("db")){
                        // The result type depends on the form. For db.foo the name comes from
                        // getRawValue; for db['foo'] it is an unquoted String; for
                        // db.getCollection(x) it is a parser context. Callers must handle each
                        // type.
                        collection = getRawValue(mCtx.identifierName());
                    }
                } else if (sinCtx instanceof ECMAScriptParser.MemberIndexExpressionContext) {
                    ECMAScriptParser.MemberIndexExpressionContext mieCtx = (ECMAScriptParser.MemberIndexExpressionContext)sinCtx;
                    // Only a literal used as the first index is accepted; db[name] with a variable
                    // is not resolved.
                    if (mieCtx.singleExpression().getText().equals("db") && mieCtx.expressionSequence().singleExpression(0) instanceof ECMAScriptParser.LiteralExpressionContext){
                        collection = unQuote(mieCtx.expressionSequence().singleExpression(0).getText());
                    }
                } else if (sinCtx instanceof ECMAScriptParser.ArgumentsExpressionContext) {
                    argCtx = (ECMAScriptParser.ArgumentsExpressionContext)sinCtx;
                    if (argCtx.singleExpression().getText().equals("db.getCollection")){
                        collection = getFromVar(argCtx.arguments().argumentList().singleExpression(0));
                    }
                }
            }
        }
        return collection;
    }

    /**
     * If we have a variable that we use as a collection name, we'll attempt to dereference it
     * @param ctx context in which to lookup string
     * @return the context the variable refers to, or the original context if it couldn't be resolved
     */
    protected ParserRuleContext getFromVar(ECMAScriptParser.SingleExpressionContext ctx){
        if (ctx.getRuleContext() instanceof ECMAScriptParser.IdentifierExpressionContext){
            String id = ctx.getText();
            ParserRuleContext accessible = rootAccessibleIdentifiers.get(id);
            if (accessible != null) {
                // For var x = ('foo') the stored parenthesised expression is unwrapped to its
                // inner sequence.
                if (accessible instanceof ECMAScriptParser.ParenthesizedExpressionContext){
                    accessible = ((ECMAScriptParser.ParenthesizedExpressionContext) accessible).expressionSequence();
                }
                if (accessible instanceof ECMAScriptParser.ExpressionSequenceContext) {
                    List<ECMAScriptParser.SingleExpressionContext> seq = ((ECMAScriptParser.ExpressionSequenceContext) accessible).singleExpression();
                    // A sequence with one expression resolves to that expression. Longer sequences
                    // fall through and the stored context is returned as is.
                    if (seq.size() == 1){
                        return seq.get(0);
                    }
                }
                return rootAccessibleIdentifiers.get(id);
            }
        }
        return ctx;
    }

    protected static String getRawString(TerminalNode node){
        return node.getSymbol().getText();
    }

    @Override
    public void visitErrorNode(ErrorNode node) {
        // Every error node is recorded, unlike JSFunctionExpression, which keeps only the first.
        String errorMessage = node.getSymbol().getText() + " line: "
                + node.getSymbol().getLine() + " pos: "
                + node.getSymbol().getCharPositionInLine();
        errorMessages.add(errorMessage);
    }

    public List<String> getSyntaxErrors() {
        // Returns the internal list itself, so additions made by the caller appear here.
        return errorMessages;
    }
}
