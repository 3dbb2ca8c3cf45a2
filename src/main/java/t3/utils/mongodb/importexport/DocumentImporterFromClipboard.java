/*
 * Imports JSON documents from text already held in memory, passing it to the parent JSON importer
 * in chunks; progress is counted in characters of that text.
 */
package t3.utils.mongodb.importexport;

import t3.utils.connman.Connection;
import t3.utils.export.DocumentInsertionMode;
import t3.utils.mongodb.query.DocumentRetriever;

/**
 * Synchonously import a set of JSON documents from the clipboard
 *
 */
public class DocumentImporterFromClipboard extends DocumentImporterJson
{
	protected final String cbText;
	protected int currIndex = 0;

	public DocumentImporterFromClipboard(String cbText, DocumentInsertionMode documentInsertionMode, 
			Connection connection, String targetDbName, String targetCollName, DocumentRetriever.Callbacks callbacks)
	{
		super(connection, targetDbName,	targetCollName, documentInsertionMode, callbacks);
		this.cbText = cbText;
	}
	
	@Override
	protected void init() throws Exception
	{
		progressTarget = cbText.length(); 
		progressCount = 0;
	}
	
	@Override
	protected String readNextBuffer() throws Exception
	{
		// Chunks hold at most 65536 characters. For a 100000-character text, calls return
		// characters 0 to 65535, then 65536 to 99999, then an empty string once currIndex reaches
		// the end.
		int endIndex = Math.min(currIndex + 65536, cbText.length());
		if (currIndex >= endIndex)
			return "";
		
		String res = cbText.substring(currIndex, endIndex);
		currIndex = endIndex;
		return res;
	}
}
