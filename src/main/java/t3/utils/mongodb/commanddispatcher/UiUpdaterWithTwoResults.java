/*
 * Ends a command that yields two values: run passes a non-empty error message to onError,
 * otherwise hands both stored results to onSuccess.
 */
package t3.utils.mongodb.commanddispatcher;

import java.util.function.BiConsumer;
import java.util.function.Consumer;

/**
 * Passes the error message to onError, or both results to onSuccess.
 */
public class UiUpdaterWithTwoResults<A, B> extends UiUpdater {
    /**
     * Both results start as null and are set independently, so onSuccess receives null for any
     * result not set before run.
     */
    protected A first = null;
    protected B second = null;
    protected BiConsumer<A, B> onSuccess = null;
    protected Consumer<String> onError = null;
    
    public UiUpdaterWithTwoResults(BiConsumer<A, B> onSuccess, Consumer<String> onError) {
    	this.onSuccess = onSuccess;
    	this.onError = onError;
    }
    
    public void setFirstResult(A value) {
        this.first = value;
    }
    
    public A getFirstResult() {
    	return first;
    }
    
    public void setSecondResult(B value) {
        this.second = value;
    }
    
    public B getSecondResult() {
    	return second;
    }
    
    @Override
	public void run() {

		if (hasError()) {
			if (onError != null)
				onError.accept(errMsg);
		} else if (onSuccess != null)
			onSuccess.accept(getFirstResult(), getSecondResult());
	}


}
