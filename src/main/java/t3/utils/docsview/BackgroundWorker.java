package t3.utils.docsview;

/**
 * A background job whose progress a {@link DocsViewController} can poll and which it can cancel.
 */
public interface BackgroundWorker
{
	boolean hasStarted();

	/**
	 * Requests a stop; the worker notices it at its next check.
	 */
	void cancel();

	long getProgressTarget();

	long getProgressCount();
}
