/*
 * Runs the CSV-to-database import as a background job that can be cancelled and reports progress.
 * run wraps the inherited import, then copies the processed and skipped counts into a QueryResult
 * and reports it through the callbacks set by setCallbacks. processDocument checks the cancel flag
 * before each document. setCallbacks has to be called before run, because the completion path and
 * the cancel path both call the callbacks directly.
 */
package t3.utils.mongodb.importexport;

import java.io.IOException;

import t3.utils.QueryResult;
import t3.utils.connman.Connection;
import t3.utils.docsview.BackgroundWorker;
import t3.utils.docsview.DocsViewControllerCallback;
import t3.utils.document.Document;
import t3.utils.export.CsvOptions;
import t3.utils.export.DocumentInsertionMode;
import t3.utils.mongodb.QueryResultMongo;
import t3.utils.mongodb.query.DocumentRetriever;

public class DocumentImporterFromCSVRunnable extends DocumentImporterFromCSVFiletoDB 
	implements Runnable, BackgroundWorker
{
	/**
	 * volatile because cancel() is called from another thread while run reads the flag between
	 * documents.
	 */
	private volatile boolean cancel = false;
	
	private QueryResult result = new QueryResultMongo(null, null, null);
	
	private boolean started;
	private boolean finished;
	
	private long docsProcessed = 0;
	
	private DocumentRetriever.Callbacks callbacks;
	

	public DocumentImporterFromCSVRunnable(String fileName, CsvOptions csvOptions, Connection targetConnection,
			String targetDbName, String targetCollName, DocumentInsertionMode mode,	 DocsViewControllerCallback callbacks) throws IOException
	{
		super(fileName, csvOptions, targetConnection, targetDbName, targetCollName, mode);
	}
	
	
	public void setCallbacks(DocumentRetriever.Callbacks client)
	{
		callbacks = client;
	}
	
	public boolean hasStarted()
	{
		return started;
	}
	
	public boolean hasFinished()
	{
		return finished;
	}
	
	@Override
	public void cancel()
	{
		cancel = true;
	}
	
	@Override
	public long getProgressTarget()
	{
		return this.targetCount;
	}
	
	@Override
	public long getProgressCount()
	{
		return getOffset();
	}	
	
	@Override
	public void run()
	{
		try
		{
			started = true;
			finished = false;
			super.run();
			result.setDocsProcessed((int)docsProcessed);
			// Skips are reported to the result one call at a time; for example, a docsSkipped of 3
			// gives three documentSkipped calls.
			for (long i = 0; i < docsSkipped; i++) result.documentSkipped();
			callbacks.queryCompleted(result);
		}
		catch (InterruptedException ex) 
		{
			// A cancel has already been reported as queryAborted in processDocument, so
			// queryFailed is sent only for other interruptions, such as a rejected write.
			if (!cancel && callbacks != null)
				callbacks.queryFailed(result, ex.getMessage(), false);
			return;
		}
		catch (Exception ex)
		{
			if (callbacks != null)
				callbacks.queryFailed(result, ex.getMessage(), false);
			return;
		}
		finally
		{
			// Reset on every exit, so after success, failure or cancel hasFinished returns true
			// and hasStarted returns false.
			finished = true;
			started = false;
		}
	}

	@Override
	protected void processDocument(Document root) throws InterruptedException
	{
		if (!cancel) 
		{
			super.processDocument(root); // Will throw an exception if something doesn't work
			docsProcessed++;
		}
		else
		{
			// The document that found the flag set is not written; the exception propagates out
			// through the parent's run, whose finally block still calls dispose.
			callbacks.queryAborted(result);
			throw new InterruptedException("Import has been cancelled");
		}
	}
}
