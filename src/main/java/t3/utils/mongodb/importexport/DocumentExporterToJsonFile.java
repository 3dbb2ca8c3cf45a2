package t3.utils.mongodb.importexport;

import com.mongodb.BasicDBObject;
import com.mongodb.Bytes;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;
import com.mongodb.MongoClient;

import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

import t3.utils.DBValueSerializer;
import t3.utils.document.Document;
import t3.utils.export.ExportFormat;
import t3.utils.export.JsonOptions;
import t3.utils.mongodb.query.DocumentRetriever;

/**
 * Exports a set of documents to a JSON file (UTF-8): each document is serialized in the chosen
 * {@link ExportFormat} and followed by a newline, so the file reads back with the JSON import.
 */
public class DocumentExporterToJsonFile extends DocumentRetriever
{
	protected final String targetFile;
	protected final ExportFormat targetFormat;
	protected final JsonOptions jsonOptions;
	protected final DBValueSerializer serializer;

	// Created in openTargetFile():
	protected Writer exportWriter = null;

	public DocumentExporterToJsonFile(MongoClient importFromClient, String serverDescription,
			String selectedDbName, String selectedCollName,
			BasicDBObject query, BasicDBObject projection, BasicDBObject sort,
			int skip, int limit,
			DocumentRetriever.Callbacks callbacks, String jsonFile, ExportFormat targetFormat, JsonOptions jsonOptions)
	{
		super(importFromClient, serverDescription, selectedDbName, selectedCollName,
			  query, projection, sort, skip, limit, 0, callbacks);
		isGenerateResultSet = false;
		targetFile = jsonFile;
		this.targetFormat = targetFormat;
		this.jsonOptions = jsonOptions;
		serializer = mongoConverter.getSerializer(targetFormat);
	}

	public DocumentExporterToJsonFile(MongoClient importFromClient, String serverDescription,
			String selectedDbName, String selectedCollName, DBCursor dbCursor,
			DocumentRetriever.Callbacks callbacks, String jsonFile, ExportFormat targetFormat, JsonOptions jsonOptions)
	{
		super(importFromClient, serverDescription, selectedDbName, selectedCollName,
			  dbCursor, callbacks);
		isGenerateResultSet = false;
		targetFile = jsonFile;
		this.targetFormat = targetFormat;
		this.jsonOptions = jsonOptions;
		serializer = mongoConverter.getSerializer(targetFormat);
	}

	/**
	 * Opens {@link #exportWriter}. A failure is reported here through queryFailed and hasFinished
	 * is set, so the caller must not call another callback.
	 */
	protected boolean openTargetFile()
	{
		try
		{
			exportWriter = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(targetFile), StandardCharsets.UTF_8));
			return true;
		}
		catch (IOException ex)
		{
			String errMsg = "[" + dbName + "." + collName + "@" + serverDescription + "] : \n" +
							"Couldn't open target file '" + targetFile + "'";
			callbacks.queryFailed(result, errMsg, false);
			hasFinished = true;
			return false;
		}
	}

	@Override
	public void run()
	{
		if (!openTargetFile())
		{
			// The callback has been called by openTargetFile
			return;
		}

		this.cursorOptions = Bytes.QUERYOPTION_NOTIMEOUT;
		isDetermineCollectionCount = true;

		super.run();
	}

	/**
	 * rawDbObj is null when the documents come from memory (the SelectedDocumentsExporter
	 * classes); the document is always given.
	 */
	@Override
	protected boolean apply(Document document, DBObject rawDbObj, String[] refErrMsg)
	{
		try
		{
			exportWriter.write(serializer.serialize(document).text);
			exportWriter.write('\n');
			return true;
		}
		catch (Exception ex)
		{
			refErrMsg[0] = "[" + dbName + "." + collName + "@" + serverDescription + "] : \n" +
							"Couldn't write to export file " + targetFile + "\n" + ex.getMessage();
			return false;
		}
	}

	/**
	 * Closes the cursor and the file, if it was opened.
	 */
	@Override
	protected boolean dispose(String[] refErrMsg)
	{
		closeCursor();

		if (exportWriter == null)
			return true;
		try
		{
			exportWriter.close();
			return true;
		}
		catch (IOException ex)
		{
			refErrMsg[0] = "[" + dbName + "." + collName + "@" + serverDescription + "] : \n" +
							"Couldn't properly close export file " + targetFile;
			return false;
		}
		finally
		{
			exportWriter = null;
		}
	}
}
