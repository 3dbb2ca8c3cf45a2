/*
 * Static helpers over the ECMAScript parse tree rebuild an expression's text from its tokens, cut
 * a context's exact text out of the source by token character indexes, and count a context's
 * depth. They also pull argument, array element and property lists out of call, array and object
 * literal contexts. getContextOriginalString falls back to contextToString when the indexes cannot
 * be used, and getExtendedPropertyEntries pairs each property with the raw source text of its
 * value.
 */
package t3.utils.mongodb.javascript.parser;

import com.google.common.collect.Lists;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.List;
import java.util.stream.Collectors;

import org.antlr.v4.runtime.ParserRuleContext;
import org.antlr.v4.runtime.RuleContext;
import org.antlr.v4.runtime.tree.ParseTree;
import org.antlr.v4.runtime.tree.TerminalNode;
import org.apache.commons.lang.StringEscapeUtils;
import org.pmw.tinylog.Logger;

public class ParserHelpers {
    /**
     * Provides access to the contents of the Parser Rule Context as a string
     * @param ctx parser rule context to transform
     * @param shouldEscape whether embedded function expressions are emitted as escaped string literals
     * @return the text representing the context under consideration
     */
    public static String contextToString(ParserRuleContext ctx, boolean shouldEscape){
        // The deque works as a stack: children are pushed in order and popped from the end, so the
        // tree is walked right to left and tokens are collected reversed. ctx.children must not be
        // null here.
        Deque<ParseTree> inner = new ArrayDeque<>();
        for (ParseTree pt : ctx.children){
            inner.addLast(pt);
        }
        List<String> resultList = new ArrayList<>();
        while (!inner.isEmpty()){
            ParseTree current = inner.removeLast();
            if (current == null){
                continue;
            }
            // A unary minus is emitted as one piece with the sign glued to its operand, so -5
            // stays "-5" rather than "- 5"; a numeric literal is likewise taken whole.
            if (current instanceof ECMAScriptParser.UnaryMinusExpressionContext){
                resultList.add("-"+contextToString(((ECMAScriptParser.UnaryMinusExpressionContext) current).singleExpression(), false));
            } else if (current instanceof ECMAScriptParser.NumericLiteralContext){
                resultList.add(current.getText());
            } else if (current instanceof TerminalNode){
                TerminalNode node = (TerminalNode) current;
                resultList.add(node.getSymbol().getText());
            } else if (current instanceof ECMAScriptParser.FunctionExpressionContext){
                // A function expression is first rendered unescaped; with shouldEscape it is then
                // wrapped as a double-quoted, JavaScript-escaped string.
                String ctxString = contextToString((ParserRuleContext) current, false);
                if (shouldEscape){
                    resultList.add("\""+StringEscapeUtils.escapeJavaScript(ctxString)+"\"");
                } else {
                    resultList.add(ctxString);
                }
            } else if (current instanceof ParserRuleContext){
                ParserRuleContext prc = (ParserRuleContext) current;
                if (prc.children == null){
                    Logger.warn(prc.getText());
                } else {
                    for (ParseTree pt : prc.children) {
                        inner.addLast(pt);
                    }
                }
            } else {
                Logger.warn(current.getText());
            }
        }
        // Tokens are joined by single spaces, so the original spacing is lost: for children a, +,
        // b the list holds b, +, a and reverses to "a + b".
        String result = String.join(" ", Lists.reverse(resultList));
        Logger.debug(ctx.getText()+" --> " + result);
        return result;
    }



    /**
     * Provides access to the contents of the Parser Rule Context as a string
     * @param context parser rule context to transform
     * @param source original source
     * @return the text representing the context under consideration
     */
    public static String getContextOriginalString(ParserRuleContext context, String source){
        // Token indexes are character offsets and the stop index is inclusive, so start 4 and stop
        // 9 yield substring(4, 10), six characters.
        int start = context.getStart().getStartIndex();
        int stop = context.getStop().getStopIndex();

        if (start < 0 || stop < 0 || stop < start || stop > source.length()) {
            Logger.warn("Subindexing failed. Using contextToString()");
            return contextToString(context, true);
        }

        return source.substring(start, stop+1);
    }

    public static int getContextLevel(ParserRuleContext ctx) {
        // The context itself counts, so a root returns 1 and its direct child 2.
        int level = 0;
        while (ctx != null) {
            level++;
            ctx = ctx.getParent();
        }
        return level;
    }

    public static List<ECMAScriptParser.SingleExpressionContext> getArguments(ECMAScriptParser.ArgumentsExpressionContext argCtx) {
        ECMAScriptParser.ArgumentListContext argListCtx = argCtx.arguments().argumentList();
        // A call with no arguments, such as f(), has no argument list and gives an empty list;
        // getList does the same for [].
        return argListCtx != null ? argListCtx.singleExpression() : Collections.<ECMAScriptParser.SingleExpressionContext>emptyList();
    }

    public static List<ECMAScriptParser.SingleExpressionContext> getList(ECMAScriptParser.ArrayLiteralExpressionContext arrCtx) {
        ECMAScriptParser.ElementListContext elementListCtx = arrCtx.arrayLiteral().elementList();
        return elementListCtx != null ? elementListCtx.singleExpression() : Collections.<ECMAScriptParser.SingleExpressionContext>emptyList();
    }

    public static List<ECMAScriptParser.PropertyExpressionAssignmentContext> getPropertyEntries(ECMAScriptParser.ObjectLiteralExpressionContext objCtx){
        ECMAScriptParser.PropertyNameAndValueListContext pvCtx = objCtx.objectLiteral().propertyNameAndValueList();
        // getRuleContext returns the context itself, so only name-and-value assignments are kept
        // and getter and setter entries are dropped.
        return pvCtx==null ? Collections.emptyList() :
                pvCtx.propertyAssignment().stream()
                        .map(RuleContext::getRuleContext)
                        .filter(ECMAScriptParser.PropertyExpressionAssignmentContext.class::isInstance)
                        .map(ECMAScriptParser.PropertyExpressionAssignmentContext.class::cast)
                        .collect(Collectors.toList());
    }

    public static class ObjectPropertyEntry {
        public final String propertyName;
        public final String source;
        public final ECMAScriptParser.PropertyExpressionAssignmentContext ctx;
        public ObjectPropertyEntry(ECMAScriptParser.PropertyExpressionAssignmentContext ctx, String propertyValueSource) {
            source = propertyValueSource;
            this.ctx = ctx;
            propertyName = ctx.propertyName().getText();
        }
    }

    public static List<ObjectPropertyEntry> getExtendedPropertyEntries(ECMAScriptParser.ObjectLiteralExpressionContext objCtx, String source) {
       ECMAScriptParser.PropertyNameAndValueListContext pvCtx = objCtx.objectLiteral().propertyNameAndValueList();
       if (pvCtx == null) {
           return Collections.emptyList();
       }
       List<ECMAScriptParser.PropertyAssignmentContext> propertyAssignmentContextList = pvCtx.propertyAssignment();
       List<ObjectPropertyEntry> results = new ArrayList<>(propertyAssignmentContextList.size());
        // An index loop is used because each value's end is the next entry's start, even when that
        // next entry is a getter or setter that is itself skipped.
        for (int i = 0; i < propertyAssignmentContextList.size(); i++){
           RuleContext rule = propertyAssignmentContextList.get(i).getRuleContext();
           if (!(rule instanceof ECMAScriptParser.PropertyExpressionAssignmentContext)) {
               Logger.warn("Getter / Setter properties ignored");
           } else {
               ECMAScriptParser.PropertyExpressionAssignmentContext propCtx = (ECMAScriptParser.PropertyExpressionAssignmentContext)rule;
               boolean isLastPropertyInObject = i + 1 >= propertyAssignmentContextList.size();
               // Child 1 is taken as the single token after the property name, and the value text
               // begins right after it.
               int start = ((TerminalNode)propCtx.getChild(1)).getSymbol().getStopIndex() + 1;
               int stop = isLastPropertyInObject ? objCtx.getStop().getStopIndex() :
                    propertyAssignmentContextList.get(i+1).getStart().getStartIndex();
               // For source {a: 1, b: 2}, a gets start 3 and stop 7, the text " 1, " with the
               // separating comma; b is last and runs up to the closing brace, which is excluded,
               // giving " 2".
               String valueSource = source.substring(start, stop);
               results.add(new ObjectPropertyEntry(propCtx, valueSource));
           }
       }
       return results;
    }
}
