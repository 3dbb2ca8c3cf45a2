package t3.utils.mongodb.intellishell;

import com.google.common.base.Strings;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.mongodb.BasicDBObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.stream.Collectors;

import org.antlr.v4.runtime.Token;
import org.antlr.v4.runtime.tree.ParseTreeWalker;
import org.antlr.v4.runtime.tree.TerminalNode;
import org.bson.BasicBSONObject;
import org.pmw.tinylog.Logger;

import t3.dataman.gui.megashell.MegaShell;
import t3.utils.JavaScript;
import t3.utils.StringHelpers;
import t3.utils.json.JsonParseException;
import t3.utils.mongodb.javascript.parser.Builder;
import t3.utils.mongodb.javascript.parser.ECMAScriptBaseListener;
import t3.utils.mongodb.javascript.parser.ECMAScriptParser;
import t3.utils.mongodb.javascript.parser.ECMAScriptParser.AdditiveExpressionContext;
import t3.utils.mongodb.javascript.parser.ECMAScriptParser.ArgumentListContext;
import t3.utils.mongodb.javascript.parser.ECMAScriptParser.ArgumentsContext;
import t3.utils.mongodb.javascript.parser.ECMAScriptParser.ArgumentsExpressionContext;
import t3.utils.mongodb.javascript.parser.ECMAScriptParser.ExpressionSequenceContext;
import t3.utils.mongodb.javascript.parser.ECMAScriptParser.ExpressionStatementContext;
import t3.utils.mongodb.javascript.parser.ECMAScriptParser.IdentifierExpressionContext;
import t3.utils.mongodb.javascript.parser.ECMAScriptParser.IdentifierNameContext;
import t3.utils.mongodb.javascript.parser.ECMAScriptParser.LiteralExpressionContext;
import t3.utils.mongodb.javascript.parser.ECMAScriptParser.MemberDotExpressionContext;
import t3.utils.mongodb.javascript.parser.ECMAScriptParser.MemberIndexExpressionContext;
import t3.utils.mongodb.javascript.parser.ECMAScriptParser.SingleExpressionContext;
import t3.utils.mongodb.javascript.parser.ECMAScriptParser.SourceElementContext;
import t3.utils.mongodb.javascript.parser.ECMAScriptParser.StatementContext;
import t3.utils.mongodb.json.parser.JsonParserMongoDB;
import t3.utils.workbench.shellobjects.CollectionMethodCall;
import t3.utils.workbench.shellobjects.ShellMethodCall;

/**
 * Responsible for breaking commands down if necessary.
 */
public class IntelliShellCommandSplitter {

  /**
   * A top-level element whose whole text is exactly one of these words is a special command.
   */
  private static final Set<String> SPECIAL_SHELL_METHODS = ImmutableSet.of("help", "show", "use");
  /**
   * These methods may follow find() in a chain, and the call still counts as a find command.
   */
  private static final Set<String> CURSOR_RESULT_METHODS = ImmutableSet.of(
      "_addSpecial",
      "addOption",
      "batchSize",
      "hint",
      "limit",
      "max",
      "maxTimeMS",
      "min",
      "pretty",
      "readPref",
      "showDiskLoc",
      "skip",
      "snapshot",
      "sort"
  );
  /**
   * Only pretty() may follow aggregate() for the call to count as an aggregate command.
   */
  private static final Set<String> BASIC_CURSOR_RESULT_METHODS = ImmutableSet.of("pretty");

  private final JsonParserMongoDB jsonParser = new JsonParserMongoDB();

  private final ConnectionPotentialInvalidationDetector connectionPotentialInvalidationDetector;
  private final MegaShell megaShell;

  public IntelliShellCommandSplitter(MegaShell megaShell, ConnectionPotentialInvalidationDetector connectionPotentialInvalidationDetector) {
    this.megaShell = megaShell;
    this.connectionPotentialInvalidationDetector = connectionPotentialInvalidationDetector;
  }

  /**
   * Splits the commands text into a list of contexts (ANTLR structures) corresponding to each command.
   *
   * @param commandsText the commandsText to split
   * @return a list of {@link SourceElementContext}. Will not be {@code null}, but may be empty.
   */
  public static List<SourceElementContext> splitCommandsText(String commandsText) {
    // Only top-level source elements are commands. Elements nested inside function bodies also
    // reach the listener, and the depth counter keeps them out of the list. Empty text gives an
    // empty list.
    final List<SourceElementContext> sourceElementContexts = new ArrayList<>();

    // Parse the JavaScript.
    Builder.Parser parser = new Builder.Parser(commandsText);
    ECMAScriptParser ecmaScriptParser = parser.build();
    ParseTreeWalker parseTreeWalker = ParseTreeWalker.DEFAULT;
    parseTreeWalker.walk(new ECMAScriptBaseListener() {
      private int sourceElementDepth = 0;

      @Override
      public void enterSourceElement(SourceElementContext sourceElementContext) {
        ++sourceElementDepth;
        if (sourceElementDepth == 1) {
          // The source element is a command at the highest level.
          sourceElementContexts.add(sourceElementContext);
        }
      }

      @Override
      public void exitSourceElement(SourceElementContext ctx) {
        // This must mirror the increment so the depth returns to zero after each top-level
        // element.
        --sourceElementDepth;
      }
    }, ecmaScriptParser.program());

    return sourceElementContexts;
  }

  /**
   * Returns a list of command spans for the specified commands text. Returns a list of {@link CommandSpan}
   * instances that describe where each command is in the source commands text.
   *
   * @param commandsText the source commands text
   * @return a list of commands
   */
  public static List<CommandSpan> getCommandSpans(String commandsText) {
    // Special commands take the rest of their line into their span. Other commands take any lone
    // semicolons that directly follow them.
    List<CommandSpan> result = new ArrayList<>();
    List<SourceElementContext> sourceElementContexts = splitCommandsText(commandsText);

    for (int i = 0, n = sourceElementContexts.size(); i < n; i++) {
      SourceElementContext sourceElementContext = sourceElementContexts.get(i);

      if (!isSpecialShellCommand(sourceElementContext)) {
        int numAdditionalSourceElementsConsumed = 0;
        // Only consecutive empty statements are absorbed, e.g. db.a.find();; gives one span
        // covering both elements.
        for (int nextIdx = i + 1; nextIdx < n; nextIdx++) {
          final SourceElementContext nextSourceElementContext = sourceElementContexts.get(nextIdx);
          if (isEmptyStatement(nextSourceElementContext)) {
            ++numAdditionalSourceElementsConsumed;
          } else {
            break;
          }
        }

        List<SourceElementContext> ses = new ArrayList<>();
        int endSeIdx = i + numAdditionalSourceElementsConsumed;
        for (int seIdx = i; seIdx <= endSeIdx; seIdx++) {
          ses.add(sourceElementContexts.get(seIdx));
        }

        if (!ses.isEmpty()) {
          result.add(new CommandSpan(ses, commandsText));
        }
        // Skip the absorbed elements so they do not start spans of their own.
        i += numAdditionalSourceElementsConsumed;
      } else {
        // This uses the same same-line rule as createSpecialCommand.
        int numAdditionalSourceElementsConsumed = getNumAdditionalSourceElementsConsumed(i, sourceElementContext, sourceElementContexts, commandsText);

        List<SourceElementContext> ses = new ArrayList<>();
        int endSeIdx = i + numAdditionalSourceElementsConsumed;
        for (int seIdx = i; seIdx <= endSeIdx; seIdx++) {
          ses.add(sourceElementContexts.get(seIdx));
        }

        if (!ses.isEmpty()) {
          result.add(new CommandSpan(ses, commandsText));
        }
        i += numAdditionalSourceElementsConsumed;
      }
    }

    return result;
  }

  /**
   * Counts the elements after currIdx that share a line with the special command, stopping at the
   * first gap that contains a newline. For example, two following elements separated from it only
   * by spaces, then a newline, give 2.
   */
  public static int getNumAdditionalSourceElementsConsumed(int currIdx, SourceElementContext currSourceElementContext, List<SourceElementContext> sourceElementContexts,
                                                           String commandsText) {
    int numAdditionalSourceElementsConsumed = 0;
    // If a special command is followed by one or more commands on the same line, move those commands into the
    // special command.
    SourceElementContext prevSourceElementContext = currSourceElementContext;
    for (int k = currIdx + 1; k < sourceElementContexts.size(); k++) {
      SourceElementContext nextSourceElementContext = sourceElementContexts.get(k);
      String textBetweenSourceElements = getSourceTextBetweenElements(prevSourceElementContext.stop, nextSourceElementContext.start, commandsText);
      if (textBetweenSourceElements.contains("\n")) {
        break;
      }
      ++numAdditionalSourceElementsConsumed;
      prevSourceElementContext = nextSourceElementContext;
    }
    return numAdditionalSourceElementsConsumed;
  }

  public List<IntelliShellCommand> split(IntelliShellExecuteCommand executeCommand) {
    return split(executeCommand, true);
  }

  /**
   * evaluateArguments only reaches aggregate commands. Find commands always evaluate their
   * arguments through the three-argument createCollectionMethodCall.
   */
  public List<IntelliShellCommand> split(IntelliShellExecuteCommand executeCommand, boolean evaluateArguments) {
    final List<IntelliShellCommand> result = new ArrayList<>();

    final List<SourceElementContext> sourceElementContexts = splitCommandsText(executeCommand.getRawCommandsText());
    // This starts at the element count and drops one for each empty statement and each element
    // absorbed into a special command, so it ends equal to result.size().
    int totalNumberOfCommands = sourceElementContexts.size();
    int commandNumber = 0; // the command number in operation string rather than index of command in list
    for (int i = 0, n = sourceElementContexts.size(); i < n; i++) {
      SourceElementContext sourceElementContext = sourceElementContexts.get(i);

      // Special commands are tested before the collection-call checks and before the
      // empty-statement check.
      if (isSpecialShellCommand(sourceElementContext)) {
        commandNumber++;
        // This one-element array is an out parameter, and createSpecialCommand increments it once
        // per absorbed element.
        int[] numAdditionalSourceElementsConsumed = {0};
        IntelliShellCommand specialCommand = createSpecialCommand(sourceElementContext, i, sourceElementContexts, numAdditionalSourceElementsConsumed, executeCommand,
            commandNumber);
        result.add(specialCommand);
        totalNumberOfCommands -= numAdditionalSourceElementsConsumed[0];
        // Skip the absorbed elements; the loop's own increment then moves past the last one.
        i += numAdditionalSourceElementsConsumed[0];
      } else if (isFindCommand(sourceElementContext)) {
        commandNumber++;
        IntelliShellFindCommand findCommand = createFindCommand(sourceElementContext, executeCommand, commandNumber);
        result.add(findCommand);
      } else if (isAggregateCommand(sourceElementContext)) {
        commandNumber++;
        IntelliShellAggregateCommand aggregateCommand = createAggregateCommand(sourceElementContext, executeCommand, commandNumber, evaluateArguments);
        result.add(aggregateCommand);
      } else if (isEmptyStatement(sourceElementContext)) {
        // A lone semicolon produces no command and takes no command number.
        totalNumberOfCommands--;
      } else {
        commandNumber++;
        IntelliShellCommand ordinaryCommand = createOrdinaryCommand(sourceElementContext, executeCommand, commandNumber);
        result.add(ordinaryCommand);
      }
    }

    // The total is set afterwards because it is only known once absorption and empty statements
    // have been counted.
    for (IntelliShellCommand cmd : result) {
      cmd.setTotalNumberOfCommands(totalNumberOfCommands);
    }

    return result;
  }

  /**
   * Returns {@code true} if the specified source element context represents a call to a method on a collection,
   * {@code false} otherwise.
   * <p>
   * For example, the commandText {@code db.test.find().sort({a:1})} represents a call to the {@code find} method using
   * the {@code test} collection name.
   * <p>
   * A collection method call must have the following properties:
   * <ul>
   * <li>The variable name is {@code db}</li>
   * <li>The collection is given as {@code db.<name>}, {@code db[<name>]} or {@code db.getCollection(<name>)}</li>
   * <li>Every method called after the collection method must be included in the specified result type methods list.
   * For example, the {@code find} method returns a cursor, so subsequent method calls must be in the cursor result
   * methods list for the collection method call to be valid.</li>
   * </ul>
   * <p>
   * See {@link #CURSOR_RESULT_METHODS} and {@link #BASIC_CURSOR_RESULT_METHODS} for sets of cursor method names that are
   * allowed in a collection method call.
   *
   * @param collectionMethodName     the name of the collection method to test for
   * @param resultTypeMethods        the set of method names to allow subsequently to be called
   * @param sourceElementContext     the source element
   * @return {@code true} if the specified source element context represents a call to a method on a collection,
   * {@code false} otherwise
   */
  public static boolean isCollectionMethodCall(String collectionMethodName, Set<String> resultTypeMethods,
                                               SourceElementContext sourceElementContext) {
    StatementContext statementContext = sourceElementContext.statement();
    if (statementContext != null) {
      ExpressionStatementContext expressionStatementContext = statementContext.expressionStatement();
      if (expressionStatementContext != null) {
        ExpressionSequenceContext expressionSequenceContext = expressionStatementContext.expressionSequence();
        if (expressionSequenceContext != null) {
          List<SingleExpressionContext> singleExpressionContexts = expressionSequenceContext.singleExpression();
          // A collection method call must be a single command, otherwise it is not a collection method call command the
          // workbench knows about.
          if (singleExpressionContexts.size() == 1 && singleExpressionContexts.get(0) instanceof ArgumentsExpressionContext) {
            ArgumentsExpressionContext argumentsExpressionContext = (ArgumentsExpressionContext) singleExpressionContexts.get(0);
            // Each method outside the collection method must be in resultTypeMethods. The first
            // name equal to collectionMethodName ends the check with a test of its receiver. The
            // collection name is tested first, so a name in both sets counts as the collection
            // method.
            while (argumentsExpressionContext.singleExpression() instanceof MemberDotExpressionContext) {
              MemberDotExpressionContext memberDotExpressionContext = (MemberDotExpressionContext) argumentsExpressionContext.singleExpression();
              Logger.debug("aec: " + argumentsExpressionContext.getText());
              Logger.debug("mde: " + memberDotExpressionContext.getText());
              IdentifierNameContext identifierNameContext = memberDotExpressionContext.identifierName();
              if (identifierNameContext != null) {
                TerminalNode identifier = identifierNameContext.Identifier();
                if (identifier != null) {
                  // Testing identifier text since we expect db.<collection name> or db.getCollection(<collection name>) if the working collection is being used (in addition to the collection method call).
                  if (collectionMethodName.equals(identifier.getText())) {
                    if (memberDotExpressionContext.singleExpression() instanceof MemberDotExpressionContext) {
                      // Look for database identifier.
                      MemberDotExpressionContext collectionMemberDotExpressionContext = (MemberDotExpressionContext) memberDotExpressionContext.singleExpression();
                      SingleExpressionContext dbSingleExpressionContext = collectionMemberDotExpressionContext.singleExpression();
                      if (dbSingleExpressionContext instanceof IdentifierExpressionContext) {
                        IdentifierExpressionContext dbIdentifierNameContext = (IdentifierExpressionContext) dbSingleExpressionContext;
                        TerminalNode dbIdentifier = dbIdentifierNameContext.Identifier();
                        // This accepts db.<name>.<method>(...).
                        return dbIdentifier != null && "db".equals(dbIdentifier.getText());
                      } else {
                        // Not in expected form.
                        return false;
                      }
                    } else if (memberDotExpressionContext.singleExpression() instanceof MemberIndexExpressionContext) {
                      // Look for database identifier in front of the index.
                      MemberIndexExpressionContext memberIndexExpressionContext = (MemberIndexExpressionContext) memberDotExpressionContext.singleExpression();
                      SingleExpressionContext dbSingleExpressionContext = memberIndexExpressionContext.singleExpression();
                      if (dbSingleExpressionContext instanceof IdentifierExpressionContext) {
                        IdentifierExpressionContext dbIdentifierNameContext = (IdentifierExpressionContext) dbSingleExpressionContext;
                        TerminalNode dbIdentifier = dbIdentifierNameContext.Identifier();
                        // This accepts db[<expr>].<method>(...); the index expression itself is
                        // not checked.
                        return dbIdentifier != null && "db".equals(dbIdentifier.getText());
                      } else {
                        // Not in expected form.
                        return false;
                      }
                    } else if (memberDotExpressionContext.singleExpression() instanceof ArgumentsExpressionContext) {
                      // Look for db.getCollection(...) call.
                      ArgumentsExpressionContext gcArgumentsExpressionContext = (ArgumentsExpressionContext) memberDotExpressionContext.singleExpression();
                      if (gcArgumentsExpressionContext.singleExpression() instanceof MemberDotExpressionContext) {
                        MemberDotExpressionContext gcMemberDotExpressionContext = (MemberDotExpressionContext) gcArgumentsExpressionContext.singleExpression();
                        // getText() joins tokens without whitespace, so db . getCollection also
                        // matches. The getCollection arguments are not checked here.
                        return "db.getCollection".equals(gcMemberDotExpressionContext.getText());
                      }
                      // Not in expected form.
                      return false;
                    } else {
                      // Not in expected form.
                      return false;
                    }
                  } else if (resultTypeMethods.contains(identifier.getText())) {
                    SingleExpressionContext singleExpressionContext = memberDotExpressionContext.singleExpression();
                    if (singleExpressionContext instanceof ArgumentsExpressionContext) {
                      // Next iteration should have collection method call in it.
                      argumentsExpressionContext = (ArgumentsExpressionContext) singleExpressionContext;
                    } else {
                      // Not in expected form.
                      return false;
                    }
                  } else {
                    // Not a cursor method call.
                    return false;
                  }
                }
              }
            }
          }
        }
      }
    }

    // This is reached for anything other than an expression statement of exactly one call, e.g. a
    // declaration, a bare identifier or a comma sequence.
    return false;
  }

  /**
   * Creates and returns a {@link CollectionMethodCall} instance representing the specified
   * {@code sourceElementContext} that is expected to be a call to the specified collection method.
   *
   * @param collectionMethodName    the collection method name
   * @param sourceElementContext    the source element context
   * @param script                  the full script that was parsed
   * @return the {@link CollectionMethodCall} instance
   */
  public CollectionMethodCall createCollectionMethodCall(String collectionMethodName, SourceElementContext sourceElementContext, String script) {
    return createCollectionMethodCall(collectionMethodName, sourceElementContext, script, true);
  }

  /**
   * Creates and returns a {@link CollectionMethodCall} instance representing the specified
   * {@code sourceElementContext} that is expected to be a call to the specified collection method.
   *
   * @param collectionMethodName    the collection method name
   * @param sourceElementContext    the source element context
   * @param script                  the full script that was parsed
   * @param evaluateArguments       whether to evaluate the arguments
   * @return the {@link CollectionMethodCall} instance
   */
  public CollectionMethodCall createCollectionMethodCall(String collectionMethodName, SourceElementContext sourceElementContext, String script, boolean evaluateArguments) {
    String collectionName = null;
    LinkedList<ShellMethodCall> methodCallChain = new LinkedList<>();
    MemberDotExpressionContext memberDotExpressionContext;
    // Precondition: isCollectionMethodCall must have returned true for the same method name and
    // element. The casts here and at the end of the loop rely on that shape and throw
    // ClassCastException otherwise.
    ArgumentsExpressionContext argumentsExpressionContext = (ArgumentsExpressionContext) sourceElementContext.statement().expressionStatement().expressionSequence()
      .singleExpression(0);
    // The chain is walked from the outermost call inwards, e.g. db.test.find().sort({a:1}) visits
    // sort, then find, and stops at find.
    while (argumentsExpressionContext.singleExpression() instanceof MemberDotExpressionContext) {
      memberDotExpressionContext = (MemberDotExpressionContext) argumentsExpressionContext.singleExpression();
      String methodName = memberDotExpressionContext.identifierName().getText();
      ArgumentsContext argumentsContext = argumentsExpressionContext.arguments();
      if (argumentsContext != null) {
        List<String> argumentTexts = new ArrayList<>();
        ArgumentListContext argumentListContext = argumentsContext.argumentList();
        if (argumentListContext != null) {
          argumentTexts.addAll(
              argumentListContext.singleExpression().stream()
                  .map(singleExpCtx -> getSourceText(singleExpCtx.start, singleExpCtx.stop, script))
                  .collect(Collectors.toList())
          );
        }
        Logger.debug("'" + methodName + "' method argument texts: '" + argumentTexts + "'");
        // Evaluate arguments if requested.
        Object[] argumentValues = evaluateArguments ? evaluateArguments(argumentTexts) : argumentTexts
            .stream()
            .map(this::parseJsonValue)
            .collect(Collectors.toList())
            .toArray();
        Logger.debug("'" + methodName + "' method argument values: '" + Arrays.toString(argumentValues) + "'");
        // Inserting at the front turns the outer-to-inner walk into call order, so the example
        // above yields [find, sort].
        methodCallChain.add(0, new ShellMethodCall(methodName, argumentValues));

        // If this isn't the last member dot expression context, we need to retrieve the next argumentsExpressionContext and continue.
        if (collectionMethodName.equals(methodName)) {
          if (memberDotExpressionContext.singleExpression() instanceof MemberDotExpressionContext) {
            MemberDotExpressionContext collectionMemberDotExpressionContext = (MemberDotExpressionContext) memberDotExpressionContext.singleExpression();
            IdentifierNameContext identifierNameContext = collectionMemberDotExpressionContext.identifierName();
            if (identifierNameContext != null) {
              TerminalNode identifier = identifierNameContext.Identifier();
              if (identifier != null) {
                // For db.<name> the identifier after db is the collection name.
                collectionName = identifierNameContext.Identifier().getText();
              }
            }
            break;
          } else if (memberDotExpressionContext.singleExpression() instanceof MemberIndexExpressionContext) {
            MemberIndexExpressionContext memberIndexExpressionContext = (MemberIndexExpressionContext) memberDotExpressionContext.singleExpression();
            ExpressionSequenceContext expressionSequenceContext = memberIndexExpressionContext.expressionSequence();
            // Only the first expression inside the brackets is used.
            if (expressionSequenceContext != null && !expressionSequenceContext.isEmpty()) {
              SingleExpressionContext singleExpressionContext = expressionSequenceContext.singleExpression(0);
              String argumentText = singleExpressionContext.getText();
              Logger.debug("index argument text: '" + argumentText + "', class: " + singleExpressionContext.getClass());
              if (singleExpressionContext instanceof LiteralExpressionContext) {
                // Remove quotes.
                collectionName = StringHelpers.removeQuotes(argumentText);
                Logger.debug("Literal expression, collection name: '" + collectionName + "'.");
              } else {
                boolean isAdditiveExpressionWithLiteralExpressionComponent = false;
                if (singleExpressionContext instanceof AdditiveExpressionContext) {
                  AdditiveExpressionContext additiveExpressionContext = (AdditiveExpressionContext) singleExpressionContext;
                  boolean containsLiteralExpression = additiveExpressionContext.singleExpression().stream()
                      .anyMatch(sec -> sec instanceof LiteralExpressionContext);
                  if (containsLiteralExpression) {
                    // If a string is present in the additive expression, wrap the expression in quotes to ensure that we get the resultant string out.
                    argumentText = "'" + argumentText.replace("'", "\\'") + "'";
                    isAdditiveExpressionWithLiteralExpressionComponent = true;
                    Logger.debug("Additive expression containing literal expression, argument text now: '" + argumentText + "'.");
                  }
                }
                // Other index expressions, such as a variable, go to the shell when evaluating and
                // are otherwise parsed as JSON.
                Object indexValue = evaluateArguments ? evaluateArgument(argumentText, isAdditiveExpressionWithLiteralExpressionComponent) : parseJsonValue(argumentText);
                Logger.debug("index value: " + indexValue);
                collectionName = StringHelpers.nullOrToString(indexValue);
              }
            }
            break;
          } else if (memberDotExpressionContext.singleExpression() instanceof ArgumentsExpressionContext) {
            ArgumentsExpressionContext gcArgumentsExpressionContext = (ArgumentsExpressionContext) memberDotExpressionContext.singleExpression();
            ArgumentsContext gcArgumentsContext = gcArgumentsExpressionContext.arguments();
            if (gcArgumentsContext != null) {
              ArgumentListContext gcArgumentListContext = gcArgumentsContext.argumentList();
              if (gcArgumentListContext != null) {
                // Only the first getCollection argument is used; with an empty argument list the
                // collection name stays null.
                SingleExpressionContext singleExpressionContext = gcArgumentListContext.singleExpression(0);
                String argumentText = singleExpressionContext.getText();
                Logger.debug("getCollection argument text: '" + argumentText + "', class: " + singleExpressionContext.getClass());
                if (singleExpressionContext instanceof LiteralExpressionContext) {
                  // Remove quotes.
                  collectionName = StringHelpers.removeQuotes(argumentText);
                  Logger.debug("Literal expression, collection name: '" + collectionName + "'.");
                } else {
                  boolean isAdditiveExpressionWithLiteralExpressionComponent = false;
                  if (singleExpressionContext instanceof AdditiveExpressionContext) {
                    AdditiveExpressionContext additiveExpressionContext = (AdditiveExpressionContext) singleExpressionContext;
                    boolean containsLiteralExpression = additiveExpressionContext.singleExpression().stream()
                        .anyMatch(sec -> sec instanceof LiteralExpressionContext);
                    if (containsLiteralExpression) {
                      // If a string is present in the additive expression, wrap the expression in quotes to ensure that we get the resultant string out.
                      argumentText = "'" + argumentText.replace("'", "\\'") + "'";
                      isAdditiveExpressionWithLiteralExpressionComponent = true;
                      Logger.debug("Additive expression containing literal expression, argument text now: '" + argumentText + "'.");
                    }
                  }
                  Object indexValue = evaluateArguments ? evaluateArgument(argumentText, isAdditiveExpressionWithLiteralExpressionComponent) : parseJsonValue(argumentText);
                  Logger.debug("index value: " + indexValue);
                  collectionName = StringHelpers.nullOrToString(indexValue);
                }
              }
            }
          }
          // This also ends the walk when the receiver has none of the three expected forms,
          // leaving the collection name null.
          break;
        }
      }
      // The walk is still inside the chain, so this method's receiver is the next call inwards,
      // e.g. find() for .sort.
      argumentsExpressionContext = (ArgumentsExpressionContext) memberDotExpressionContext.singleExpression();
    }

    return new CollectionMethodCall(collectionName, methodCallChain);
  }

  /**
   * Parses text as a single JSON value by making it a document field, e.g. "[1,2]" becomes
   * {result:[1,2]}. It returns null when parsing fails, which callers cannot tell apart from a
   * literal null.
   */
  public Object parseJsonValue(String text) {
    final String docText = "{result:" + text + "}";

    try {
      BasicDBObject doc = jsonParser.parse(docText);
      return doc.get("result");
    } catch (JsonParseException e) {
      Logger.debug(e, "Unable to parse '" + text + "'.");
    }

    return null;
  }

  /**
   * getText() drops whitespace and the match is exact, so a bare word such as show matches, while
   * an element with any further tokens does not.
   */
  public static boolean isSpecialShellCommand(SourceElementContext sourceElementContext) {
    return SPECIAL_SHELL_METHODS.contains(sourceElementContext.getText());
  }

  /**
   * Gathers the special command and every following element on the same line into one command. The
   * connection is flagged as potentially invalid if any of those elements is.
   * numAdditionalSourceElementsConsumed[0] is incremented once per absorbed element, and the
   * caller must skip that many.
   */
  public IntelliShellCommand createSpecialCommand(SourceElementContext currSourceElementContext, int currIdx, List<SourceElementContext> sourceElementContexts,
                                                  int[] numAdditionalSourceElementsConsumed, IntelliShellExecuteCommand originatingExecuteCommand, int commandNumber) {
    boolean isConnectionPotentiallyInvalid = connectionPotentialInvalidationDetector.isConnectionPotentiallyInvalid(currSourceElementContext);
    // If a special command is followed by one or more commands on the same line, move those commands into the
    // special command.
    SourceElementContext prevSourceElementContext = currSourceElementContext;
    // This is the same newline rule as getNumAdditionalSourceElementsConsumed, and the two must
    // stay in step.
    for (int i = currIdx + 1; i < sourceElementContexts.size(); i++) {
      SourceElementContext nextSourceElementContext = sourceElementContexts.get(i);
      String textBetweenSourceElements = getSourceTextBetweenElements(prevSourceElementContext.stop, nextSourceElementContext.start, originatingExecuteCommand.getRawCommandsText());
      if (textBetweenSourceElements.contains("\n")) {
        break;
      }
      ++numAdditionalSourceElementsConsumed[0];
      prevSourceElementContext = nextSourceElementContext;
      // The overall connection potential may already be set true if a command was already present in the command.
      if (!isConnectionPotentiallyInvalid && connectionPotentialInvalidationDetector.isConnectionPotentiallyInvalid(nextSourceElementContext)) {
        isConnectionPotentiallyInvalid = true;
      }
    }
    // The source runs from the special command to the last absorbed element, including the spaces
    // between them.
    String rawCommandSource = getSourceText(currSourceElementContext.start, prevSourceElementContext.stop, originatingExecuteCommand.getRawCommandsText());
    return new IntelliShellCommand(rawCommandSource, originatingExecuteCommand, commandNumber, isConnectionPotentiallyInvalid);
  }

  /**
   * Returns {@code true} if the specified source element context represents a find command, {@code false} otherwise.
   * <p>
   * A find command must perform a query and return results to the shell (therefore a cursor must be returned). So for
   * example, the command text {@code db.test.findOne()} does not represent a find command because a single document is
   * returned to the shell.
   *
   * @param sourceElementContext the source element to test
   * @return {@code true} if the specified source element context represents a find command, {@code false} otherwise
   */
  public static boolean isFindCommand(SourceElementContext sourceElementContext) {
    return isCollectionMethodCall("find", CURSOR_RESULT_METHODS, sourceElementContext);
  }

  /**
   * Creates and returns an {@link IntelliShellFindCommand} instance representing the specified
   * {@code sourceElementContext} that is expected to be a find command.
   * <p>
   * The {@link CollectionMethodCall} component of the find command is set to the equivalent returned by
   * {@link #createCollectionMethodCall(String, SourceElementContext, String)}.
   *
   * @param sourceElementContext       the source element context
   * @param originatingExecuteCommand  the originating execute command
   * @param commandNumber              the number of the command
   * @return the find command
   */
  public IntelliShellFindCommand createFindCommand(SourceElementContext sourceElementContext, IntelliShellExecuteCommand originatingExecuteCommand,
                                                   int commandNumber) {
    // Arguments are always evaluated in the shell here.
    CollectionMethodCall collectionMethodCall = createCollectionMethodCall("find", sourceElementContext, originatingExecuteCommand.getRawCommandsText());
    String rawCommandSource = getSourceText(sourceElementContext.start, sourceElementContext.stop, originatingExecuteCommand.getRawCommandsText());
    return new IntelliShellFindCommand(collectionMethodCall, rawCommandSource, originatingExecuteCommand, commandNumber);
  }

  /**
   * Returns {@code true} if the specified source element context represents an aggregate command, {@code false}
   * otherwise.
   *
   * @param sourceElementContext the source element context to test
   * @return {@code true} if the specified source element context represents an aggregate command, {@code false}
   * otherwise
   */
  public static boolean isAggregateCommand(SourceElementContext sourceElementContext) {
    return isCollectionMethodCall("aggregate", BASIC_CURSOR_RESULT_METHODS, sourceElementContext);
  }

  /**
   * Creates and returns an {@link IntelliShellAggregateCommand} instance representing the specified
   * {@code sourceElementContext} that is expected to be an aggregate command.
   *
   * @param sourceElementContext         the source element context
   * @param originatingExecuteCommand    the originating execute command
   * @param commandNumber                the number of the command
   * @param evaluateArguments            whether to evaluate arguments
   * @return the aggregate command
   */
  public IntelliShellAggregateCommand createAggregateCommand(SourceElementContext sourceElementContext,
                                                             IntelliShellExecuteCommand originatingExecuteCommand, int commandNumber, boolean evaluateArguments) {
    CollectionMethodCall collectionMethodCall = createCollectionMethodCall("aggregate", sourceElementContext, originatingExecuteCommand.getRawCommandsText(), evaluateArguments);
    String rawCommandSource = getSourceText(sourceElementContext.start, sourceElementContext.stop, originatingExecuteCommand.getRawCommandsText());
    return new IntelliShellAggregateCommand(collectionMethodCall, rawCommandSource, originatingExecuteCommand, commandNumber);
  }

  /**
   * This is true for a lone semicolon statement.
   */
  public static boolean isEmptyStatement(SourceElementContext sourceElementContext) {
    return sourceElementContext.statement() != null && sourceElementContext.statement().emptyStatement() != null;
  }

  public IntelliShellCommand createOrdinaryCommand(SourceElementContext sourceElementContext, IntelliShellExecuteCommand originatingExecuteCommand, int commandNumber) {
    String rawCommandSource = getSourceText(sourceElementContext.start, sourceElementContext.stop, originatingExecuteCommand.getRawCommandsText());
    final boolean isConnectionPotentiallyInvalid = connectionPotentialInvalidationDetector.isConnectionPotentiallyInvalid(sourceElementContext);
    return new IntelliShellCommand(rawCommandSource, originatingExecuteCommand, commandNumber, isConnectionPotentiallyInvalid);
  }

  /**
   * Token stop indexes are inclusive, so tokens covering 0..3 give substring(0, 4).
   */
  public static String getSourceText(Token start, Token stop, String sourceText) {
    return sourceText.substring(start.getStartIndex(), stop.getStopIndex() + 1);
  }

  /**
   * Pass the earlier element's stop token and the later element's
   * start token. The result is the text strictly between them, and empty when they touch; e.g.
   * stop index 3 and start index 5 give the single character at 4.
   */
  public static String getSourceTextBetweenElements(Token earlierStop, Token laterStart, String sourceText) {
    return sourceText.substring(earlierStop.getStopIndex() + 1, laterStart.getStartIndex());
  }

  /**
   * With returnText the raw shell output string is returned instead of a parsed value. The result
   * is null if evaluation gives no value.
   */
  public Object evaluateArgument(String argText, boolean returnText) {
    Object[] result = evaluateArguments(Lists.newArrayList(argText), returnText);
    if (result == null || result.length == 0) {
      return null;
    }
    return result[0];
  }

  public Object[] evaluateArguments(List<String> argumentTexts) {
    return evaluateArguments(argumentTexts, false);
  }

  /**
   * Evaluates each argument text by sending it to the shell and waiting for all replies. Each
   * result lands at the same index as its text, and an empty list gives an empty array without
   * waiting. Any shell error, or a blank reply outside text mode, makes the whole call throw and
   * list every error found. A reply that cannot be parsed as JSON is only logged, and its slot
   * stays null.
   */
  public Object[] evaluateArguments(List<String> argumentTexts, boolean returnText) {
    final Object[] argumentValues = new Object[argumentTexts.size()];
    final String[] errors = new String[argumentTexts.size()];
    final boolean[] errorOccurred = new boolean[]{false};
    // One count per argument, and each shell callback counts down exactly once whatever its
    // outcome, so await returns only after every reply has been handled. The countDown/await pair
    // also makes the callback writes to argumentValues, errors and errorOccurred visible to this
    // thread.
    final CountDownLatch latch = new CountDownLatch(argumentTexts.size());

    for (int i = 0; i < argumentValues.length; i++) {
      final int idx = i;
      final String evalCmd = JavaScript.createEvalCommand(argumentTexts.get(i));
      Logger.debug("arg text " + i + ": " + evalCmd);
      megaShell.execute(evalCmd, (output) -> {
        String argText = output.getText();
        Optional<String> errorOpt = checkForErrorInShell(argText);
        if (errorOpt.isPresent()) {
          errorOccurred[0] = true;
          errors[idx] = errorOpt.get();
        } else {
          if (returnText) {
            // In text mode the raw shell output is the value: CRLF becomes LF and the trailing
            // newline is cut, so "test\r\n" yields "test".
            argumentValues[idx] = StringHelpers.trimNewLineAtEnd(StringHelpers.convertAllCarridgeReturnLineFeedsToLineFeeds(argText));
            Logger.debug("Return text selected, arg value: " + argumentValues[idx]);
          } else if (Strings.nullToEmpty(argText).trim().isEmpty()) {
            errorOccurred[0] = true;
            errors[idx] = "Invalid argument '" + argumentTexts.get(idx) + "'.";
          } else {
            // The output is wrapped as a document field so scalars, arrays and documents all go
            // through the same parser, e.g. output 5 becomes {result:5}.
            final String argDocText = "{result:" + argText + "}";
            try {
              Logger.debug("Arg doc text: " + argDocText);
              BasicDBObject argDoc = jsonParser.parse(argDocText);
              // Need to convert BasicBSONObject to BasicDBObject.
              Object argValue = argDoc.get("result");
              // This is an exact class match, so only plain BasicBSONObject values are wrapped;
              // subclasses such as BasicDBObject pass through unchanged.
              if (argValue != null && BasicBSONObject.class.equals(argValue.getClass())) {
                argValue = new BasicDBObject((BasicBSONObject) argValue);
              }
              argumentValues[idx] = argValue;
              Logger.debug("Arg value: " + argValue + (argValue == null ? "" : " " + argValue.getClass()));
            } catch (JsonParseException e1) {
              Logger.debug(e1, "Unable to parse arg " + idx + " '" + argText + "'.");
            }
          }
        }
        // This must run on every path through the callback, including the parse failure above, or
        // latch.await() below would block forever.
        latch.countDown();
        return null;
      }, false);
    }

    try {
      // If interrupted, the error check and return below still run with whatever values and errors
      // were filled so far.
      latch.await();
    } catch (InterruptedException e) {
      Logger.debug(e, "Interrupted whilst waiting on arg evaluation to complete.");
    }

    if (errorOccurred[0]) {
      int numErrors = 0;
      StringBuilder sb = new StringBuilder();
      for (String error : errors) {
        if (error != null) {
          numErrors++;
          sb.append(error).append('\n');
        }
      }
      throw new RuntimeException("The following " + StringHelpers.pluralise("error", numErrors) + " occurred " +
        "while evaluating arguments:\n\n" + sb.toString().trim());
    }

    return argumentValues;
  }

  /**
   * Output counts as an error only when it contains "E QUERY", then "error" in any case after it,
   * then "@(shell)" after that. Each position is the first occurrence of that text. Null or any
   * other output gives empty.
   */
  private Optional<String> checkForErrorInShell(String argText) {
    if (argText != null) {
      int eQueryIdx = argText.indexOf("E QUERY");
      if (eQueryIdx >= 0) {
        int errorIdx = argText.toLowerCase().indexOf("error");
        if (errorIdx >= 0) {
          int atShellIdx = argText.indexOf("@(shell)");
          if (atShellIdx >= 0 && errorIdx > eQueryIdx && atShellIdx > errorIdx) {
            return Optional.of(argText);
          }
        }
      }
    }
    return Optional.empty();
  }

}
