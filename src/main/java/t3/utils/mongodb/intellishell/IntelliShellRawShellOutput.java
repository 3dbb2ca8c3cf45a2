package t3.utils.mongodb.intellishell;

import t3.dataman.gui.megashell.ShellOutput;

/**
 * Output part holding the shell output of text run as it is, without splitting it into commands.
 */
public class IntelliShellRawShellOutput extends IntelliShellOutputPart {

    //#region Construction
    public IntelliShellRawShellOutput(ShellOutput shellOutput, IntelliShellCommand command) {
        super("Raw shell output", command, true, shellOutput);
    }
    //#endregion

    //#region Getter/setter
    public String getText() {
        return getShellOutput().getText();
    }
    //#endregion
}
