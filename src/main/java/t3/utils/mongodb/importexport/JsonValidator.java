package t3.utils.mongodb.importexport;

import com.mongodb.BasicDBObject;

import java.util.concurrent.atomic.AtomicBoolean;

import t3.utils.json.JsonParseException;
import t3.utils.mongodb.json.parser.JsonParserMongoDB;

/**
 * Checks that a stream of JSON documents, read in chunks from a subclass, parses the way the JSON
 * import reads it ({@link DocumentImporterJson}), and counts the documents. Nothing is inserted.
 */
public abstract class JsonValidator
{
	protected final JsonParserMongoDB jsonParser = new JsonParserMongoDB();

	/** Size of the input, the progress target. */
	protected volatile long targetCount = 0;
	/** How much of the input has been read. */
	protected volatile long progressCount = 0;

	private AtomicBoolean interrupted = new AtomicBoolean(false);
	private volatile int validatedCount = 0;
	private String errorMsg = null;

	protected abstract void init() throws Exception;

	/**
	 * Returns the next chunk of input; an empty string means the input is exhausted.
	 */
	protected abstract String readNextBuffer() throws Exception;

	public void dispose()
	{
	}

	/**
	 * The validation returns as soon as this flag is set.
	 */
	public void setInterrupted(AtomicBoolean interrupted)
	{
		this.interrupted = interrupted;
	}

	public String getErrorMsg()
	{
		return errorMsg;
	}

	public int getValidatedCount()
	{
		return validatedCount;
	}

	/**
	 * Reads the whole input and counts its documents. Throws at the first invalid or incomplete
	 * document, with the message (and position) in {@link #getErrorMsg()}; returns early when
	 * interrupted.
	 */
	public void validate() throws Exception
	{
		validatedCount = 0;
		errorMsg = null;
		String buffer = "";
		int offset = 0;			// where the next document may start in buffer
		long bufferStart = 0;	// position of buffer's first character in the input
		long prevErrPos = -1;
		boolean isInputLeft = true;
		BasicDBObject doc = new BasicDBObject();
		try
		{
			init();
			while (!interrupted.get())
			{
				boolean isDocAhead = buffer.indexOf('{', offset) >= 0;
				int nextOffset = -1;
				if (isDocAhead || !isInputLeft)
				{
					// Without a '{' ahead, only a separator (such as a closing ']') or white space
					// may be left at the end of the input.
					if (!isDocAhead && buffer.substring(offset).trim().isEmpty())
						return;
					try
					{
						nextOffset = jsonParser.parseNextDocument(buffer, doc, offset, true);
					}
					catch (JsonParseException ex)
					{
						// A document cut off by the end of the chunk is retried with more input;
						// a failure at the same place again is real.
						if (!isInputLeft || bufferStart + ex.getErrPos() == prevErrPos)
							throw fail(ex, bufferStart, buffer);
						prevErrPos = bufferStart + ex.getErrPos();
					}
					if (nextOffset == -1 && !isInputLeft)
					{
						// The last document is incomplete: parsing it on its own tells where.
						String rest = buffer.substring(offset);
						try
						{
							jsonParser.parse(rest, true);
						}
						catch (JsonParseException ex)
						{
							throw fail(ex, bufferStart + offset, rest);
						}
						throw fail(new JsonParseException("Incomplete JSON document", rest.length(), 0, 0), bufferStart + offset, rest);
					}
				}
				if (nextOffset == -1)
				{
					String nextBuffer = readNextBuffer();
					if (nextBuffer.isEmpty())
					{
						isInputLeft = false;
					}
					else
					{
						bufferStart += offset;
						buffer = buffer.substring(offset) + nextBuffer;
						offset = 0;
					}
					continue;
				}
				if (isDocAhead)
					validatedCount++;
				offset = Math.min(nextOffset, buffer.length());
				prevErrPos = -1;
			}
		}
		catch (JsonParseException ex)
		{
			throw ex;
		}
		catch (Exception ex)
		{
			errorMsg = ex.getMessage();
			throw ex;
		}
	}

	/**
	 * Sets the error message: the position in the input and the text around it.
	 */
	private JsonParseException fail(JsonParseException ex, long textStart, String text)
	{
		errorMsg = "JSON parse error at position " + (textStart + ex.getErrPos()) + ":\n" + ex.getMessage() + ":\n\n"
				+ text.substring(Math.max(0, Math.min(text.length(), ex.getErrPos() - 10)), Math.min(text.length(), ex.getErrPos() + 10));
		return ex;
	}
}
