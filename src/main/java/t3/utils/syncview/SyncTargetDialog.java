/*
 * Lets the user pick a target for a comparison in three steps: a connection, then one of its
 * databases, then one of that database's collections. Each choice clears and refills the combos
 * below it. The dialog area selects the first connection and loads its databases at once.
 * Collection names arrive asynchronously from the connection and are applied on the UI thread only
 * if the chosen database has not changed meanwhile. OK stays disabled until a collection is
 * selected, and okPressed copies the three choices into fields that the getters return after the
 * dialog closes.
 */
package t3.utils.syncview;

import java.util.List;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

import t3.utils.connman.Connection;
import t3.utils.swt.DpiGridDataFactory;
import t3.utils.swt.DpiGridLayoutFactory;

/**
 * Asks for the target of a comparison: a collection of one of the open connections.
 */
public class SyncTargetDialog extends Dialog {
	/**
	 * Used only for the label text; the dialog never reads the source collection itself.
	 */
	private final String source;
	private final List<Connection> connections;
	private Combo cmbConnection;
	private Combo cmbDatabase;
	private Combo cmbCollection;
	/**
	 * These three are set only in okPressed, so after Cancel the getters return null.
	 */
	private Connection connection;
	private String databaseName;
	private String collectionName;

	/**
	 * @param source      the source collection, as shown to the user
	 * @param connections the open connections, the source's first
	 */
	public SyncTargetDialog(Shell parentShell, String source, List<Connection> connections) {
		super(parentShell);
		this.source = source;
		this.connections = connections;
	}

	@Override
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		shell.setText("Compare and Sync");
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite area = (Composite) super.createDialogArea(parent);
		area.setLayout(DpiGridLayoutFactory.swtDefaults().numColumns(2).margins(10, 10).create());
		Label lblSource = new Label(area, SWT.NONE);
		lblSource.setText("Compare " + source + " with:");
		lblSource.setLayoutData(DpiGridDataFactory.swtDefaults().span(2, 1).create());
		cmbConnection = createCombo(area, "Connection:");
		cmbDatabase = createCombo(area, "Database:");
		cmbCollection = createCombo(area, "Collection:");
		// Combo entries follow the list order, so a combo index is also an index into connections.
		connections.forEach(c -> cmbConnection.add(c.getShortString()));
		cmbConnection.addListener(SWT.Selection, e -> fillDatabases());
		cmbDatabase.addListener(SWT.Selection, e -> fillCollections());
		cmbCollection.addListener(SWT.Selection, e -> updateOkButton());
		// A programmatic select fires no Selection event in SWT, so the databases are filled by a
		// direct call. With an empty connections list nothing is selected and the database combo
		// stays empty.
		cmbConnection.select(0);
		fillDatabases();
		return area;
	}

	private static Combo createCombo(Composite parent, String label) {
		new Label(parent, SWT.NONE).setText(label);
		Combo combo = new Combo(parent, SWT.DROP_DOWN | SWT.READ_ONLY);
		combo.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).grab(true, false).hint(250, SWT.DEFAULT).create());
		return combo;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		super.createButtonsForButtonBar(parent);
		// The button bar is built after createDialogArea, so earlier updateOkButton calls find no
		// button. This call disables OK, because no collection is chosen yet.
		updateOkButton();
	}

	private void fillDatabases() {
		cmbDatabase.removeAll();
		cmbCollection.removeAll();
		// Index -1 means no connection is selected, e.g. when the list is empty; the database
		// combo then stays empty.
		if (cmbConnection.getSelectionIndex() >= 0) {
			connections.get(cmbConnection.getSelectionIndex()).getDatabaseNames().forEach(cmbDatabase::add);
		}
		updateOkButton();
	}

	/**
	 * The collection names are read off the UI thread; the combo is filled once they arrive.
	 */
	private void fillCollections() {
		cmbCollection.removeAll();
		updateOkButton();
		// The connection and database name are read now, on the UI thread, before the asynchronous
		// call; dbName is kept to check the reply later.
		Connection selected = connections.get(cmbConnection.getSelectionIndex());
		String dbName = cmbDatabase.getText();
		selected.getCollectionNames(dbName, false, names -> {
			cmbCollection.getDisplay().asyncExec(() -> {
				// The reply may come after the dialog closed or after the user picked another
				// database; in either case the stale names are dropped.
				if (!cmbCollection.isDisposed() && dbName.equals(cmbDatabase.getText())) {
					cmbCollection.setItems(names.toArray(new String[0]));
				}
			});
			return null;
		});
	}

	private void updateOkButton() {
		// getButton returns null until the button bar exists.
		if (getButton(IDialogConstants.OK_ID) != null) {
			getButton(IDialogConstants.OK_ID).setEnabled(cmbCollection.getSelectionIndex() >= 0);
		}
	}

	@Override
	protected void okPressed() {
		// The combos are read here because super.okPressed closes the dialog and disposes them.
		connection = connections.get(cmbConnection.getSelectionIndex());
		databaseName = cmbDatabase.getText();
		collectionName = cmbCollection.getText();
		super.okPressed();
	}

	public Connection getConnection() {
		return connection;
	}

	public String getDatabaseName() {
		return databaseName;
	}

	public String getCollectionName() {
		return collectionName;
	}
}
