/*
 * Output part that hands a MongoDB Cursor to its consumer rather than already-read documents,
 * alongside the title, originating command, connection-status flag and shell output kept by
 * IntelliShellOutputPart.
 */
package t3.utils.mongodb.intellishell;

import com.mongodb.Cursor;

import t3.dataman.gui.megashell.ShellOutput;

public class IntelliShellLiveCursor extends IntelliShellOutputPart {

    //#region Vars
    private final Cursor cursor;
    //#endregion

    //#region Construction
    public IntelliShellLiveCursor(Cursor cursor, IntelliShellCommand command, boolean mayHaveChangedConnectionStatus, ShellOutput shellOutput) {
        // This shorter constructor uses the fixed title "Documents"; the other constructor takes
        // the title from its caller.
        super("Documents", command, mayHaveChangedConnectionStatus, shellOutput);
        this.cursor = cursor;
    }

    public IntelliShellLiveCursor(Cursor cursor, String title, IntelliShellCommand command, boolean mayHaveChangedConnectionStatus, ShellOutput shellOutput) {
        super(title, command, mayHaveChangedConnectionStatus, shellOutput);
        this.cursor = cursor;
    }
    //#endregion

    //#region Getter/setter
    public Cursor getCursor() {
        return cursor;
    }
    //#endregion

    @Override
    public String toString() {
        return "IntelliShellLiveCursor{" +
               "cursor=" + cursor +
               "} " + super.toString();
    }
}
