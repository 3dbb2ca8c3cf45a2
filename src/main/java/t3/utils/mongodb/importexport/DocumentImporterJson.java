/*
 * Imports a stream of JSON text into the target MongoDB collection, one document at a time.
 * Subclasses supply the input: init() runs first, then readNextBuffer() returns each next chunk of
 * text. run() parses documents from a sliding buffer and grows that buffer when a document spans
 * chunks. It hands each document to apply(), then calls finalizeApply() once the input is used up.
 * Progress is counted in characters of input, not documents. Once connected, the outcome goes to
 * the callbacks as completed, aborted or failed, and dispose() runs on every exit from the main
 * try.
 */
package t3.utils.mongodb.importexport;

import com.google.common.base.Strings;
import com.mongodb.BasicDBObject;

import org.pmw.tinylog.Logger;

import t3.utils.connman.Connection;
import t3.utils.export.DocumentInsertionMode;
import t3.utils.json.JsonParseException;
import t3.utils.mongodb.json.parser.JsonParserMongoDB;
import t3.utils.mongodb.query.DocumentRetriever;

public abstract class DocumentImporterJson extends DocumentExporterToCollection
{
	/**
	 * One parser serves every chunk and also the final whole-buffer check made at end of input.
	 */
	protected final JsonParserMongoDB jsonParser = new JsonParserMongoDB();

	public DocumentImporterJson(final Connection targetConnection, final String targetDbName, final String targetCollName,
			final DocumentInsertionMode documentInsertionMode, final DocumentRetriever.Callbacks callbacks)
	{
		// The source arguments are null, empty or zero because documents come from text rather
		// than a source collection; false sits where the collection exporter passes its
		// closeTargetConnection flag.
		super(null, "", "", "", null, null, null, 0, 0, targetConnection, targetDbName, targetCollName, false, documentInsertionMode, callbacks, null);
	}

	/**
	 * Called once per run, before the first readNextBuffer() and before onCollectionConnected().
	 */
	protected abstract void init() throws Exception;

	/**
	 * Returns the next chunk of input text; an empty string ends the inner parse loop, and at the
	 * growth step a null or empty result counts as end of input.
	 */
	protected abstract String readNextBuffer() throws Exception;

	/**
	 * Runs after init() has opened the input and before any insert, so DROP_EXISTING_COLLECTION
	 * clears old data before the first import.
	 */
	protected void onCollectionConnected()
	{
		if (this.targetCollection != null && this.documentInsertionMode == DocumentInsertionMode.DROP_EXISTING_COLLECTION)
			this.targetCollection.drop();
	}

	@Override
	public void run()
	{
		boolean interrupted = false;

		String[] refErrMsg = new String[1];
		// Absolute input position of the buffer's first character; progress and reported error
		// positions are built on it.
		long overallOffset = 0L;
		String buffer = "";
		// hasFinished doubles as the cancel flag that the parse loop checks before each parse.
		hasStarted = true;
		hasFinished = false;

		progressCount = 0L;

		// If the target can't be reached the run ends here, marked finished, with no callback
		// issued from this method.
		if (!connectToTarget())
		{
			Logger.debug("DocumentImporterJson: run finished");
			hasFinished = true;
			return;
		}

		Logger.debug("Json import started: " + this);
		try
		{
			init();
			onCollectionConnected();
			// Copied only after init() has run.
			result.setTotalCount(progressTarget);
			int nextOffset;
			int bufferOffset = 0;

			buffer = readNextBuffer();
			// Error position of the previous failed parse; failing again at the same position
			// after more text was appended means more input won't complete the document, so the
			// exception is rethrown.
			int prevParseExPos = -1;

			if (Strings.isNullOrEmpty(targetCollName))
				throw new IllegalArgumentException("Empty target collection name");

			BasicDBObject parsedDoc;
			// Each pass yields one document for apply(), or ends the run once input runs out.
			for (;;)
			{
				parsedDoc = null;
				JsonParseException lastException = null;

				while (bufferOffset < buffer.length())
				{
					if (Thread.currentThread().isInterrupted() || hasFinished)
					{
						interrupted = true;
						break;
					}

					parsedDoc = new BasicDBObject();

					try
					{
						// Parses one document starting at bufferOffset into parsedDoc and returns
						// the offset just past it; a throw is treated as a document that may be
						// truncated.
						nextOffset = jsonParser.parseNextDocument(buffer, parsedDoc, bufferOffset, true);
						progressCount = overallOffset + buffer.length();
						prevParseExPos = -1;
						lastException = null;
					}
					catch (JsonParseException ex)
					{
						// Example: a parse fails at position 40, the next chunk is appended and
						// the parse retried; failing at 40 again means the extra text did not
						// help.
						if (ex.getErrPos() == prevParseExPos)
							throw ex;

						Logger.debug("let's try parsing one more time with a larger buffer");
						nextOffset = -1;

						prevParseExPos = ex.getErrPos();
						lastException = ex;
					}

					if (nextOffset != -1)
					{
						// Text without a '{' (white space or comments only) holds no document.
						if (buffer.indexOf('{', bufferOffset) < 0)
							parsedDoc = null;
						// Example: with an 11-character buffer and nextOffset 5, overallOffset
						// grows by 5 and the buffer keeps its last 6 characters; at nextOffset 11
						// the whole buffer is consumed and the next chunk replaces it.
						if (nextOffset >= buffer.length())
						{
							overallOffset += buffer.length();
							buffer = readNextBuffer();
						}
						else
						{
							overallOffset += nextOffset;
							buffer = buffer.substring(nextOffset, buffer.length());
						}

						// Consumed text is always cut from the front of the buffer, so parsing
						// restarts at offset 0.
						bufferOffset = 0;
						progressCount = overallOffset;
						// Text without a document keeps looping over the rest of the buffer
						// instead of going to apply().
						if (parsedDoc != null)
							break;
					}
					else
					{
						parsedDoc = null;
						// The parse failed, so the buffer grows by the next chunk and the parse is
						// retried from the same offset.
						String nextBuffer = readNextBuffer();

						if (Strings.isNullOrEmpty(nextBuffer))
						{
							// A document cut off by the end of the input is an error: parsing it alone throws.
							if (lastException == null)
								jsonParser.parse(buffer, true);
							break;
						}

						buffer += nextBuffer;
					}
				}

				// With no document left, either a stored parse error ends the run or
				// finalizeApply() completes it; a cancel also lands here, because parsedDoc is
				// still null whenever the interrupt check breaks the loop.
				if (parsedDoc == null)
				{
					if (lastException != null)
						throw lastException;

					if (!this.finalizeApply(refErrMsg))
					{
						callbacks.queryFailed(result, refErrMsg[0], false);
						return;
					}

					break;
				}

				// A failed apply() reports and returns; the finally block still marks the run
				// finished and disposes.
				if (!apply(null, parsedDoc, refErrMsg))
				{
					callbacks.queryFailed(result, refErrMsg[0], false);
					return;
				}

				result.documentProcessed();
			}
		}
		catch (JsonParseException ex)
		{
			// The position is absolute, overallOffset plus the offset inside the current buffer;
			// the excerpt shows up to 10 characters either side, clamped to the buffer, so an
			// error at 3 shows characters 0 to 12.
			String errMsg = "JSON parse error at position " + (overallOffset + ex.getErrPos()) + ":\n" + ex.getMessage() + ":\n\n"
					+ buffer.substring(Math.max(0, ex.getErrPos() - 10), Math.min(buffer.length(), ex.getErrPos() + 10)) + "\n\n" +
					"Only complete JSON documents can be parsed.\n" +
					"Did you maybe copy individual fields rather than only documents?";

			callbacks.queryFailed(result, errMsg, true);

			Logger.debug("DocumentImporterJson run finished: " + this);
			return;
		}
		catch (Exception ex)
		{
			Logger.info(ex);

			String errMsg = "Couldn't import documents:\n" + ex.getMessage();
			callbacks.queryFailed(result, errMsg, false);

			Logger.debug("DocumentImporterJson run finished: " + this);
			return;
		}
		finally
		{
			// Runs on every exit from the try, including the returns after queryFailed, so the
			// aborted and completed callbacks below see a finished, disposed importer.
			hasFinished = true;
			dispose(refErrMsg);
		}

		if (interrupted)
		{
			callbacks.queryAborted(result);

			Logger.debug("DocumentImporterJson run finished: " + this);
			return;
		}

		callbacks.queryCompleted(result);

		Logger.debug("DocumentImporterJson run finished: " + this);
	}

	@Override
	protected boolean dispose(String[] refErrMsg)
	{
		// Only the cursor is closed; the base class dispose is not called and true is always
		// returned.
		closeCursor();

		return true;
	}
}
