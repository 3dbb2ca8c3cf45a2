/*
 * Walks the parse tree once with an anonymous listener, and every listener method ORs its check
 * into one shared flag. A single matching node anywhere therefore makes the answer true, and no
 * later node can reset it. The flag is set by the names use, connect or Mongo as identifiers or as
 * unparsed error text, by a .auth or .logout member, and by assignment to, or declaration of, a
 * plain db.
 */
package t3.utils.mongodb.intellishell;

import com.google.common.collect.ImmutableSet;

import java.util.Set;

import org.antlr.v4.runtime.ParserRuleContext;
import org.antlr.v4.runtime.tree.ErrorNode;
import org.antlr.v4.runtime.tree.ParseTreeWalker;

import t3.utils.mongodb.javascript.parser.ECMAScriptBaseListener;
import t3.utils.mongodb.javascript.parser.ECMAScriptParser.AssignmentExpressionContext;
import t3.utils.mongodb.javascript.parser.ECMAScriptParser.AssignmentOperatorExpressionContext;
import t3.utils.mongodb.javascript.parser.ECMAScriptParser.IdentifierExpressionContext;
import t3.utils.mongodb.javascript.parser.ECMAScriptParser.MemberDotExpressionContext;
import t3.utils.mongodb.javascript.parser.ECMAScriptParser.SingleExpressionContext;
import t3.utils.mongodb.javascript.parser.ECMAScriptParser.VariableDeclarationContext;

/**
 * Tells whether shell code may change the shell's database, connection or authentication, after
 * which the driver's connection no longer matches the shell: use, assigning db, connect(...),
 * new Mongo(...), auth(...) and logout().
 */
public class ConnectionPotentialInvalidationDetector {

    /**
     * Compared with the whole token text, so names like "user" or "connection" do not match.
     */
    private static final Set<String> INVALIDATING_IDENTIFIERS = ImmutableSet.of("use", "connect", "Mongo");
    /**
     * Only the name after the dot is checked, so x.auth(...) on any object counts.
     */
    private static final Set<String> INVALIDATING_MEMBERS = ImmutableSet.of("auth", "logout");
    private static final String DB = "db";

    public boolean isConnectionPotentiallyInvalid(ParserRuleContext context) {
        // A one-element array lets the anonymous listener write the result, since it can only
        // capture effectively final locals.
        final boolean[] invalid = {false};

        ParseTreeWalker.DEFAULT.walk(new ECMAScriptBaseListener() {
            @Override
            public void enterIdentifierExpression(IdentifierExpressionContext ctx) {
                invalid[0] |= INVALIDATING_IDENTIFIERS.contains(ctx.getText());
            }

            @Override
            public void enterMemberDotExpression(MemberDotExpressionContext ctx) {
                invalid[0] |= ctx.identifierName() != null && INVALIDATING_MEMBERS.contains(ctx.identifierName().getText());
            }

            @Override
            public void enterAssignmentExpression(AssignmentExpressionContext ctx) {
                // For example, "db = db.getSiblingDB('x')" is flagged, but "db.x = 1" is not,
                // because its left side is a member expression.
                invalid[0] |= isDb(ctx.singleExpression());
            }

            @Override
            public void enterAssignmentOperatorExpression(AssignmentOperatorExpressionContext ctx) {
                // Compound assignments such as "db += x" count as well.
                invalid[0] |= isDb(ctx.singleExpression());
            }

            @Override
            public void enterVariableDeclaration(VariableDeclarationContext ctx) {
                // For example, "var db = ..." is flagged because it shadows the shell's db.
                invalid[0] |= ctx.Identifier() != null && DB.equals(ctx.Identifier().getText());
            }

            @Override
            public void visitErrorNode(ErrorNode node) {
                // Code the parser could not read, e.g. the word use of "use foo"
                invalid[0] |= INVALIDATING_IDENTIFIERS.contains(node.getText());
            }
        }, context);

        return invalid[0];
    }

    /**
     * Only a bare identifier matches; x.db is a member expression, a different context type.
     */
    private static boolean isDb(SingleExpressionContext ctx) {
        return ctx instanceof IdentifierExpressionContext && DB.equals(ctx.getText());
    }
}
