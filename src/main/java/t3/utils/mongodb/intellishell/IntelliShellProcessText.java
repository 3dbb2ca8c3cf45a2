package t3.utils.mongodb.intellishell;

import t3.dataman.gui.megashell.ShellOutput;

/**
 * Output part holding plain text printed by the shell.
 */
public class IntelliShellProcessText extends IntelliShellOutputPart {

    //#region Vars
    private final String text;
    //#endregion

    //#region Construction
    public IntelliShellProcessText(String text, IntelliShellCommand command, ShellOutput shellOutput) {
        // Text comes from the shell, so the command may have changed the connection.
        super("Text", command, true, shellOutput);
        this.text = text;
    }
    //#endregion

    //#region Getter/setter
    public String getText() {
        return text;
    }
    //#endregion

    @Override
    public String toString() {
        return "IntelliShellProcessText{" +
               "text='" + text + '\'' +
               "} " + super.toString();
    }
}
