package t3.utils.mongodb.intellishell;

/**
 * Output part for a find command that is not run yet: the view that shows it runs the find chain
 * through the driver and pages through the results.
 */
public class IntelliShellLiveDocumentCollection extends IntelliShellOutputPart {

    //#region Vars
    private final IntelliShellFindCommand findCommand;
    //#endregion

    //#region Construction
    public IntelliShellLiveDocumentCollection(IntelliShellFindCommand findCommand) {
        super("Documents", findCommand, false, null);
        this.findCommand = findCommand;
    }
    //#endregion

    //#region Getter/setter
    public IntelliShellFindCommand getFindCommand() {
        return findCommand;
    }
    //#endregion

    @Override
    public String toString() {
        return "IntelliShellLiveDocumentCollection{" +
               "findCommand=" + findCommand +
               "} " + super.toString();
    }
}
