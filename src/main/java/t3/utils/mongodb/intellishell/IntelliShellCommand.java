/*
 * Represents one command from a batch submitted through an IntelliShellExecuteCommand, keeping its
 * raw source, a copy made safe for execution, its number within the batch and the batch size. The
 * safe copy is computed once in the constructor: the shell execution formatter is tried first, and
 * if it throws, JavaScript.makeCommandsSafeForExecution is used instead. The total count starts
 * unknown and must be set afterwards through setTotalNumberOfCommands before isLastCommand can
 * report true for a real command.
 */
package t3.utils.mongodb.intellishell;

import t3.utils.JavaScript;
import t3.utils.mongodb.javascript.formatter.MongoShellExecutionFormatter;

public class IntelliShellCommand {

    //region Vars
    private final String rawSource;
    private final String safeSource;
    private final IntelliShellExecuteCommand originatingExecuteCommand;
    private final int commandNumber;

    /**
     * Builds a placeholder whose source is the text "<null>", numbered 1 with a total of 1, so
     * isLastCommand returns true for it.
     */
    public static IntelliShellCommand createNullCommand(IntelliShellExecuteCommand originatingExecuteCommand) {
        IntelliShellCommand result = new IntelliShellCommand("<null>", originatingExecuteCommand, 1, /* isConnectionPotentiallyInvalid: */ false);
        result.setTotalNumberOfCommands(1);
        return result;
    }

    /**
     * While this stays -1, isLastCommand returns false for every command number except -1.
     */
    private int totalNumberOfCommands = -1; // If -1, then unknown
    private final boolean isConnectionPotentiallyInvalid; // If true, then one of the preceding commands in this batch may have invalidated the connection
    //endregion

    //region Construction
    public IntelliShellCommand(String rawSource, IntelliShellExecuteCommand originatingExecuteCommand, int commandNumber,
                               boolean isConnectionPotentiallyInvalid) {
        this.rawSource = rawSource;
        this.originatingExecuteCommand = originatingExecuteCommand;
        this.commandNumber = commandNumber;
        this.isConnectionPotentiallyInvalid = isConnectionPotentiallyInvalid;

        String safeForExecution;
        try {
            safeForExecution = MongoShellExecutionFormatter.format(rawSource);
        } catch (Exception ignored) {
            safeForExecution = JavaScript.makeCommandsSafeForExecution(rawSource);
        }
        this.safeSource = safeForExecution;
    }
    //endregion

    //region Getter/setter
    public String getRawSource() {
        return rawSource;
    }

    public String getSafeSource() {
        return safeSource;
    }

    public IntelliShellExecuteCommand getOriginatingExecuteCommand() {
        return originatingExecuteCommand;
    }

    public int getCommandNumber() {
        return commandNumber;
    }

    public int getTotalNumberOfCommands() {
        return totalNumberOfCommands;
    }

    public void setTotalNumberOfCommands(int totalNumberOfCommands) {
        this.totalNumberOfCommands = totalNumberOfCommands;
    }

    public boolean isLastCommand() {
        return commandNumber == totalNumberOfCommands;
    }

    public boolean isConnectionPotentiallyInvalid() {
        return isConnectionPotentiallyInvalid;
    }
    //endregion

    //region Overrides
    @Override
    public String toString() {
        return "IntelliShellCommand{" +
               "rawSource='" + rawSource + '\'' +
               ", safeSource='" + safeSource + '\'' +
               ", originatingExecuteCommand=" + originatingExecuteCommand +
               ", commandNumber=" + commandNumber +
               ", totalNumberOfCommands=" + totalNumberOfCommands +
               ", isConnectionPotentiallyInvalid=" + isConnectionPotentiallyInvalid +
               '}';
    }
    //endregion
}
