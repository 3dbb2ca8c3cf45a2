/*
 * Writes selected documents, optionally followed by the rest of an open cursor, to the CSV file
 * named by csvFile. run() opens the file with the configured CSV format, passes each document to
 * apply(), then disposes, closing the cursor before the base class cleanup. Failures go to
 * queryFailed with the message kept in refErrMsg, which also keeps completed() from running.
 */
package t3.utils.mongodb.importexport;

import com.mongodb.Cursor;
import com.mongodb.DBObject;

import java.util.Collection;

import org.pmw.tinylog.Logger;

import t3.utils.document.Document;
import t3.utils.export.CsvOptions;
import t3.utils.mongodb.MongoConverter;
import t3.utils.mongodb.query.DocumentRetriever;

public class SelectedDocumentsExporterToCsvFile extends DocumentExporterToCsvFile
{
	protected Collection<Document> selectedDocuments;
	protected final Cursor cursor;

	public SelectedDocumentsExporterToCsvFile(Collection<Document> documents, DocumentRetriever.Callbacks callbacks, CsvOptions csvOptions, String csvFile)
	{
		super(null, "", "", "", null, null, null, 0, 0, callbacks, csvOptions, csvFile);
		this.selectedDocuments = documents;
		cursor = null;
	}

	public SelectedDocumentsExporterToCsvFile(Collection<Document> documents, Cursor cursor, DocumentRetriever.Callbacks callbacks, CsvOptions csvOptions, String csvFile)
	{
		super(null, "", "", "", null, null, null, 0, 0, callbacks, csvOptions, csvFile);
		this.selectedDocuments = documents;
		this.cursor = cursor;
	}

	@Override
	public void run()
	{
		hasStarted = true;
		hasFinished = false;

		String[] refErrMsg = new String[1];
		boolean interrupted = false;

		// Statistics are reset at the start of each run.
		result.resetStats();

		// A cursor's length is unknown, so Integer.MAX_VALUE is used as the progress target.
		if (cursor == null)
			progressTarget = selectedDocuments.size();
		else
			progressTarget = Integer.MAX_VALUE;

		// If the file can't be opened, the run ends disposed with no callback from this method.
		if (!openTargetFile(buildCsvFormat()))
		{
			hasFinished = true;
			dispose(refErrMsg);
			return;
		}

		for (Document doc : selectedDocuments)
		{
			if (Thread.currentThread().isInterrupted() || hasFinished)
			{
				interrupted = true;
				break;
			}

			// A failure breaks instead of returning so dispose() still runs; hasFinished = true
			// also skips the cursor phase.
			if (!apply(doc, null, refErrMsg))
			{
				callbacks.queryFailed(result, refErrMsg[0], false);
				hasFinished = true;
				break;
			}

			progressCount++;
			result.documentProcessed();
		}

		if (!interrupted && !hasFinished && cursor != null)
		{
			try
			{
				while (cursor.hasNext())
				{
					if (Thread.currentThread().isInterrupted() || hasFinished)
					{
						interrupted = true;
						break;
					}

					final DBObject obj = cursor.next();
					// Cursor entries are converted to Documents because apply() is given only the
					// Document here.
					final Document doc = MongoConverter.convertToDocument(obj, "");

					if (!apply(doc, null, refErrMsg))
					{
						callbacks.queryFailed(result, refErrMsg[0], false);
						hasFinished = true;
						break;
					}

					progressCount++;
					result.documentProcessed();
				}
			}
			catch (Throwable t)
			{
				Logger.warn(t);

				// String.valueOf makes a null message the text "null", so a throw always leaves
				// refErrMsg[0] set and completed() is skipped.
				refErrMsg[0] = String.valueOf(t.getMessage());
				callbacks.queryFailed(result, refErrMsg[0], false);
			}
		}

		// Set before dispose() so cleanup and callbacks see a finished worker.
		hasFinished = true;
		if (!dispose(refErrMsg))
		{
			callbacks.queryFailed(result, refErrMsg[0], false);
			return;
		}

		if (interrupted)
		{
			callbacks.queryAborted(result);
			return;
		}

		if (refErrMsg[0] == null) // no failure was reported above
			completed();
	}

	@Override
	protected boolean dispose(String[] refErrMsg)
	{
		// The cursor is closed first; the base class result decides success.
		closeLiveCursor();

		return super.dispose(refErrMsg);
	}

	/**
	 * Close errors are logged, not thrown, so the base cleanup is always reached.
	 */
	private void closeLiveCursor()
	{
		if (cursor != null)
		{
			try
			{
				Logger.debug("Closing export cursor");

				cursor.close();
			}
			catch (Exception ex)
			{
				Logger.warn(ex);
			}
		}
	}
}
