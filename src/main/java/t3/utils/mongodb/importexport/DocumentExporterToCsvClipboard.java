/*
 * Sends a CSV export to the system clipboard instead of to a file. openTargetFile points the
 * inherited CSV printer at an in-memory StringWriter, and the inherited run and writeOutDocument
 * fill it one document at a time. dispose then flushes the text and hands it to the SWT clipboard
 * on the UI thread. The empty target file name given to the parent is never opened, because
 * openTargetFile is overridden.
 */
package t3.utils.mongodb.importexport;

import com.mongodb.BasicDBObject;
import com.mongodb.DBCursor;
import com.mongodb.MongoClient;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.StringWriter;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVPrinter;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

import t3.utils.export.CsvOptions;
import t3.utils.mongodb.query.DocumentRetriever;

public class DocumentExporterToCsvClipboard extends DocumentExporterToCsvFile
{
	protected StringWriter stringWriter;
	
	/**
	 * Used only in dispose, both to reach the Display for the UI-thread hand-off and as the parent
	 * of the error dialog.
	 */
	protected final Shell shell;
	
	public DocumentExporterToCsvClipboard(MongoClient importFromClient, String serverDescription, 
		   String selectedDbName, String selectedCollName, 
		   BasicDBObject query, BasicDBObject projection, BasicDBObject sort,
		   int initialBatchSize, int limit,
		   DocumentRetriever.Callbacks callbacks, CsvOptions csvOptions, 
		   Shell shell)
	{
		super(importFromClient, serverDescription, selectedDbName, selectedCollName, 
			  query, projection, sort, initialBatchSize, limit,
			  callbacks, csvOptions, "");
		
		this.shell = shell;
	}
	
	public DocumentExporterToCsvClipboard(MongoClient importFromClient, 
			String serverDescription, String selectedDbName, String selectedCollName, DBCursor cursor,
			DocumentRetriever.Callbacks callbacks, CsvOptions csvOptions, Shell shell)
	{
		super(importFromClient, serverDescription, selectedDbName, selectedCollName,
			  cursor, callbacks, csvOptions, "");
		
		this.shell = shell;
	}
	
	@Override
	protected boolean openTargetFile(CSVFormat csvFormat)
	{
		// A new StringWriter is made on each call and is the buffer that dispose reads;
		// BufferedWriter output reaches it only after a flush.
		stringWriter = new StringWriter();
		exportWriter = new BufferedWriter(stringWriter);
		try
		{
			csvPrinter = new CSVPrinter(exportWriter, csvFormat);
			return true;
		} 
		catch (IOException ex)
		{
			return false;
		}
	}	

	/**
	 * Dispose-Logic: 
	 * 
	 * MongoDB-Cursor is closed first because we should get no more results.
	 * 
	 * Next, the CSV text is taken from the StringWriter and written to the clipboard.
	 * This is done on the UI thread, hence the use of a runnable!
	 */
	
	@Override
	protected boolean dispose(String[] refErrMsg)
	{
		closeCursor();
		
		try
		{
			// Without this flush, text still held in the BufferedWriter would be missing from the
			// string taken on the next line.
			exportWriter.flush();	
			final String txt = stringWriter.toString();
			final Display display = shell.getDisplay();
			// asyncExec returns at once, so the clipboard is written later on the UI thread. txt
			// is captured first, so closing the printer below does not change what is copied.
			// Failures inside the runnable show a dialog and never reach refErrMsg.
			display.asyncExec(new Runnable()
			{
				public void run()
				{
					Clipboard cb = null;
					try
					{
						cb = new Clipboard(display);
						TextTransfer textTransfer = TextTransfer.getInstance();
						// An empty export leaves the clipboard's current contents untouched.
						if (!txt.isEmpty())
						{
							cb.setContents(new Object[] { txt },
									new Transfer[] { textTransfer });
						}
					}
					catch (Throwable t)
					{
						MessageDialog.openError(shell, "Export Documents", "Couldn't export to clipboard:\n" + t.getMessage());
						return;
					}
					finally
					{
						// Runs on both the success path and the error path, so the clipboard
						// handle is released even after the dialog.
						if (cb != null)
							cb.dispose();
					}
				}
			});
			csvPrinter.close();
			return true;
		}
		catch (Exception ex)
		{
			refErrMsg[0] = "Couldn't export to clipboard:\n" + ex.getMessage();
			return false;
		}
	}		
}
