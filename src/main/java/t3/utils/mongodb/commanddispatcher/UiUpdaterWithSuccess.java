/*
 * Ends a command that returns no value: run passes a non-empty error message to onError, otherwise
 * runs onSuccess; a null callback is skipped.
 */
package t3.utils.mongodb.commanddispatcher;

import java.util.function.Consumer;

/**
 * Passes the error message to onError, or runs onSuccess.
 */
public class UiUpdaterWithSuccess extends UiUpdater {
    protected Runnable onSuccess = null;
    protected Consumer<String> onError = null;
    
    public UiUpdaterWithSuccess(Runnable onSuccess, Consumer<String> onError) {
    	this.onSuccess = onSuccess;
    	this.onError = onError;
    }
    
	@Override
	public void run() {
		
		if (hasError()) {
			if (onError != null)
				onError.accept(errMsg);
		} else if (onSuccess != null)
			onSuccess.run();
	}


}
