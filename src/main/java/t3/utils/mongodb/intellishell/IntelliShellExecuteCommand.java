/*
 * Holds one batch of shell commands submitted for execution, identified by a random UUID created
 * for each instance. The text is normalised once at construction: null becomes empty and
 * surrounding whitespace is trimmed, then a safe-for-execution copy is derived from that trimmed
 * text. It also stores a callback that takes IntelliShellOutputPart values and a flag saying
 * whether the text is passed directly to the shell.
 */
package t3.utils.mongodb.intellishell;

import com.google.common.base.Strings;

import java.util.UUID;
import java.util.function.Function;

import t3.utils.JavaScript;

public class IntelliShellExecuteCommand {

    //region Vars
    private final UUID id;
    private final String rawCommandsText;
    private final String safeCommandsText;
    private final boolean passDirectlyToShell;
    private final Function<IntelliShellOutputPart, Void> onResultFunction;
    //endregion

    //region Constructor
    public IntelliShellExecuteCommand(String commandsText, boolean passDirectlyToShell, Function<IntelliShellOutputPart, Void> onResultFunction) {
        // A new random UUID is drawn for each instance, so two batches with identical text still
        // get distinct ids.
        this.id = UUID.randomUUID();
        // Null input becomes an empty string before trim, so a null command text does not throw
        // here.
        this.rawCommandsText = Strings.nullToEmpty(commandsText).trim();
        this.safeCommandsText = JavaScript.makeCommandsSafeForExecution(rawCommandsText);
        this.passDirectlyToShell = passDirectlyToShell;
        this.onResultFunction = onResultFunction;
    }
    //endregion

    //region Getters/setters
    public UUID getId() {
        return id;
    }

    public String getRawCommandsText() {
        return rawCommandsText;
    }

    public String getSafeCommandsText() {
        return safeCommandsText;
    }

    public boolean isPassDirectlyToShell() {
        return passDirectlyToShell;
    }

    public Function<IntelliShellOutputPart, Void> getOnResultFunction() {
        return onResultFunction;
    }
    //endregion

    //region Overrides
    @Override
    public String toString() {
        return "IntelliShellExecuteCommand{" +
               "id=" + id +
               ", rawCommandsText='" + rawCommandsText + '\'' +
               ", safeCommandsText='" + safeCommandsText + '\'' +
               ", passDirectlyToShell=" + passDirectlyToShell +
               ", onResultFunction=" + onResultFunction +
               '}';
    }
    //endregion
}
