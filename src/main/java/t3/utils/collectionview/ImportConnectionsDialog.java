/*
 * Lets the user pick one of the connection manager's external import sources, lists the
 * connections read from that source's settings file in a check table, and saves the checked ones.
 * The combo's items are added in the order of sources, so the combo's selection index is also the
 * index into sources, which getSource relies on. Picking a source rereads its usual settings file,
 * and Choose File rereads from a file the user picks. OK collects the ConnectionInfo stored on
 * each checked row and hands the list to importConnections. numImported is set only when that save
 * succeeds.
 */
package t3.utils.collectionview;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

import t3.utils.connman.ConnectionInfo;
import t3.utils.connman.ConnectionManager;
import t3.utils.connman.ConnectionManagerException;
import t3.utils.connman.ExternalImportSource;
import t3.utils.swt.DpiGridDataFactory;
import t3.utils.swt.DpiGridLayoutFactory;

/**
 * Imports the connections saved by another tool: lists the registered sources, the connections
 * found in the chosen source's settings file (in its usual place, or a file the user picks), and
 * adds the checked ones to the saved connections.
 */
public class ImportConnectionsDialog extends Dialog
{
	private final ConnectionManager connectionManager;
	/**
	 * Fixed at construction; its order gives the combo's item order, so index i in the combo is
	 * sources.get(i).
	 */
	private final List<ExternalImportSource> sources;
	private Combo cmbSource;
	private Label lblFile;
	private Table tblConnections;
	/**
	 * Stays 0 unless okPressed reaches the end, so a cancelled or failed import reports 0.
	 */
	private int numImported;

	public ImportConnectionsDialog(Shell parentShell, ConnectionManager connectionManager)
	{
		super(parentShell);
		this.connectionManager = connectionManager;
		this.sources = connectionManager.getExternalImportSources();
	}

	/**
	 * @return how many connections were added, once the dialog closed with OK
	 */
	public int getNumImported()
	{
		return numImported;
	}

	@Override
	protected void configureShell(Shell shell)
	{
		super.configureShell(shell);
		shell.setText("Import Connections");
	}

	@Override
	protected boolean isResizable()
	{
		return true;
	}

	@Override
	protected Control createDialogArea(Composite parent)
	{
		Composite area = (Composite) super.createDialogArea(parent);
		// Three columns hold the label, combo and button on the first row; the file label and the
		// table below each span all three.
		area.setLayout(DpiGridLayoutFactory.swtDefaults().numColumns(3).create());

		new Label(area, SWT.NONE).setText("Import from:");
		cmbSource = new Combo(area, SWT.READ_ONLY);
		cmbSource.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).grab(true, false).create());
		sources.forEach(source -> cmbSource.add(source.getName()));
		// Passing null rereads the source's usual settings file, so a file chosen earlier is
		// dropped whenever the source changes.
		cmbSource.addListener(SWT.Selection, e -> read(null));
		Button btnFile = new Button(area, SWT.PUSH);
		btnFile.setText("Choose File...");
		btnFile.addListener(SWT.Selection, e -> chooseFile());

		lblFile = new Label(area, SWT.WRAP);
		// The width hint of 500 makes a long path or error message wrap instead of widening the
		// dialog.
		lblFile.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).grab(true, false).span(3, 1).hint(500, SWT.DEFAULT).create());

		tblConnections = new Table(area, SWT.CHECK | SWT.BORDER | SWT.FULL_SELECTION | SWT.V_SCROLL);
		tblConnections.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).grab(true, true).span(3, 1).hint(SWT.DEFAULT, 200).create());
		tblConnections.setHeaderVisible(true);
		for (String title : new String[] { "Name", "Servers", "User", "SSH" })
		{
			TableColumn column = new TableColumn(tblConnections, SWT.NONE);
			column.setText(title);
			column.setWidth(130);
		}

		// With no sources, nothing is selected and read is not called, because getSource would
		// then call sources.get(-1).
		if (!sources.isEmpty())
		{
			cmbSource.select(0);
			read(null);
		}
		return area;
	}

	private ExternalImportSource getSource()
	{
		// Precondition: a source is selected; an index of -1 makes the list throw
		// IndexOutOfBoundsException.
		return sources.get(cmbSource.getSelectionIndex());
	}

	private void chooseFile()
	{
		// Returns when no source is selected, so getSource below is never reached with index -1.
		if (cmbSource.getSelectionIndex() < 0) return;
		FileDialog dialog = new FileDialog(getShell(), SWT.OPEN);
		dialog.setText("Settings File of " + getSource().getName());
		// The source's own pattern is the first filter, and "*" lets the user pick a file with any
		// name.
		dialog.setFilterExtensions(new String[] { getSource().getFileNamePattern(), "*" });
		String file = dialog.open();
		if (file != null)
		{
			read(Paths.get(file));
		}
	}

	/**
	 * Lists the connections of the chosen source's settings file, or of the file in its usual place
	 * when file is null; a file that can't be read lists none and says why.
	 */
	private void read(Path file)
	{
		// Cleared before reading, so a failed read leaves an empty table rather than the rows of
		// the previous source.
		tblConnections.removeAll();
		ExternalImportSource source = getSource();
		try
		{
			List<ConnectionInfo> infos = connectionManager.readExternalConnections(source, file);
			// Shows the count and the path that was read: the chosen file, otherwise
			// source.findSettingsFile(); three entries give "3 connections found in " followed by
			// that path.
			lblFile.setText(infos.size() + " connections found in " + (file != null ? file : source.findSettingsFile()));
			for (ConnectionInfo info : infos)
			{
				TableItem item = new TableItem(tblConnections, SWT.NONE);
				// okPressed reads the ConnectionInfo back from here, so each row carries its own
				// settings.
				item.setData(info);
				// Every row starts checked, so pressing OK at once imports all the connections
				// found.
				item.setChecked(true);
				// The User column stays blank unless authentication is on, and the SSH column
				// shows user@host:port only when a tunnel is used, e.g. "admin@gate:22".
				item.setText(new String[] { info.getName(), info.toShortString(), info.isUseAuthentication() ? info.getUserName() : "",
							info.isUseSSH() ? info.getSshUserName() + "@" + info.getSshAddress() + ":" + info.getSshPort() : "" });
			}
		}
		catch (ConnectionManagerException ex)
		{
			// The exception message takes the label's place, and the table stays empty from the
			// clear above.
			lblFile.setText(ex.getMessage());
		}
		// Relayout is needed because the label's wrapped height changes with its text.
		lblFile.getParent().layout();
	}

	@Override
	protected void okPressed()
	{
		List<ConnectionInfo> chosen = new ArrayList<>();
		// Rows are visited in table order, which is the order the source's file listed them.
		for (TableItem item : tblConnections.getItems())
		{
			if (item.getChecked())
			{
				chosen.add((ConnectionInfo) item.getData());
			}
		}
		try
		{
			// With no row checked, an empty list is still passed.
			connectionManager.importConnections(chosen);
		}
		catch (IOException ex)
		{
			// The dialog stays open after the error, so the user can retry or cancel, and
			// numImported is not set.
			MessageDialog.openError(getShell(), "Import Connections", "The connections could not be saved:\n\n" + ex.getMessage());
			return;
		}
		// Counts the checked rows handed over, not what the manager may have stored.
		numImported = chosen.size();
		super.okPressed();
	}
}
