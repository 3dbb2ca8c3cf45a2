/*
 * Writes a set of already selected documents, optionally followed by the rest of an open cursor,
 * into a target collection. run() connects and pushes each document through the base class's
 * apply(). It then calls finalizeApply() once and always disposes, closing the cursor before the
 * base class cleanup. Setting hasFinished or interrupting the thread cancels the run, and the
 * callbacks then receive queryAborted; any error gives queryFailed.
 */
package t3.utils.mongodb.importexport;

import com.mongodb.Cursor;
import com.mongodb.DBObject;

import java.util.Collection;

import org.pmw.tinylog.Logger;

import t3.utils.connman.Connection;
import t3.utils.connman.ConnectionManager;
import t3.utils.document.Document;
import t3.utils.export.DocumentInsertionMode;
import t3.utils.mongodb.MongoConverter;
import t3.utils.mongodb.query.DocumentRetriever;

public class SelectedDocumentsExporterToCollection extends DocumentExporterToCollection
{
	protected Collection<Document> selectedDocuments;
	/**
	 * Null when only the selected documents are exported; otherwise it is read after them and
	 * closed by dispose().
	 */
	protected final Cursor cursor;

	public SelectedDocumentsExporterToCollection(Collection<Document> documents, final Connection targetConnection,
			final String targetDbName, final String targetCollName, final boolean closeTargetConnection,
			final DocumentInsertionMode documentInsertionMode, final DocumentRetriever.Callbacks callbacks,
			final ConnectionManager connectionManager)
	{
		super(null, "", "", "", null, null, null, 0, 0, targetConnection, targetDbName, targetCollName, closeTargetConnection, documentInsertionMode, callbacks, connectionManager);
		selectedDocuments = documents;
		cursor = null;
	}

	public SelectedDocumentsExporterToCollection(Collection<Document> documents, final Connection targetConnection,
			final String targetDbName, final String targetCollName, final boolean closeTargetConnection,
			final DocumentInsertionMode documentInsertionMode, final DocumentRetriever.Callbacks callbacks,
			final ConnectionManager connectionManager, final Cursor cursor)
	{
		super(null, "", "", "", null, null, null, 0, 0, targetConnection, targetDbName, targetCollName, closeTargetConnection, documentInsertionMode, callbacks, connectionManager);
		selectedDocuments = documents;
		this.cursor = cursor;
	}

	@Override
	public void run()
	{
		hasStarted = true;
		hasFinished = false;

		String[] refErrMsg = new String[1];
		boolean interrupted = false;

		// On a failed connection the run is disposed and ends without a callback from this method.
		if (!connectToTarget())
		{
			hasFinished = true;
			dispose(refErrMsg);
			return;
		}

		// A cursor's remaining length is unknown, so Integer.MAX_VALUE serves as the progress
		// target.
		if (cursor == null)
			progressTarget = selectedDocuments.size();
		else
			progressTarget = Integer.MAX_VALUE;

		try
		{
			for (Document doc : selectedDocuments)
			{
				if (Thread.currentThread().isInterrupted() || hasFinished)
				{
					interrupted = true;
					break;
				}

				// apply() receives both forms, the Document and its DBObject conversion.
				final DBObject rawDbObj = MongoConverter.convertToDBObject(doc);

				if (!apply(doc, rawDbObj, refErrMsg))
				{
					callbacks.queryFailed(result, refErrMsg[0], false);
					hasFinished = true;
					return;
				}

				progressCount++;
				result.documentProcessed();
			}

			// The cursor is only read once every selected document went through without a cancel
			// or a failure.
			if (!interrupted && !hasFinished && cursor != null)
			{
				while (cursor.hasNext())
				{
					if (Thread.currentThread().isInterrupted() || hasFinished)
					{
						interrupted = true;
						break;
					}

					final DBObject rawDbObj = cursor.next();
					// Cursor entries arrive as raw objects and are converted to Documents so
					// apply() gets the same pair as above.
					final Document doc = MongoConverter.convertToDocument(rawDbObj, "");

					if (!apply(doc, rawDbObj, refErrMsg))
					{
						callbacks.queryFailed(result, refErrMsg[0], false);
						hasFinished = true;
						return;
					}

					progressCount++;
					result.documentProcessed();
				}
			}

			// Runs after the last document, and also after a cancel has stopped the loops early.
			if (!finalizeApply(refErrMsg))
			{
				callbacks.queryFailed(result, refErrMsg[0], false);
				hasFinished = true;
				return;
			}
		}
		catch (Throwable t)
		{
			// Catches Throwable, so errors from cursor reads and conversions are reported too.
			Logger.info(t);

			String errMsg = "Couldn't export selected documents to collection:\n" + t.getMessage();
			callbacks.queryFailed(result, errMsg, false);

			return;
		}
		finally
		{
			// Runs even after the early returns, so a failing dispose adds its own queryFailed
			// after any earlier one.
			hasFinished = true;

			if (!dispose(refErrMsg))
				callbacks.queryFailed(result, refErrMsg[0], false);
		}

		// Aborted is only reported once finalizeApply() and dispose() have both run.
		if (interrupted)
		{
			callbacks.queryAborted(result);
			return;
		}

		callbacks.queryCompleted(result);
	}

	@Override
	protected boolean dispose(String[] refErrMsg)
	{
		closeLiveCursor();

		// The cursor is closed first; the base class cleanup decides the return value.
		return super.dispose(refErrMsg);
	}

	/**
	 * Close errors are logged rather than thrown, so the base dispose still runs.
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
