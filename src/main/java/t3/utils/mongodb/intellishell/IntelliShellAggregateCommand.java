/*
 * Holds a command that carries a parsed CollectionMethodCall next to the raw source, originating
 * batch and command number kept by IntelliShellCommand.
 */
package t3.utils.mongodb.intellishell;

import t3.utils.workbench.shellobjects.CollectionMethodCall;

public class IntelliShellAggregateCommand extends IntelliShellCommand {

    //region Vars
    private final CollectionMethodCall collectionMethodCall;
    //endregion

    //region Construction
    public IntelliShellAggregateCommand(CollectionMethodCall collectionMethodCall, String rawSource, IntelliShellExecuteCommand originatingExecuteCommand, int commandNumber) {
        // Passes false for isConnectionPotentiallyInvalid, so a command of this kind never reports
        // that an earlier command may have invalidated the connection.
        super(rawSource, originatingExecuteCommand, commandNumber, false);
        this.collectionMethodCall = collectionMethodCall;
    }
    //endregion

    //region Getter/setter
    public CollectionMethodCall getCollectionMethodCall() {
        return collectionMethodCall;
    }
    //endregion

    //region Overrides
    @Override
    public String toString() {
        return "IntelliShellAggregateCommand{" +
               "collectionMethodCall=" + collectionMethodCall +
               "} " + super.toString();
    }
    //endregion
}
