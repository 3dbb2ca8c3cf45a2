package t3.utils.mongodb.commanddispatcher;

import com.google.common.base.Strings;

/**
 * Runs on the UI thread after a command, holding the command's
 * error message and the number of documents it changed.
 */
public abstract class UiUpdater implements Runnable {
    protected String errMsg = "";
    protected int numDocsChanged = 0;

    /**
     * An empty message means success. setErrMsg turns null or whitespace into "", so a null from
     * the dispatcher counts as no error.
     */
    public boolean hasError() {
    	return !errMsg.isEmpty();
    }
    
    public void setErrMsg(String errMsg) {
        this.errMsg = Strings.nullToEmpty(errMsg).trim();
    }
    
    public void setNumDocsChanged(int numDocsChanged) {
        this.numDocsChanged = numDocsChanged;
    }
}
