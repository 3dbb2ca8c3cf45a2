/*
 * Ends a command on the UI thread: run passes a non-empty error message to onError, otherwise the
 * result stored through setResult to onSuccess, null if none was set; a null callback is skipped.
 */
package t3.utils.mongodb.commanddispatcher;

import java.util.function.Consumer;

/**
 * Passes the error message to onError, or the result to onSuccess.
 */
public class UiUpdaterWithResult<R> extends UiUpdater {
    protected R result = null;
    protected Consumer<R> onSuccess = null;
    protected Consumer<String> onError = null;
    
    public UiUpdaterWithResult(Consumer<R> onSuccess, Consumer<String> onError) {
    	this.onSuccess = onSuccess;
    	this.onError = onError;
    }
    
    public void setResult(R value) {
        this.result = value;
    }
    
    public R getResult() {
    	return result;
    }
    
	@Override
	public void run() {

		if (hasError()) {
			if (onError != null)
				onError.accept(errMsg);
		} else if (onSuccess != null)
			onSuccess.accept(getResult());
	}


}
