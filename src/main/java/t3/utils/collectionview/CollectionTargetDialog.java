/*
 * Asks what an import or a copy does with documents whose _id already exists and, when connections
 * are passed in, which connection, database and collection to use as the other side. The combos
 * for connection, database and collection are built only when the list of connections is not
 * empty. Their database and collection lists follow the selected connection and the typed database
 * name, and collection names are fetched asynchronously. okPressed checks the entries and copies
 * them into fields, and the getters read those fields after the dialog has closed.
 */
package t3.utils.collectionview;

import java.util.Arrays;
import java.util.List;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

import t3.utils.connman.Connection;
import t3.utils.export.DocumentInsertionMode;
import t3.utils.swt.DpiGridDataFactory;
import t3.utils.swt.DpiGridLayoutFactory;

/**
 * Asks what an import or a copy does with a document whose _id is already in the target; with
 * connections given, also for a collection of one of them (picked or typed in), and for a copy
 * whether the indexes go along and the target is emptied first.
 */
public class CollectionTargetDialog extends Dialog
{
	/**
	 * okPressed maps the mode combo's selection index onto this array, so MODE_NAMES must list its
	 * entries in the declaration order of DocumentInsertionMode; the combo may offer fewer names
	 * than there are modes, but never more.
	 */
	private static final DocumentInsertionMode[] MODES = DocumentInsertionMode.values();
	private static final String[] MODE_NAMES = { "Abort at the first existing _id", "Skip the document",
			"Overwrite the existing document", "Insert it with a new _id", "Insert every document with a new _id",
			"Drop the collection first" };

	private final String title;
	private final String text;
	/**
	 * An empty list hides the connection, database and collection rows; okPressed then leaves the
	 * chosen connection and names unset.
	 */
	private final List<Connection> connections;
	private final boolean isCopy;
	private Combo cmbConnection;
	private Combo cmbDatabase;
	private Combo cmbCollection;
	private Combo cmbMode;
	private Button btnIndexes;
	private Button btnTruncate;
	/**
	 * The choices are copied here in okPressed while the widgets still exist, so the getters below
	 * give meaningful values only after OK was pressed.
	 */
	private Connection connection;
	private String databaseName;
	private String collectionName;
	private DocumentInsertionMode mode;
	private boolean isCopyIndexes;
	private boolean isTruncate;

	/**
	 * @param connections the open connections to choose a collection from, none to choose none
	 */
	public CollectionTargetDialog(Shell parentShell, String title, String text, List<Connection> connections, boolean isCopy)
	{
		super(parentShell);
		this.title = title;
		this.text = text;
		this.connections = connections;
		this.isCopy = isCopy;
	}

	@Override
	protected void configureShell(Shell shell)
	{
		super.configureShell(shell);
		shell.setText(title);
	}

	@Override
	protected Control createDialogArea(Composite parent)
	{
		Composite area = (Composite) super.createDialogArea(parent);
		area.setLayout(DpiGridLayoutFactory.swtDefaults().numColumns(2).margins(10, 10).create());
		Label lblText = new Label(area, SWT.NONE);
		lblText.setText(text);
		lblText.setLayoutData(DpiGridDataFactory.swtDefaults().span(2, 1).create());
		// With connections, the first one is preselected and its database names are offered at
		// once; the Selection listener replaces them whenever another connection is picked.
		if (!connections.isEmpty())
		{
			cmbConnection = createCombo(area, "Connection:", SWT.READ_ONLY);
			// Database and collection are editable combos, so a name that does not exist yet can
			// be typed as the target.
			cmbDatabase = createCombo(area, "Database:", SWT.NONE);
			cmbCollection = createCombo(area, "Collection:", SWT.NONE);
			connections.forEach(c -> cmbConnection.add(c.getShortString()));
			cmbConnection.addListener(SWT.Selection, e -> cmbDatabase.setItems(getConnection().getDatabaseNames().toArray(new String[0])));
			// Modify fires on every keystroke as well as on picking an entry, which is why
			// fillCollections checks the name before asking for anything.
			cmbDatabase.addListener(SWT.Modify, e -> fillCollections());
			cmbConnection.select(0);
			// select(0) fires no Selection event, so the first connection's databases are filled
			// in here explicitly.
			cmbDatabase.setItems(getConnection().getDatabaseNames().toArray(new String[0]));
		}
		cmbMode = createCombo(area, "Existing _id:", SWT.READ_ONLY);
		// a collection to collection job does not drop its target (a copy can empty it instead)
		cmbMode.setItems(connections.isEmpty() ? MODE_NAMES : Arrays.copyOf(MODE_NAMES, MODE_NAMES.length - 1));
		// Preselects overwriting by its ordinal, which is also its index in the combo because
		// MODE_NAMES follows the enum's order.
		cmbMode.select(DocumentInsertionMode.OVERWRITE_EXISTING.ordinal());
		if (isCopy)
		{
			btnIndexes = new Button(area, SWT.CHECK);
			btnIndexes.setText("Copy the indexes");
			// The indexes go along unless unticked; removing the target's documents first has to
			// be ticked.
			btnIndexes.setSelection(true);
			btnIndexes.setLayoutData(DpiGridDataFactory.swtDefaults().span(2, 1).create());
			btnTruncate = new Button(area, SWT.CHECK);
			btnTruncate.setText("Remove the target's documents first");
			btnTruncate.setLayoutData(DpiGridDataFactory.swtDefaults().span(2, 1).create());
		}
		return area;
	}

	/**
	 * Adds a label and a combo as one row of the two-column grid, and always adds SWT.DROP_DOWN to
	 * the given style.
	 */
	private static Combo createCombo(Composite parent, String label, int style)
	{
		new Label(parent, SWT.NONE).setText(label);
		Combo combo = new Combo(parent, SWT.DROP_DOWN | style);
		combo.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).grab(true, false).hint(250, SWT.DEFAULT).create());
		return combo;
	}

	/**
	 * The collection names are read off the UI thread; the combo's list is filled once they arrive.
	 */
	private void fillCollections()
	{
		String dbName = cmbDatabase.getText();
		// Only names of databases the selected connection already lists cause a lookup, so a
		// half-typed name such as "sh" for "shop" sends no request.
		if (dbName.isEmpty() || !getConnection().getDatabaseNames().contains(dbName)) return;
		Display display = cmbCollection.getDisplay();
		// The names come back through a callback that may run on another thread, so the combo is
		// changed only inside Display.asyncExec.
		getConnection().getCollectionNames(dbName, false, names ->
		{
			display.asyncExec(() ->
			{
				// The answer is dropped if the dialog has closed or the database text has changed
				// since the request, so a slow reply for an older name cannot overwrite the list
				// for the current one.
				if (!cmbCollection.isDisposed() && dbName.equals(cmbDatabase.getText()))
				{
					// setItems clears the combo's text, so the collection name typed so far is
					// saved and put back.
					String typed = cmbCollection.getText();
					cmbCollection.setItems(names.toArray(new String[0]));
					cmbCollection.setText(typed);
				}
			});
			return null;
		});
	}

	@Override
	protected void okPressed()
	{
		// Names are required only when the target combos exist; both are trimmed, and an empty one
		// shows an error and returns without super.okPressed, which keeps the dialog open.
		if (cmbConnection != null)
		{
			databaseName = cmbDatabase.getText().trim();
			collectionName = cmbCollection.getText().trim();
			if (databaseName.isEmpty() || collectionName.isEmpty())
			{
				MessageDialog.openError(getShell(), title, databaseName.isEmpty() ? "Enter the database." : "Enter the collection.");
				return;
			}
			// Stored while the combo still exists, so getConnection keeps working after the dialog
			// has closed.
			connection = getConnection();
		}
		mode = MODES[cmbMode.getSelectionIndex()];
		// Without the checkboxes the dialog was not for a copy, and both flags are false.
		isCopyIndexes = btnIndexes != null && btnIndexes.getSelection();
		isTruncate = btnTruncate != null && btnTruncate.getSelection();
		super.okPressed();
	}

	public Connection getConnection()
	{
		// Before OK the connection comes from the combo's current selection, which the listeners
		// in createDialogArea rely on; after OK the connection stored by okPressed is given.
		return connection != null ? connection : connections.get(cmbConnection.getSelectionIndex());
	}

	public String getDatabaseName()
	{
		return databaseName;
	}

	public String getCollectionName()
	{
		return collectionName;
	}

	public DocumentInsertionMode getMode()
	{
		return mode;
	}

	public boolean isCopyIndexes()
	{
		return isCopyIndexes;
	}

	public boolean isTruncate()
	{
		return isTruncate;
	}
}
