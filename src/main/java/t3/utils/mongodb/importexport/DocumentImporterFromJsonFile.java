package t3.utils.mongodb.importexport;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import t3.utils.connman.Connection;
import t3.utils.export.DocumentInsertionMode;
import t3.utils.mongodb.query.DocumentRetriever;

/**
 * Synchonously imports a set of documents from a JSON file into a target collection.
 *
 */
public class DocumentImporterFromJsonFile extends DocumentImporterJson
{
	protected String jsonFile;
	protected InputStream in = null;
	protected java.io.Reader reader = null;
	protected char[] buffer = new char[ 65536 ];

	/**
	 * Initializes a DocumentImporter.
	 * @param connection The target connection
	 * @param jsonFile The JSON file to read from
	 * @param targetDbName
	 * @param targetCollName
	 * @param documentInsertionMode How documents with an existing _id are handled
	 * @param callbacks
	 */
	public DocumentImporterFromJsonFile(Connection connection, String jsonFile, 
					String targetDbName, String targetCollName, 
					DocumentInsertionMode documentInsertionMode, 
					DocumentRetriever.Callbacks callbacks)
	{
		super(connection, targetDbName,	targetCollName, documentInsertionMode, callbacks);
		this.jsonFile = jsonFile;
	}

	@Override
	protected void init() throws Exception
	{
		File f = new File(jsonFile);
		// Progress is counted in bytes of the file. File.length() returns 0 if the file does not
		// exist.
		progressTarget = f.length(); 
		progressCount = 0;
		in = new FileInputStream(jsonFile);
		reader = new java.io.InputStreamReader(in, StandardCharsets.UTF_8);
	}

	@Override
	protected boolean dispose(String refErrMsg[])
	{
		if (in != null)
		{
			// Errors while closing are ignored, so super.dispose() always runs.
			try { in.close(); } catch (Exception ex) { }
		}
		return super.dispose(refErrMsg);
	}

	
	@Override
	protected String readNextBuffer() throws Exception
	{
		try
		{
				// Each call reads at most 65536 characters, the size of buffer.
				int n = reader.read(buffer); 
				// A value of n <= 0, including -1 at end of file, is reported as "", which marks
				// the end of the input.
				if (n <= 0)
					return "";
				return new String(buffer, 0, n);
		}
		catch (IOException ex)
		{
			throw new Exception("Could not read from '" + jsonFile + "'\n" + ex.getMessage());
		}
	}	
}
