package t3.utils.mongodb.importexport;

import com.mongodb.BasicDBObject;
import com.mongodb.DBCursor;
import com.mongodb.MongoClient;

import java.io.StringWriter;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

import t3.utils.export.ExportFormat;
import t3.utils.export.JsonOptions;
import t3.utils.mongodb.query.DocumentRetriever;

/**
 * Exports a set of documents as JSON text to the clipboard. The text is collected in memory and
 * handed to the clipboard on the UI thread in {@link #dispose(String[])}.
 */
public class DocumentExporterToJsonClipboard extends DocumentExporterToJsonFile
{
	// Exists from construction on, so writing works whether or not openTargetFile() is called.
	protected final StringWriter stringWriter = new StringWriter();

	protected final Shell shell;

	public DocumentExporterToJsonClipboard(MongoClient importFromClient, String serverDescription,
			String selectedDbName, String selectedCollName,
			BasicDBObject query, BasicDBObject projection, BasicDBObject sort,
			int skip, int limit,
			DocumentRetriever.Callbacks callbacks, ExportFormat targetFormat, JsonOptions jsonOptions,
			Shell shell)
	{
		super(importFromClient, serverDescription, selectedDbName, selectedCollName,
			  query, projection, sort, skip, limit,
			  callbacks, "", targetFormat, jsonOptions);
		this.shell = shell;
		exportWriter = stringWriter;
	}

	public DocumentExporterToJsonClipboard(MongoClient importFromClient,
			String serverDescription, String selectedDbName, String selectedCollName, DBCursor cursor,
			DocumentRetriever.Callbacks callbacks, ExportFormat targetFormat, JsonOptions jsonOptions, Shell shell)
	{
		super(importFromClient, serverDescription, selectedDbName, selectedCollName,
			  cursor, callbacks, "", targetFormat, jsonOptions);
		this.shell = shell;
		exportWriter = stringWriter;
	}

	/**
	 * The output goes to memory; the empty target file name is never opened.
	 */
	@Override
	protected boolean openTargetFile()
	{
		return true;
	}

	/**
	 * Closes the cursor and copies the collected text to the clipboard. The clipboard can only be
	 * used on the UI thread, so the copy is queued there; a failure there is shown in a dialog.
	 */
	@Override
	protected boolean dispose(String[] refErrMsg)
	{
		closeCursor();

		try
		{
			final String txt = stringWriter.toString();
			final Display display = shell.getDisplay();
			display.asyncExec(new Runnable()
			{
				public void run()
				{
					Clipboard cb = null;
					try
					{
						cb = new Clipboard(display);
						// If the export produced no text, the clipboard is left as it was.
						if (!txt.isEmpty())
							cb.setContents(new Object[] { txt }, new Transfer[] { TextTransfer.getInstance() });
					}
					catch (Throwable t)
					{
						MessageDialog.openError(shell, "Export Documents", "Couldn't export to clipboard:\n" + t.getMessage());
					}
					finally
					{
						if (cb != null)
							cb.dispose();
					}
				}
			});
			return true;
		}
		catch (Exception ex)
		{
			refErrMsg[0] = "Couldn't export to clipboard:\n" + ex.getMessage();
			return false;
		}
	}
}
