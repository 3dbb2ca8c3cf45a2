/*
 * Reformats ECMAScript source, parsed with the project's ANTLR grammar, into text with two-space
 * indentation and braces opened on the statement's own line. The string entry point parses and
 * rejects code with syntax errors, then hands the tree to the tree entry point, which runs a fresh
 * visitor and returns its buffer. Each visit method appends text to one shared StringBuilder and
 * moves a shared depth counter through openBlock and closeBlock. Line breaks come after statements
 * via addNewLineAndIndent, and trailing whitespace is trimmed before closers. Rules with no
 * override fall back to the base visitor, which visits their children in order.
 */
package t3.utils.mongodb.javascript.formatter;

import com.google.common.base.Joiner;

import java.util.List;

import org.antlr.v4.runtime.ParserRuleContext;
import org.antlr.v4.runtime.Token;
import org.antlr.v4.runtime.tree.ErrorNode;
import org.antlr.v4.runtime.tree.ParseTree;
import org.antlr.v4.runtime.tree.TerminalNode;

import t3.utils.mongodb.javascript.parser.Builder;
import t3.utils.mongodb.javascript.parser.ECMAScriptBaseVisitor;
import t3.utils.mongodb.javascript.parser.ECMAScriptParser;

/*
 *   <p>
 *      This visitor-based formatter generates reformatted code using a two-space indentation and
 *      the opening brace immediately following the statement rule context.
 *   </p>
 *
 *   <p>
 *      The visitor matches on rules and terminal nodes within the ECMAScript grammar
 *      and appends a formatted String representation into a mutable buffer, which is built sequentially.
 *   </p>
 */
public class MongoShellExecutionFormatter extends ECMAScriptBaseVisitor<Void> {

    /**
     * Used both as the spaces written per depth level and as the most spaces deIndent removes, so
     * one closing brace moves back exactly one level.
     */
    private static final int INDENT_SIZE = 2;

    /**
     * Parsing the whole program rule must come first, because the parser's syntax error count is
     * only filled in while program() runs.
     */
    public static String format(String commands) {
        ECMAScriptParser parser = new Builder.Parser(commands).build();
        ECMAScriptParser.ProgramContext program = parser.program();
        // Any reported error aborts formatting here, so a partly recovered tree never reaches the
        // visitor.
        if (parser.getNumberOfSyntaxErrors() > 0)
            throw new RuntimeException("Formatting should only be performed on syntactically valid code.");

        return format(program);
    }

    /**
     * Any subtree can be passed, but it gets no syntax check beyond visitErrorNode throwing. Each
     * call builds its own instance, so depth and buffer never carry over between calls. Example:
     * the program "var a=1" yields "var a = 1;\n".
     */
    public static String format(ParseTree commands) {
        MongoShellExecutionFormatter formatter = new MongoShellExecutionFormatter();
        formatter.visit(commands);
        return formatter.sb.toString();
    }

    /**
     * Output buffer. It is only appended to or trimmed at its end, never edited in the middle.
     */
    private final StringBuilder sb;

    /**
     * Current nesting level, starting at 0. It goes up only in openBlock and down only in
     * closeBlock, so every open must be paired with a close.
     */
    private int depth;

    private MongoShellExecutionFormatter() {
        sb = new StringBuilder();
    }

    /**
     * The depth must already hold the level of the line that follows. Example: at depth 3 this
     * writes a newline and 6 spaces.
     */
    private void addNewLineAndIndent() {
        sb.append('\n');
        int spaces = INDENT_SIZE * depth;
        for (int i = 0; i < spaces; i++)
            sb.append(' ');
    }

    /**
     * Removes at most INDENT_SIZE trailing spaces, stopping at a non-space or an empty buffer.
     * After closeBlock lowers depth, this turns a line indented for the inner level into one at
     * the parent level.
     */
    private void deIndent() {
        int maxSpaces = INDENT_SIZE;
        for (int i = 0; sb.length() > 0 && i < maxSpaces && sb.charAt(sb.length() - 1) == ' '; i++)
            sb.deleteCharAt(sb.length() - 1);
    }

    /**
     * Strips spaces and newlines alike. Callers then add back exactly one line break at the
     * current depth, so the whitespace left by the last eos or nested close does not stack up.
     */
    private void removeTrailingWhitespace() {
        while (sb.length() > 0 && Character.isWhitespace(sb.charAt(sb.length() - 1)))
            sb.deleteCharAt(sb.length() - 1);
    }

    /**
     * Depth is raised before the newline is written, so the first inner line is already indented
     * one level deeper.
     */
    private void openBlock() {
        depth++;

        sb.append('{');
        addNewLineAndIndent();
    }

    /**
     * Relies on the buffer ending in the newline and inner indentation that the last inner element
     * wrote. Example at depth 0: "{\n  x;\n  " becomes "{\n  x;\n}". No newline follows the brace;
     * the caller decides what comes next.
     */
    private void closeBlock() {
        depth--;

        deIndent();
        sb.append('}');
    }

    /**
     * Always ends with a line break at the current depth.
     */
    private Void addStatement(ECMAScriptParser.StatementContext statement) {
        return addStatement(statement, true);
    }

    /**
     * Wraps a bare statement in braces, so "if (a) b;" becomes "if (a) {\n  b;\n}\n". A block
     * statement already brings its own braces through visitBlock. Pass false when text must follow
     * the closing brace on the same line.
     */
    private Void addStatement(ECMAScriptParser.StatementContext statement, boolean includeTrailingWhiteSpace) {

        // A non-null block() means this statement is the block alternative.
        boolean statementIsBlock = statement.block() != null;
        if (!statementIsBlock)
            openBlock();
        visitStatement(statement);
        if (!statementIsBlock)
            closeBlock();

        // Written after the close, so the line break is at the outer depth.
        if (includeTrailingWhiteSpace)
            addNewLineAndIndent();

        return null;
    }

    /**
     * Writes every child in order with one space between each, including operator tokens. Example:
     * "a&&b" has children a, &&, b and becomes "a && b".
     */
    private Void addContextSeparatedBySingleSpaces(ParserRuleContext ctx){
        visit(ctx.getChild(0));
        for (int i = 1; i < ctx.getChildCount(); i++) {
            sb.append(' ');
            visit(ctx.getChild(i));
        }
        return null;
    }

    // block
    @Override
    public Void visitBlock(ECMAScriptParser.BlockContext ctx) {
        // An empty block "{}" at depth d becomes "{", a newline, 2*d spaces, then "}", because
        // closeBlock trims the 2*(d+1) spaces that openBlock wrote.
        openBlock();

        ECMAScriptParser.StatementListContext statementList = ctx.statementList();
        // statementList is null for an empty block, and then nothing is written between the
        // braces.
        if (statementList != null)
            visitStatementList(statementList);

        closeBlock();

        return null;
    }

    // variableStatement
    @Override
    public Void visitVariableStatement(ECMAScriptParser.VariableStatementContext ctx) {
        // Only the keyword, one space and the declarations are written. The statement end comes
        // from visitEos.
        visitTerminal(ctx.Var());
        sb.append(' ');
        visitVariableDeclarationList(ctx.variableDeclarationList());
        // Always ends in ";" and a line break, whether or not the source had a semicolon.
        visitEos(ctx.eos());

        return null;
    }

    // variableDeclarationList
    @Override
    public Void visitVariableDeclarationList(ECMAScriptParser.VariableDeclarationListContext ctx) {
        // Declarations are joined by ", ", so "var a=1,b" becomes "var a = 1, b;". Each
        // declaration is written by the default child visit.
        List<ECMAScriptParser.VariableDeclarationContext> variableDeclarations = ctx.variableDeclaration();

        visitVariableDeclaration(variableDeclarations.get(0));
        for (int i = 1; i < variableDeclarations.size(); i++) {
            sb.append(", ");
            visitVariableDeclaration(variableDeclarations.get(i));
        }

        return null;
    }

    // initialiser
    @Override
    public Void visitInitialiser(ECMAScriptParser.InitialiserContext ctx) {
        // Writes " = " itself, and only the expression child is visited, so the source's own
        // assign token is never copied.
        sb.append(" = ");
        visit(ctx.singleExpression());

        return null;
    }

    // emptyStatement
    @Override
    public Void visitEmptyStatement(ECMAScriptParser.EmptyStatementContext ctx) {
        // A lone semicolon gets its own line at the current depth.
        visitTerminal(ctx.SemiColon());
        addNewLineAndIndent();

        return null;
    }

    // ifStatement
    @Override
    public Void visitIfStatement(ECMAScriptParser.IfStatementContext ctx) {
        visitTerminal(ctx.If());
        sb.append(" (");
        visitExpressionSequence(ctx.expressionSequence());
        sb.append(") ");

        ECMAScriptParser.StatementContext ifStatement = ctx.statement(0);
        // The then-branch ends at its closing brace with no line break, so an else can follow on
        // the same line as "} else".
        addStatement(ifStatement, false);

        ECMAScriptParser.StatementContext elseStatement = ctx.statement(1);
        // Without an else, the line break left out above is added here.
        if (elseStatement == null)
            addNewLineAndIndent();
        else {
            sb.append(' ');
            visitTerminal(ctx.Else());
            sb.append(' ');
            // An "else if" is not a block, so addStatement wraps it too. "if (a) x; else if (b)
            // y;" becomes "} else {", then a nested, indented "if (b) {...}".
            addStatement(elseStatement);
        }

        return null;
    }

    // doStatement
    @Override
    public Void visitDoStatement(ECMAScriptParser.DoStatementContext ctx) {
        visitTerminal(ctx.Do());
        sb.append(' ');
        // The body ends at its closing brace, so the while clause can follow on the same line.
        addStatement(ctx.statement(), false);
        removeTrailingWhitespace();
        // Produces "do {\n  x;\n} while (c);" followed by a line break from visitEos.
        sb.append(' ');
        visitTerminal(ctx.While());
        sb.append(" (");
        visitExpressionSequence(ctx.expressionSequence());
        sb.append(')');
        visitEos(ctx.eos());

        return null;
    }

    // whileStatement
    @Override
    public Void visitWhileStatement(ECMAScriptParser.WhileStatementContext ctx) {
        visitTerminal(ctx.While());
        sb.append(" (");
        visitExpressionSequence(ctx.expressionSequence());
        sb.append(") ");
        // The braced body ends with a line break at the loop's depth.
        addStatement(ctx.statement());

        return null;
    }

    // forStatement
    @Override
    public Void visitForStatement(ECMAScriptParser.ForStatementContext ctx) {
        visitTerminal(ctx.For());
        sb.append(" (");

        // Only children at positions 2 to 6 are considered, and Math.min keeps the bound within
        // the child count when parts of the header are absent. Expression sequences are written.
        // Terminals of type SemiColon are written with a trailing space. Every other child is
        // skipped.
        for (int i = 2; i < Math.min(7, ctx.getChildCount()); i++) {
            // Example: "for(i=0;i<n;i++)" has children For, '(', three expressions split by two
            // semicolons, ')' and the statement, and becomes "for (i = 0; i < n; i++) ". For
            // "for(;;)" the bound is 6, so the loop sees ';', ';', ')' and the statement, and
            // writes "for (; ; ) ".
            ParseTree child = ctx.getChild(i);
            if (child instanceof ECMAScriptParser.ExpressionSequenceContext)
                visitExpressionSequence((ECMAScriptParser.ExpressionSequenceContext) child);
            else if (child instanceof TerminalNode && ((TerminalNode) child).getSymbol().getType() == ECMAScriptParser.SemiColon) {
                visitTerminal((TerminalNode) child);
                sb.append(' ');
            }
        }

        sb.append(") ");
        addStatement(ctx.statement());

        return null;
    }

    // forVarStatement
    @Override
    public Void visitForVarStatement(ECMAScriptParser.ForVarStatementContext ctx) {
        visitTerminal(ctx.For());
        sb.append(" (");

        visitTerminal(ctx.Var());
        sb.append(' ');
        visitVariableDeclarationList(ctx.variableDeclarationList());

        // Positions 0 to 3 (For, '(', Var, declaration list) are written above, so the scan starts
        // at 4. It uses the same rules as visitForStatement: expression sequences are written,
        // semicolons get a trailing space, and the rest is skipped. Example: "for(var
        // i=0;i<n;i++)" becomes "for (var i = 0; i < n; i++) ".
        for (int i = 4; i < Math.min(8, ctx.getChildCount()); i++) {
            ParseTree child = ctx.getChild(i);
            if (child instanceof ECMAScriptParser.ExpressionSequenceContext)
                visitExpressionSequence((ECMAScriptParser.ExpressionSequenceContext) child);
            else if (child instanceof TerminalNode && ((TerminalNode) child).getSymbol().getType() == ECMAScriptParser.SemiColon) {
                visitTerminal((TerminalNode) child);
                sb.append(' ');
            }
        }

        sb.append(") ");
        addStatement(ctx.statement());

        return null;
    }

    // forInStatement
    @Override
    public Void visitForInStatement(ECMAScriptParser.ForInStatementContext ctx) {
        visitTerminal(ctx.For());
        sb.append(" (");
        // The left side is any single expression, written through the normal dispatch.
        visit(ctx.singleExpression());
        sb.append(' ');
        visitTerminal(ctx.In());
        sb.append(' ');
        visitExpressionSequence(ctx.expressionSequence());
        sb.append(") ");
        addStatement(ctx.statement());

        return null;
    }

    // forVarInStatement
    @Override
    public Void visitForVarInStatement(ECMAScriptParser.ForVarInStatementContext ctx) {
        visitTerminal(ctx.For());
        sb.append(" (");
        visitTerminal(ctx.Var());
        sb.append(' ');
        // Unlike the plain var statement, this form takes exactly one declaration.
        visitVariableDeclaration(ctx.variableDeclaration());
        sb.append(' ');
        visitTerminal(ctx.In());
        sb.append(' ');
        visitExpressionSequence(ctx.expressionSequence());
        sb.append(") ");
        addStatement(ctx.statement());

        return null;
    }

    // continueStatement
    @Override
    public Void visitContinueStatement(ECMAScriptParser.ContinueStatementContext ctx) {
        visitTerminal(ctx.Continue());
        TerminalNode identifier = ctx.Identifier();
        // The label is optional, and the space before it is written only when it is present.
        if (identifier != null) {
            sb.append(' ');
            visitTerminal(identifier);
        }
        visitEos(ctx.eos());

        return null;
    }

    // breakStatement
    @Override
    public Void visitBreakStatement(ECMAScriptParser.BreakStatementContext ctx) {
        visitTerminal(ctx.Break());
        TerminalNode identifier = ctx.Identifier();
        // Same rule as continue: the space and label appear only when a label is present.
        if (identifier != null) {
            sb.append(' ');
            visitTerminal(identifier);
        }
        visitEos(ctx.eos());

        return null;
    }

    // returnStatement
    @Override
    public Void visitReturnStatement(ECMAScriptParser.ReturnStatementContext ctx) {
        visitTerminal(ctx.Return());
        ECMAScriptParser.ExpressionSequenceContext expressionSequence = ctx.expressionSequence();
        // A bare "return" gets no trailing space before the semicolon.
        if (expressionSequence != null) {
            sb.append(' ');
            visitExpressionSequence(expressionSequence);
        }
        visitEos(ctx.eos());

        return null;
    }

    // withStatement
    @Override
    public Void visitWithStatement(ECMAScriptParser.WithStatementContext ctx) {
        visitTerminal(ctx.With());
        sb.append(" (");
        visitExpressionSequence(ctx.expressionSequence());
        sb.append(") ");
        // The body is wrapped in braces like a loop body.
        addStatement(ctx.statement());

        return null;
    }

    // switchStatement
    @Override
    public Void visitSwitchStatement(ECMAScriptParser.SwitchStatementContext ctx) {
        visitTerminal(ctx.Switch());
        sb.append(" (");
        visitExpressionSequence(ctx.expressionSequence());
        sb.append(") ");
        // The case block opens on the same line as the switch header.
        visitCaseBlock(ctx.caseBlock());

        return null;
    }

    // caseBlock
    @Override
    public Void visitCaseBlock(ECMAScriptParser.CaseBlockContext ctx) {
        // Case clauses are not indented past the switch's own opening level beyond this single
        // openBlock, so "case" lines sit one level inside the switch.
        openBlock();

        // Positions 0 and last are the source braces, which openBlock and closeBlock replace.
        for (int i = 1; i < ctx.getChildCount() - 1; i++)
            visit(ctx.getChild(i));

        closeBlock();
        removeTrailingWhitespace();
        // The case block ends the switch statement, so the statement's line break is written here.
        addNewLineAndIndent();

        return null;
    }

    // caseClause
    @Override
    public Void visitCaseClause(ECMAScriptParser.CaseClauseContext ctx) {
        // The first statement follows the label on the same line, and later ones stay at the
        // label's depth. "case 1: a; b;" gives "case 1: a;", then "b;" on the next line with the
        // same indentation.
        visitTerminal(ctx.Case());
        sb.append(' ');
        visitExpressionSequence(ctx.expressionSequence());
        sb.append(": ");

        ECMAScriptParser.StatementListContext statementList = ctx.statementList();
        if (statementList != null)
            visitStatementList(statementList);
        // Drops the line break from the last statement's eos, or the space after ": " for an empty
        // clause. Then one line break follows at the clause depth.
        removeTrailingWhitespace();
        addNewLineAndIndent();

        return null;
    }

    // defaultClause
    @Override
    public Void visitDefaultClause(ECMAScriptParser.DefaultClauseContext ctx) {
        // The layout matches visitCaseClause but has no expression.
        visitTerminal(ctx.Default());
        sb.append(": ");

        ECMAScriptParser.StatementListContext statementList = ctx.statementList();
        if (statementList != null)
            visitStatementList(statementList);
        removeTrailingWhitespace();
        addNewLineAndIndent();

        return null;
    }

    // labelledStatement
    @Override
    public Void visitLabelledStatement(ECMAScriptParser.LabelledStatementContext ctx) {
        // The labelled statement starts on the label's line, with no wrapping braces.
        visitTerminal(ctx.Identifier());
        sb.append(": ");
        visitStatement(ctx.statement());

        return null;
    }

    // throwStatement
    @Override
    public Void visitThrowStatement(ECMAScriptParser.ThrowStatementContext ctx) {
        visitTerminal(ctx.Throw());
        sb.append(' ');
        visitExpressionSequence(ctx.expressionSequence());
        // As with the other statements, visitEos adds the ";" and the line break.
        visitEos(ctx.eos());

        return null;
    }

    // tryStatement
    @Override
    public Void visitTryStatement(ECMAScriptParser.TryStatementContext ctx) {
        visitTerminal(ctx.Try());
        sb.append(' ');
        // visitBlock writes no line break after "}", so catch and finally can follow on the same
        // line.
        visitBlock(ctx.block());

        // Keeps catch and finally on the line of the closing brace, as "} else" is: the shell runs
        // "try {...}" alone as soon as its brackets balance.
        ECMAScriptParser.CatchProductionContext catchProduction = ctx.catchProduction();
        if (catchProduction != null) {
            sb.append(' ');
            visitCatchProduction(catchProduction);
        }

        ECMAScriptParser.FinallyProductionContext finallyProduction = ctx.finallyProduction();
        if (finallyProduction != null) {
            sb.append(' ');
            visitFinallyProduction(finallyProduction);
        }
        // A single line break closes the whole try statement once all its parts are written.
        addNewLineAndIndent();

        return null;
    }

    // catchProduction
    @Override
    public Void visitCatchProduction(ECMAScriptParser.CatchProductionContext ctx) {
        visitTerminal(ctx.Catch());
        sb.append(" (");
        // Only a single identifier is written between the parentheses.
        visitTerminal(ctx.Identifier());
        sb.append(") ");
        visitBlock(ctx.block());

        return null;
    }

    // finallyProduction
    @Override
    public Void visitFinallyProduction(ECMAScriptParser.FinallyProductionContext ctx) {
        visitTerminal(ctx.Finally());
        sb.append(' ');
        visitBlock(ctx.block());

        return null;
    }

    // functionDeclaration
    @Override
    public Void visitFunctionDeclaration(ECMAScriptParser.FunctionDeclarationContext ctx) {
        // The body is not a block rule, so the braces come from openBlock and closeBlock around
        // visitFunctionBody, which uses the default child visit.
        visitTerminal(ctx.Function());
        sb.append(' ');
        visitTerminal(ctx.Identifier());
        sb.append('(');

        ECMAScriptParser.FormalParameterListContext formalParameterList = ctx.formalParameterList();
        // A function with no parameters gets "()" with nothing inside.
        if (formalParameterList != null)
            visitFormalParameterList(formalParameterList);

        sb.append(") ");
        openBlock();
        visitFunctionBody(ctx.functionBody());
        closeBlock();

        removeTrailingWhitespace();
        addNewLineAndIndent();

        return null;
    }

    // formalParameterList
    @Override
    public Void visitFormalParameterList(ECMAScriptParser.FormalParameterListContext ctx) {
        // Relies on each identifier node's toString giving its text, so "(a,b)" becomes "a, b".
        Joiner.on(", ").appendTo(sb, ctx.Identifier());

        return null;
    }

    // arrayLiteral
    @Override
    public Void visitArrayLiteral(ECMAScriptParser.ArrayLiteralContext ctx) {
        sb.append('[');
        // The first and last children are skipped because the brackets are written here. Terminals
        // of type Comma get a trailing space, and all other children are visited.
        for (int i = 1; i < ctx.getChildCount() - 1; i++) {
            ParseTree child = ctx.getChild(i);
            if (child instanceof TerminalNode && ((TerminalNode) child).getSymbol().getType() == ECMAScriptParser.Comma) {
                visitTerminal((TerminalNode) child);
                sb.append(' ');
            } else {
                // Non-comma children, such as an element list or elision, go through normal
                // dispatch.
                visit(child);
            }
        }
        sb.append(']');

        return null;
    }

    // elementList
    @Override
    public Void visitElementList(ECMAScriptParser.ElementListContext ctx) {
        // Example: the element list inside "[1,2]" becomes "1, 2", so the literal prints as "[1,
        // 2]".
        for (int i = 0; i < ctx.getChildCount(); i++) {
            ParseTree child = ctx.getChild(i);
            // Terminals of type Comma are followed by a space; all other children are visited
            // normally.
            if (child instanceof TerminalNode && ((TerminalNode) child).getSymbol().getType() == ECMAScriptParser.Comma) {
                visitTerminal((TerminalNode) child);
                sb.append(' ');
            } else {
                visit(child);
            }
        }

        return null;
    }

    // elision
    @Override
    public Void visitElision(ECMAScriptParser.ElisionContext ctx) {
        // Every elision comma is followed by one space, so two consecutive holes give ", , ".
        for (int i = 0; i < ctx.getChildCount(); i++) {
            visit(ctx.getChild(i));
            sb.append(' ');
        }

        return null;
    }

    // objectLiteral
    @Override
    public Void visitObjectLiteral(ECMAScriptParser.ObjectLiteralContext ctx) {
        // Example at depth 0: "{a:1,b:2}" becomes "{\n  a: 1,\n  b: 2\n}", and "{}" becomes
        // "{\n}". The brace is not followed by a line break, so an enclosing statement's ";" lands
        // right after it.
        openBlock();
        for (int i = 1; i < ctx.getChildCount() - 1; i++) {
            ParseTree child = ctx.getChild(i);
            // A comma here is one the property list did not consume. Its trailing space is removed
            // again by the trim below when it is last.
            if (child instanceof TerminalNode && ((TerminalNode) child).getSymbol().getType() == ECMAScriptParser.Comma) {
                visitTerminal((TerminalNode) child);
                sb.append(' ');
            } else {
                visit(child);
            }
        }
        removeTrailingWhitespace();
        // The line break is written at the inner depth, and closeBlock then removes one level of
        // spaces so "}" sits at the outer depth.
        addNewLineAndIndent();
        closeBlock();

        return null;
    }

    // propertyNameAndValueList
    @Override
    public Void visitPropertyNameAndValueList(ECMAScriptParser.PropertyNameAndValueListContext ctx) {
        for (int i = 0; i < ctx.getChildCount(); i++) {
            ParseTree child = ctx.getChild(i);
            // Here terminals of type Comma end the line, so each property after one starts on
            // its own indented line.
            if (child instanceof TerminalNode && ((TerminalNode) child).getSymbol().getType() == ECMAScriptParser.Comma) {
                visitTerminal((TerminalNode) child);
                addNewLineAndIndent();
            } else {
                visit(child);
            }
        }
        return null;
    }

    // propertyExpressionAssignment
    @Override
    public Void visitPropertyExpressionAssignment(ECMAScriptParser.PropertyExpressionAssignmentContext ctx) {
        // The ": " is written here, so "a:1" and "a : 1" both become "a: 1".
        visitPropertyName(ctx.propertyName());
        sb.append(": ");
        visit(ctx.singleExpression());

        return null;
    }

    // PropertyGetter
    @Override
    public Void visitPropertyGetter(ECMAScriptParser.PropertyGetterContext ctx) {
        // The getter rule is written with spaces between its children, as "get x", followed by "()
        // " and the braced body.
        visitGetter(ctx.getter());
        sb.append("() ");
        openBlock();
        visitFunctionBody(ctx.functionBody());
        closeBlock();

        return null;
    }

    // PropertySetter
    @Override
    public Void visitPropertySetter(ECMAScriptParser.PropertySetterContext ctx) {
        visitSetter(ctx.setter());
        sb.append('(');
        // The setter's parameter list is written by the default child visit inside the
        // parentheses.
        visitPropertySetParameterList(ctx.propertySetParameterList());
        sb.append(") ");
        openBlock();
        visitFunctionBody(ctx.functionBody());
        closeBlock();

        return null;
    }

    // argumentList
    @Override
    public Void visitArgumentList(ECMAScriptParser.ArgumentListContext ctx) {
        // Arguments are joined by ", ", so a call "f(a,b)" has its list written as "a, b".
        List<ECMAScriptParser.SingleExpressionContext> singleExpressions = ctx.singleExpression();

        visit(singleExpressions.get(0));
        for (int i = 1; i < singleExpressions.size(); i++) {
            sb.append(", ");
            visit(singleExpressions.get(i));
        }

        return null;
    }

    // expressionSequence
    @Override
    public Void visitExpressionSequence(ECMAScriptParser.ExpressionSequenceContext ctx) {
        // Used by every statement header above. "a,b" becomes "a, b".
        List<ECMAScriptParser.SingleExpressionContext> singleExpressions = ctx.singleExpression();

        visit(singleExpressions.get(0));
        for (int i = 1; i < singleExpressions.size(); i++) {
            sb.append(", ");
            visit(singleExpressions.get(i));
        }

        return null;
    }

    // ternaryExpression
    @Override
    public Void visitTernaryExpression(ECMAScriptParser.TernaryExpressionContext ctx) {
        // The "?" and ":" are written here with spaces, whatever spacing the source had.
        List<ECMAScriptParser.SingleExpressionContext> singleExpressions = ctx.singleExpression();

        visit(singleExpressions.get(0));
        sb.append(" ? ");
        visit(singleExpressions.get(1));
        sb.append(" : ");
        visit(singleExpressions.get(2));

        return null;
    }

    // logicalAndExpression
    @Override
    public Void visitLogicalAndExpression(ECMAScriptParser.LogicalAndExpressionContext ctx) {
        return addContextSeparatedBySingleSpaces(ctx);
    }

    // inExpression
    @Override
    public Void visitInExpression(ECMAScriptParser.InExpressionContext ctx) {
        return addContextSeparatedBySingleSpaces(ctx);
    }

    // logicalOrExpression
    @Override
    public Void visitLogicalOrExpression(ECMAScriptParser.LogicalOrExpressionContext ctx) {
        return addContextSeparatedBySingleSpaces(ctx);
    }

    // functionExpression
    @Override
    public Void visitFunctionExpression(ECMAScriptParser.FunctionExpressionContext ctx) {
        visitTerminal(ctx.Function());

        TerminalNode identifier = ctx.Identifier();
        if (identifier != null) {
            sb.append(' ');
            visitTerminal(ctx.Identifier());
        }

        sb.append('(');

        ECMAScriptParser.FormalParameterListContext formalParameterList = ctx.formalParameterList();
        if (formalParameterList != null)
            visitFormalParameterList(formalParameterList);

        sb.append(") ");
        openBlock();
        visitFunctionBody(ctx.functionBody());
        closeBlock();
        removeTrailingWhitespace();

        return null;
    }

    // assignmentExpression
    @Override
    public Void visitAssignmentExpression(ECMAScriptParser.AssignmentExpressionContext ctx) {
        return addContextSeparatedBySingleSpaces(ctx);
    }

    // typeofExpression
    @Override
    public Void visitTypeofExpression(ECMAScriptParser.TypeofExpressionContext ctx) {
        // A keyword operator gets a space before its operand, as in "typeof x".
        return addContextSeparatedBySingleSpaces(ctx);
    }

    // instanceofExpression
    @Override
    public Void visitInstanceofExpression(ECMAScriptParser.InstanceofExpressionContext ctx) {
        return addContextSeparatedBySingleSpaces(ctx);
    }

    // deleteExpression
    @Override
    public Void visitDeleteExpression(ECMAScriptParser.DeleteExpressionContext ctx) {
        return addContextSeparatedBySingleSpaces(ctx);
    }

    // equalityExpression
    @Override
    public Void visitEqualityExpression(ECMAScriptParser.EqualityExpressionContext ctx) {
        return addContextSeparatedBySingleSpaces(ctx);
    }

    // bitXOrExpression
    @Override
    public Void visitBitXOrExpression(ECMAScriptParser.BitXOrExpressionContext ctx) {
        return addContextSeparatedBySingleSpaces(ctx);
    }

    // multiplicativeExpression
    @Override
    public Void visitMultiplicativeExpression(ECMAScriptParser.MultiplicativeExpressionContext ctx) {
        return addContextSeparatedBySingleSpaces(ctx);
    }

    // bitShiftExpression
    @Override
    public Void visitBitShiftExpression(ECMAScriptParser.BitShiftExpressionContext ctx) {
        return addContextSeparatedBySingleSpaces(ctx);
    }

    // additiveExpression
    @Override
    public Void visitAdditiveExpression(ECMAScriptParser.AdditiveExpressionContext ctx) {
        return addContextSeparatedBySingleSpaces(ctx);
    }

    // relationalExpression
    @Override
    public Void visitRelationalExpression(ECMAScriptParser.RelationalExpressionContext ctx) {
        return addContextSeparatedBySingleSpaces(ctx);
    }

    // newExpression
    @Override
    public Void visitNewExpression(ECMAScriptParser.NewExpressionContext ctx) {
        // "new" and each following child are separated by single spaces.
        return addContextSeparatedBySingleSpaces(ctx);
    }

    // bitAndExpression
    @Override
    public Void visitBitAndExpression(ECMAScriptParser.BitAndExpressionContext ctx) {
        return addContextSeparatedBySingleSpaces(ctx);
    }

    // bitOrExpression
    @Override
    public Void visitBitOrExpression(ECMAScriptParser.BitOrExpressionContext ctx) {
        return addContextSeparatedBySingleSpaces(ctx);
    }


    // assignmentOperatorExpression
    @Override
    public Void visitAssignmentOperatorExpression(ECMAScriptParser.AssignmentOperatorExpressionContext ctx) {
        // A compound assignment such as "a+=1" becomes "a += 1".
        return addContextSeparatedBySingleSpaces(ctx);
    }

    // voidExpression
    @Override
    public Void visitVoidExpression(ECMAScriptParser.VoidExpressionContext ctx) {
        return addContextSeparatedBySingleSpaces(ctx);
    }

    // getter
    @Override
    public Void visitGetter(ECMAScriptParser.GetterContext ctx) {
        // The keyword and property name are separated by one space.
        return addContextSeparatedBySingleSpaces(ctx);
    }

    // setter
    @Override
    public Void visitSetter(ECMAScriptParser.SetterContext ctx) {
        return addContextSeparatedBySingleSpaces(ctx);
    }

    @Override
    public Void visitEos(ECMAScriptParser.EosContext ctx) {
        // A semicolon is written whatever the eos rule matched, so omitted semicolons are added
        // back.
        sb.append(';');
        addNewLineAndIndent();

        return null;
    }

    @Override
    public Void visitEof(ECMAScriptParser.EofContext ctx) {
        // The end of file writes nothing, so the output ends with the last statement's line break.
        return null;
    }

    @Override
    public Void visitTerminal(TerminalNode node) {
        // A null node, from an absent optional token, writes nothing. The end-of-file token is
        // skipped so its text never reaches the output.
        if (node != null && node.getSymbol().getType() != Token.EOF)
            sb.append(node.getText());

        return null;
    }

    @Override
    public Void visitErrorNode(ErrorNode node) {
        // This is the only syntax guard when a tree is passed straight to format(ParseTree).
        throw new RuntimeException("Formatting should only be performed on syntactically valid code.");
    }
}
