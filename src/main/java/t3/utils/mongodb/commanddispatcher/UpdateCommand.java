package t3.utils.mongodb.commanddispatcher;

/**
 * A command run off the UI thread by the {@link CommandDispatcher}, counting the documents it
 * changed.
 */
public abstract class UpdateCommand implements Runnable {

    protected int numDocsChanged = 0;

    public int getNumDocsChanged() {
        return numDocsChanged;
    }
}
