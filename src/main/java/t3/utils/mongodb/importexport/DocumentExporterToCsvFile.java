/*
 * Streams the documents of a query, or of a given cursor, into a CSV file with one record per
 * document. run builds the CSV format and opens the writer and printer through openTargetFile.
 * Only then does it start the inherited retrieval loop, which passes each document to apply and so
 * to writeOutDocument; dispose then closes the printer and the writer. Fields that hold embedded
 * documents or arrays are collected while writing, and completed turns them into a warning on the
 * result. A subclass can change the target by overriding openTargetFile, provided it sets
 * exportWriter and csvPrinter.
 */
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
import java.util.LinkedHashSet;
import java.util.Set;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVPrinter;

import t3.utils.document.Document;
import t3.utils.document.Field;
import t3.utils.document.FieldType;
import t3.utils.export.CsvOptions;
import t3.utils.mongodb.query.DocumentRetriever;

/**
 * Exports a set of documents to a CSV file
 * 
 *
 */
public class DocumentExporterToCsvFile extends DocumentRetriever
{
	protected final CsvOptions csvOptions;
	protected final String targetFile;

	// The following fields are created in openTargetFile(): 
	protected BufferedWriter exportWriter = null; 
	protected CSVPrinter csvPrinter = null;
	protected Set<String> embeddedDocFields = new LinkedHashSet<>(); // all fields that contain embedded docs, JSON 
		
	public DocumentExporterToCsvFile(MongoClient importFromClient, String serverDescription, 
			String selectedDbName, String selectedCollName, 
			BasicDBObject query, BasicDBObject projection, BasicDBObject sort,
			int initialBatchSize, int limit,
			DocumentRetriever.Callbacks callbacks, CsvOptions csvOptions, String csvFile)
	{
		super(importFromClient, serverDescription, selectedDbName, selectedCollName, 
			  query, projection, sort, initialBatchSize, limit, 0, callbacks);
		// Documents are written to the file as they arrive, not kept in a result set.
		isGenerateResultSet = false;
		targetFile = csvFile;
		this.csvOptions = csvOptions;
	}
	
	public DocumentExporterToCsvFile(MongoClient importFromClient, String serverDescription, 
				String selectedDbName, String selectedCollName, DBCursor dbCursor,
				DocumentRetriever.Callbacks callbacks, CsvOptions csvOptions, String csvFile)
	{
		super(importFromClient, serverDescription, selectedDbName, selectedCollName,
			  dbCursor, callbacks);
		isGenerateResultSet = false;
		targetFile = csvFile;
		this.csvOptions = csvOptions;		
	}
	
	/**
	 * This will be called to fill {@link #csvPrinter}. 
	 */
	protected boolean openTargetFile(CSVFormat csvFormat)
	{
		// Open the target file:
		try
		{
			exportWriter = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(targetFile), "UTF-8"));
		}
		catch (IOException ex)
		{
			String errMsg = "[" + dbName + "." + collName + "@" + serverDescription + "] : \n" +
							"Couldn't open target file '" + targetFile + "'";
			// Failure is reported here and hasFinished is set, which is why run returns without
			// sending a second callback.
			callbacks.queryFailed(result, errMsg, false);
			hasFinished = true;
			return false;
		}
		
		// Generate the CSV header:
		try
		{
			csvPrinter = new CSVPrinter(exportWriter, csvFormat);
			return true;
		} 
		catch (IOException ex)
		{
			String errMsg = "[" + dbName + "." + collName + "@" + serverDescription + "] : \n" +
							"Couldn't write CSV header into target file '" + targetFile + "'";
			// CSVPrinter writes the header while it is being constructed, so a failure here leaves
			// an open file that is closed before the failure is reported.
			try
			{
				exportWriter.close();
			}
			catch (IOException ex2)
			{
				// ignore
			}
			callbacks.queryFailed(result, errMsg, false);
			hasFinished = true;
			return false;
		}		
	}

	protected CSVFormat buildCsvFormat()
	{
		// EXCEL is the starting point, and each option below replaces one setting. If a step
		// throws, the format built up to that step is returned unchanged.
		CSVFormat csvFormat = CSVFormat.EXCEL;
		try
		{
			// Records end with a line feed when isUnixLF is set, and with a carriage return plus
			// line feed otherwise.
			csvFormat = csvFormat.withRecordSeparator(csvOptions.isUnixLF ? "\n" : "\r\n");
			csvFormat = csvFormat.withDelimiter(csvOptions.delimiter);
			csvFormat = csvFormat.withQuote(csvOptions.encapsulator);
			// Header names come from selectedFields in the same order that writeOutDocument uses
			// for values, so the columns line up.
			if (csvOptions.isAddColHeaders)
				csvFormat = csvFormat.withHeader(getHeaders());
		}
		catch (Exception ex)
		{
		}
		return csvFormat;
	}
	
	@Override
	public void run()
	{
		if (!openTargetFile(buildCsvFormat()))
		{
			// Warning: Callback has been called by openTargetFile, so don't call another here!
			return;
		}
			
		// Uses a no-timeout cursor so that the server's idle-cursor timeout does not end a long
		// export.
		this.cursorOptions = Bytes.QUERYOPTION_NOTIMEOUT;
		isDetermineCollectionCount = true;

		// Call base class' run():
		super.run();
	}	
	
	@Override
	protected boolean apply(Document document, DBObject rawDbObj, String[] refErrMsg)
	{
		return writeOutDocument(document, refErrMsg);
	}

	protected String[] getHeaders()
	{
		String[] headers = new String[csvOptions.selectedFields.size()];
		csvOptions.selectedFields.toArray(headers);
		return headers;
	}
	
	protected boolean writeOutDocument(Document document, String[] refErrMsg)
	{
		try
		{
			// There is one slot per selected field, in selectedFields order. A missing field
			// leaves null, which prints as an empty cell. Strings and symbols get display escaping
			// only when isEscapeControlChars is set, and every other value is copied as text.
			Object[] values = new Object[csvOptions.selectedFields.size()];
			for (int i = 0; i < csvOptions.selectedFields.size(); i++)
			{
				String fieldName = csvOptions.selectedFields.get(i);
				Field field = document.getFieldWithPathName(fieldName);
				if (field == null)
				{
					values[i] = null;
				}
				else
				{
					if (field.getValue() == null)
					{
						// A field that is present but holds null becomes an empty cell or the
						// literal text null, depending on isLeaveNullEmpty.
						if (csvOptions.isLeaveNullEmpty)
							values[i] = null;
						else
							values[i] = "null";
					}						
					else if (csvOptions.isEscapeControlChars && (field.getType() == FieldType.STRING || field.getType() == FieldType.SYMBOL))
						values[i] = mongoConverter.convertToDisplayString(field);
					else
						values[i] = mongoConverter.copyValueAsText(field);
					
					// Each name is stored once, in the order it was first seen, however many
					// documents contain it.
					if (field.getType() == FieldType.OBJECT || field.getType() == FieldType.ARRAY || 
							field.getType() == FieldType.DOCUMENT || field.getType() == FieldType.CODE_WITH_SCOPE)
						embeddedDocFields.add(fieldName); // Remembered for the JSON warning in completed()
				}
			}
			
			csvPrinter.printRecord(values);
		}
		catch (IOException ex)
		{
			// Returning false with the message in refErrMsg[0] passes the failure to the caller of
			// apply.
			refErrMsg[0] = 	"[" + dbName + "." + collName + "@" + serverDescription + "] : \n" +
							"Couldn't write to export file " + targetFile;
			return false;
		}
		return true;
	}
	
	/**
	 * This will perform disposal logic: Close the result file etc.
	 * 
	 * There are two things that need to be disposed:
	 * (1) The {@link #csvPrinter} AND
	 * (2) The {@link #exportWriter}
	 *
	 */
	protected boolean dispose(String refErrMsg[])
	{
		closeCursor();
		
		// The printer and the writer are closed in separate steps so that each failure gets its
		// own message; if both fail, the second message replaces the first.
		boolean retVal = true;
		try
		{
			if (csvPrinter != null)
			{
				csvPrinter.close();
				// A successful printer close returns here, so the writer step below runs only when
				// no printer was created or when closing the printer threw.
				return true;
			}
		}
		catch (IOException ex)
		{
			refErrMsg[0] = "[" + dbName + "." + collName + "@" + serverDescription + "] : \n" + 
					"Couldn't properly close CSV writer for export file " + targetFile;
			retVal = false;
		}
		
		try
		{
			if (exportWriter != null)
				exportWriter.close();
		}
		catch (IOException ex)
		{
			refErrMsg[0] = "[" + dbName + "." + collName + "@" + serverDescription + "] : \n" +
							"Couldn't properly close export file " + targetFile;
			retVal = false;
		}
			
		return retVal;
	}
	
	@Override
	protected void completed()
	{
		// Example: embedded documents found in address and then tags give a warning whose last
		// line reads address, tags.
		if (embeddedDocFields.size() > 0)
		{
			StringBuilder warning = new StringBuilder();
			warning.append("The CSV output contains JSON text because the following fields\n");
			warning.append("were found to contain embedded documents:\n\n");
			boolean isFirst = true;
			for (String field: embeddedDocFields)
			{
				if (!isFirst)
					warning.append(", ");
				else
					isFirst = false;
				warning.append(field);				
			}
			result.setWarning(warning.toString());
		}
		
		// The warning is placed on the result before the base class's completion handling runs.
		super.completed();
	}	
}
