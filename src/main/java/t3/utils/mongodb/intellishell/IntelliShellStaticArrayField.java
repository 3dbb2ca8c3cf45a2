package t3.utils.mongodb.intellishell;

import t3.dataman.gui.megashell.ShellOutput;
import t3.utils.document.ArrayField;

/**
 * Output part holding one array printed by the shell.
 */
public class IntelliShellStaticArrayField extends IntelliShellOutputPart {

    //#region Vars
    private final ArrayField arrayField;
    //#endregion

    //#region Construction
    public IntelliShellStaticArrayField(ArrayField arrayField, IntelliShellCommand command, boolean mayHaveChangedConnectionStatus, ShellOutput shellOutput) {
        super("Array", command, mayHaveChangedConnectionStatus, shellOutput);
        this.arrayField = arrayField;
    }
    //#endregion

    //#region Getter/setter
    public ArrayField getArrayField() {
        return arrayField;
    }
    //#endregion

    @Override
    public String toString() {
        return "IntelliShellStaticArrayField{" +
               "arrayField=" + arrayField +
               "} " + super.toString();
    }
}
