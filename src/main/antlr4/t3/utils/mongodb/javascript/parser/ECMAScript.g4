/*
 * ECMAScript 5 grammar for the shell-code parser (t3.utils.mongodb.javascript.parser).
 *
 * Rule nesting matters: callers compare tree depths (program > sourceElements > sourceElement >
 * statement > variableStatement / expressionStatement > expressionSequence > singleExpression), so
 * no rule may be inserted between these.
 */
grammar ECMAScript;

@parser::members {
    /** True when a line break (or a comment holding one) separates the current token from the previous one. */
    private boolean lineTerminatorAhead() {
        for (int i = getCurrentToken().getTokenIndex() - 1; i >= 0; i--) {
            Token token = _input.get(i);
            if (token.getChannel() == Token.DEFAULT_CHANNEL) {
                return false;
            }
            if (token.getType() == LineTerminator
                    || token.getType() == MultiLineComment && token.getText().matches("(?s).*[\r\n\u2028\u2029].*")) {
                return true;
            }
        }
        return false;
    }

    private boolean nextIs(int type) {
        return _input.LA(1) == type;
    }

    private boolean nextTextIs(String text) {
        return text.equals(_input.LT(1).getText());
    }
}

@lexer::members {
    /** The last token on the default channel, to tell a regular expression from a division. */
    private Token lastToken = null;

    @Override
    public Token nextToken() {
        Token next = super.nextToken();
        if (next.getChannel() == Token.DEFAULT_CHANNEL) {
            lastToken = next;
        }
        return next;
    }

    private boolean regexPossible() {
        if (lastToken == null) {
            return true;
        }
        switch (lastToken.getType()) {
            case Identifier: case NullLiteral: case BooleanLiteral: case This:
            case CloseBracket: case CloseParen: case DecimalLiteral: case HexIntegerLiteral:
            case OctalIntegerLiteral: case StringLiteral: case PlusPlus: case MinusMinus:
                return false;
            default:
                return true;
        }
    }
}

// ---------------------------------------------------------------- program

program
    : sourceElements? EOF
    ;

sourceElements
    : sourceElement+
    ;

sourceElement
    : statement
    | functionDeclaration
    ;

// ---------------------------------------------------------------- statements

statement
    : block
    | variableStatement
    | emptyStatement
    | expressionStatement
    | ifStatement
    | iterationStatement
    | continueStatement
    | breakStatement
    | returnStatement
    | withStatement
    | labelledStatement
    | switchStatement
    | throwStatement
    | tryStatement
    | debuggerStatement
    ;

block
    : '{' statementList? '}'
    ;

statementList
    : statement+
    ;

variableStatement
    : Var variableDeclarationList eos
    ;

variableDeclarationList
    : variableDeclaration (',' variableDeclaration)*
    ;

variableDeclaration
    : Identifier initialiser?
    ;

initialiser
    : '=' singleExpression
    ;

emptyStatement
    : SemiColon
    ;

// A statement starting with '{' is a block and one starting with 'function' a declaration.
expressionStatement
    : {!nextIs(OpenBrace) && !nextIs(Function)}? expressionSequence eos
    ;

ifStatement
    : If '(' expressionSequence ')' statement (Else statement)?
    ;

iterationStatement
    : Do statement While '(' expressionSequence ')' eos                                                     # DoStatement
    | While '(' expressionSequence ')' statement                                                            # WhileStatement
    | For '(' expressionSequence? ';' expressionSequence? ';' expressionSequence? ')' statement             # ForStatement
    | For '(' Var variableDeclarationList ';' expressionSequence? ';' expressionSequence? ')' statement     # ForVarStatement
    | For '(' singleExpression In expressionSequence ')' statement                                          # ForInStatement
    | For '(' Var variableDeclaration In expressionSequence ')' statement                                   # ForVarInStatement
    ;

continueStatement
    : Continue ({!lineTerminatorAhead()}? Identifier)? eos
    ;

breakStatement
    : Break ({!lineTerminatorAhead()}? Identifier)? eos
    ;

returnStatement
    : Return ({!lineTerminatorAhead()}? expressionSequence)? eos
    ;

withStatement
    : With '(' expressionSequence ')' statement
    ;

switchStatement
    : Switch '(' expressionSequence ')' caseBlock
    ;

caseBlock
    : '{' caseClauses? (defaultClause caseClauses?)? '}'
    ;

caseClauses
    : caseClause+
    ;

caseClause
    : Case expressionSequence ':' statementList?
    ;

defaultClause
    : Default ':' statementList?
    ;

labelledStatement
    : Identifier ':' statement
    ;

throwStatement
    : Throw {!lineTerminatorAhead()}? expressionSequence eos
    ;

tryStatement
    : Try block (catchProduction finallyProduction? | finallyProduction)
    ;

catchProduction
    : Catch '(' Identifier ')' block
    ;

finallyProduction
    : Finally block
    ;

debuggerStatement
    : Debugger eos
    ;

// ---------------------------------------------------------------- functions

functionDeclaration
    : Function Identifier '(' formalParameterList? ')' '{' functionBody '}'
    ;

formalParameterList
    : Identifier (',' Identifier)*
    ;

functionBody
    : sourceElements?
    ;

// ---------------------------------------------------------------- literals

arrayLiteral
    : '[' elementList? ','? elision? ']'
    ;

elementList
    : elision? singleExpression (',' elision? singleExpression)*
    ;

elision
    : ','+
    ;

objectLiteral
    : '{' propertyNameAndValueList? ','? '}'
    ;

propertyNameAndValueList
    : propertyAssignment (',' propertyAssignment)*
    ;

propertyAssignment
    : propertyName ':' singleExpression                                # PropertyExpressionAssignment
    | getter '(' ')' '{' functionBody '}'                              # PropertyGetter
    | setter '(' propertySetParameterList ')' '{' functionBody '}'     # PropertySetter
    ;

propertyName
    : identifierName
    | StringLiteral
    | numericLiteral
    ;

propertySetParameterList
    : Identifier
    ;

getter
    : {nextTextIs("get")}? Identifier propertyName
    ;

setter
    : {nextTextIs("set")}? Identifier propertyName
    ;

arguments
    : '(' argumentList? ')'
    ;

argumentList
    : singleExpression (',' singleExpression)*
    ;

// ---------------------------------------------------------------- expressions

expressionSequence
    : singleExpression (',' singleExpression)*
    ;

// Alternatives are listed from the tightest binding to the loosest.
singleExpression
    : Function Identifier? '(' formalParameterList? ')' '{' functionBody '}'          # FunctionExpression
    | singleExpression '[' expressionSequence ']'                                     # MemberIndexExpression
    | singleExpression '.' identifierName                                             # MemberDotExpression
    | New singleExpression arguments?                                                 # NewExpression
    | singleExpression arguments                                                      # ArgumentsExpression
    | singleExpression {!lineTerminatorAhead()}? '++'                                 # PostIncrementExpression
    | singleExpression {!lineTerminatorAhead()}? '--'                                 # PostDecreaseExpression
    | Delete singleExpression                                                         # DeleteExpression
    | Void singleExpression                                                           # VoidExpression
    | Typeof singleExpression                                                         # TypeofExpression
    | '++' singleExpression                                                           # PreIncrementExpression
    | '--' singleExpression                                                           # PreDecreaseExpression
    | '+' singleExpression                                                            # UnaryPlusExpression
    | '-' singleExpression                                                            # UnaryMinusExpression
    | '~' singleExpression                                                            # BitNotExpression
    | '!' singleExpression                                                            # NotExpression
    | singleExpression ('*' | '/' | '%') singleExpression                             # MultiplicativeExpression
    | singleExpression ('+' | '-') singleExpression                                   # AdditiveExpression
    | singleExpression ('<<' | '>>' | '>>>') singleExpression                         # BitShiftExpression
    | singleExpression ('<' | '>' | '<=' | '>=') singleExpression                     # RelationalExpression
    | singleExpression Instanceof singleExpression                                    # InstanceofExpression
    | singleExpression In singleExpression                                            # InExpression
    | singleExpression ('==' | '!=' | '===' | '!==') singleExpression                 # EqualityExpression
    | singleExpression '&' singleExpression                                           # BitAndExpression
    | singleExpression '^' singleExpression                                           # BitXOrExpression
    | singleExpression '|' singleExpression                                           # BitOrExpression
    | singleExpression '&&' singleExpression                                          # LogicalAndExpression
    | singleExpression '||' singleExpression                                          # LogicalOrExpression
    | <assoc=right> singleExpression '?' singleExpression ':' singleExpression         # TernaryExpression
    | <assoc=right> singleExpression '=' expressionSequence                            # AssignmentExpression
    | <assoc=right> singleExpression assignmentOperator expressionSequence             # AssignmentOperatorExpression
    | This                                                                            # ThisExpression
    | Identifier                                                                      # IdentifierExpression
    | literal                                                                         # LiteralExpression
    | arrayLiteral                                                                    # ArrayLiteralExpression
    | objectLiteral                                                                   # ObjectLiteralExpression
    | '(' expressionSequence ')'                                                      # ParenthesizedExpression
    ;

assignmentOperator
    : '*=' | '/=' | '%=' | '+=' | '-=' | '<<=' | '>>=' | '>>>=' | '&=' | '^=' | '|='
    ;

literal
    : NullLiteral
    | BooleanLiteral
    | StringLiteral
    | RegularExpressionLiteral
    | numericLiteral
    ;

numericLiteral
    : DecimalLiteral
    | HexIntegerLiteral
    | OctalIntegerLiteral
    ;

identifierName
    : Identifier
    | reservedWord
    ;

reservedWord
    : keyword
    | futureReservedWord
    | NullLiteral
    | BooleanLiteral
    ;

keyword
    : Break | Do | Instanceof | Typeof | Case | Else | New | Var | Catch | Finally | Return | Void
    | Continue | For | Switch | While | Debugger | Function | This | With | Default | If | Throw
    | Delete | In | Try
    ;

futureReservedWord
    : Class | Enum | Extends | Super | Const | Export | Import
    ;

// End of statement: an explicit ';', the end of input, a line break or a following '}'.
eos
    : SemiColon
    | EOF
    | {lineTerminatorAhead()}?
    | {nextIs(CloseBrace)}?
    ;

eof
    : EOF
    ;

// ================================================================ lexer

RegularExpressionLiteral
    : {regexPossible()}? '/' RegexFirstChar RegexChar* '/' IdentifierPart*
    ;

LineTerminator
    : [\r\n\u2028\u2029] -> channel(HIDDEN)
    ;

OpenBracket         : '[';
CloseBracket        : ']';
OpenParen           : '(';
CloseParen          : ')';
OpenBrace           : '{';
CloseBrace          : '}';
SemiColon           : ';';
Comma               : ',';
Assign              : '=';
QuestionMark        : '?';
Colon               : ':';
Dot                 : '.';
PlusPlus            : '++';
MinusMinus          : '--';
Plus                : '+';
Minus               : '-';
BitNot              : '~';
Not                 : '!';
Multiply            : '*';
Divide              : '/';
Modulus             : '%';
RightShiftArithmetic : '>>';
LeftShiftArithmetic : '<<';
RightShiftLogical   : '>>>';
LessThan            : '<';
MoreThan            : '>';
LessThanEquals      : '<=';
GreaterThanEquals   : '>=';
Equals_             : '==';
NotEquals           : '!=';
IdentityEquals      : '===';
IdentityNotEquals   : '!==';
BitAnd              : '&';
BitXOr              : '^';
BitOr               : '|';
And                 : '&&';
Or                  : '||';
MultiplyAssign      : '*=';
DivideAssign        : '/=';
ModulusAssign       : '%=';
PlusAssign          : '+=';
MinusAssign         : '-=';
LeftShiftArithmeticAssign  : '<<=';
RightShiftArithmeticAssign : '>>=';
RightShiftLogicalAssign    : '>>>=';
BitAndAssign        : '&=';
BitXorAssign        : '^=';
BitOrAssign         : '|=';

NullLiteral         : 'null';
BooleanLiteral      : 'true' | 'false';

DecimalLiteral
    : DecimalIntegerLiteral '.' [0-9]* ExponentPart?
    | '.' [0-9]+ ExponentPart?
    | DecimalIntegerLiteral ExponentPart?
    ;

HexIntegerLiteral   : '0' [xX] HexDigit+;
OctalIntegerLiteral : '0' [0-7]+;

Break       : 'break';
Do          : 'do';
Instanceof  : 'instanceof';
Typeof      : 'typeof';
Case        : 'case';
Else        : 'else';
New         : 'new';
Var         : 'var';
Catch       : 'catch';
Finally     : 'finally';
Return      : 'return';
Void        : 'void';
Continue    : 'continue';
For         : 'for';
Switch      : 'switch';
While       : 'while';
Debugger    : 'debugger';
Function    : 'function';
This        : 'this';
With        : 'with';
Default     : 'default';
If          : 'if';
Throw       : 'throw';
Delete      : 'delete';
In          : 'in';
Try         : 'try';

Class       : 'class';
Enum        : 'enum';
Extends     : 'extends';
Super       : 'super';
Const       : 'const';
Export      : 'export';
Import      : 'import';

Identifier
    : IdentifierStart IdentifierPart*
    ;

StringLiteral
    : '"' DoubleStringCharacter* '"'
    | '\'' SingleStringCharacter* '\''
    ;

WhiteSpaces
    : [\t\u000B\u000C\p{Zs}\uFEFF]+ -> channel(HIDDEN)
    ;

MultiLineComment
    : '/*' .*? '*/' -> channel(HIDDEN)
    ;

SingleLineComment
    : '//' ~[\r\n\u2028\u2029]* -> channel(HIDDEN)
    ;

// Any other character reaches the parser, which reports it as a syntax error.
UnexpectedCharacter
    : .
    ;

fragment DoubleStringCharacter
    : ~["\\\r\n\u2028\u2029]
    | '\\' EscapedCharacter
    ;

fragment SingleStringCharacter
    : ~['\\\r\n\u2028\u2029]
    | '\\' EscapedCharacter
    ;

// Any escaped character, a line continuation included.
fragment EscapedCharacter
    : '\r\n'
    | .
    ;

fragment DecimalIntegerLiteral
    : '0'
    | [1-9] [0-9]*
    ;

fragment ExponentPart
    : [eE] [+-]? [0-9]+
    ;

fragment HexDigit
    : [0-9a-fA-F]
    ;

fragment IdentifierStart
    : [\p{L}\p{Nl}$_]
    | '\\' 'u' HexDigit HexDigit HexDigit HexDigit
    ;

fragment IdentifierPart
    : IdentifierStart
    | [\p{Mn}\p{Mc}\p{Nd}\p{Pc}\u200C\u200D]
    ;

fragment RegexFirstChar
    : ~[*\r\n\u2028\u2029\\/[]
    | RegexBackslashSequence
    | '[' RegexClassChar* ']'
    ;

fragment RegexChar
    : ~[\r\n\u2028\u2029\\/[]
    | RegexBackslashSequence
    | '[' RegexClassChar* ']'
    ;

fragment RegexClassChar
    : ~[\r\n\u2028\u2029\]\\]
    | RegexBackslashSequence
    ;

fragment RegexBackslashSequence
    : '\\' ~[\r\n\u2028\u2029]
    ;
