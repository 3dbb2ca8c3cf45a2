/*
 * Validates a JSON file on a background thread and reports the outcome through optional callbacks.
 * run() builds a JsonValidatorFromFile and shares the finished flag with it, so cancel() can stop
 * validation. Afterwards it reports completed, aborted or failed and records whether validation
 * failed. The progress getters read straight from the validator, so they need run() to have
 * created it first.
 */
package t3.utils.mongodb.importexport;

import java.util.concurrent.atomic.AtomicBoolean;

import org.pmw.tinylog.Logger;

import t3.utils.QueryResult;
import t3.utils.docsview.BackgroundWorker;
import t3.utils.mongodb.QueryResultMongo;
import t3.utils.mongodb.query.DocumentRetriever;

public class JsonValidatorRunnable implements BackgroundWorker, Runnable
{
	// Runnable-related members:

	private boolean started = false;
	/**
	 * Set by cancel() from another thread and read by the validator, hence atomic; run() leaves it
	 * true on every exit.
	 */
	private AtomicBoolean finished = new AtomicBoolean(false);

	private DocumentRetriever.Callbacks callbacks;
	private JsonValidator validator;
	private QueryResult result;
	/**
	 * True after a cancel or an exception, false only after validation ran to the end
	 * uninterrupted.
	 */
	private boolean validationFailed = false;
	private String jsonFile = null;

	public JsonValidatorRunnable(final String jsonFile)
	{
		this.jsonFile = jsonFile;
	}

	public boolean isValidationFailed()
	{
		return validationFailed;
	}

	// BackgroundWorker implementation:

	public boolean hasStarted()
	{
		return started;
	}

	public boolean hasFinished()
	{
		return finished.get();
	}

	public void cancel()
	{
		finished.set(true);
	}

	public long getProgressTarget()
	{
		return validator.targetCount;
	}

	public long getProgressCount()
	{
		return validator.progressCount;
	}

	@Override
	public void run()
	{
		try
		{
			Logger.debug("Json validation started: " + this);
			result = new QueryResultMongo(null, null, null);

			validator = new JsonValidatorFromFile(jsonFile);

			// The flag is cleared here, so only a cancel made after this point stops validation.
			finished.set(false);
			// The validator receives the same AtomicBoolean, so cancel() reaches it while
			// validate() runs.
			validator.setInterrupted(finished);

			started = true;
			result.setTotalCount(getProgressTarget());
			validator.validate();
			result.setDocsProcessed(validator.getValidatedCount());

			// A true flag at this point can only come from cancel() during validate(), which is
			// reported as aborted.
			if (finished.get())
			{
				if (callbacks != null)
					callbacks.queryAborted(result);

				validationFailed = true;
			}
			else
			{
				if (callbacks != null)
					callbacks.queryCompleted(result);

				validationFailed = false;
			}
		}
		catch (Exception ex)
		{
			if (callbacks != null)
			{
				// Once the validator exists its own error message is preferred over the exception
				// text.
				if (validator != null)
					callbacks.queryFailed(result, validator.getErrorMsg(), false);
				else
					callbacks.queryFailed(result, ex.getMessage(), false);
			}

			validationFailed = true;
		}
		finally
		{
			if (validator != null)
			{
				// Repeated in finally so the validated count is also recorded when validate()
				// threw.
				result.setDocsProcessed(validator.getValidatedCount());

				validator.dispose();
			}

			started = false;
			finished.set(true);

			Logger.debug("Json validation terminated with " + !validationFailed + " : " + this);
		}
	}

	public void setCallbacks(DocumentRetriever.Callbacks callbacks)
	{
		this.callbacks = callbacks;
	}
}
