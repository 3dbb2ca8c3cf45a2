/*
 * Shows the stored functions of one database in a two-pane SWT composite and edits them through a
 * controller. Each button handler reads the list selection or the name field and makes one
 * asynchronous controller call. Its callback updates widgets only after checking the composite is
 * not disposed, since the view may be closed before the answer arrives. openedName ties the editor
 * to a stored name. Opening, saving, renaming and removing keep it in step, and save uses it to
 * decide whether overwriting needs a question.
 */
package t3.utils.storedjs;

import java.text.DateFormat;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Supplier;

import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

import t3.utils.connman.Connection;
import t3.utils.editors.json.JsonEditor;
import t3.utils.swt.DpiGridDataFactory;
import t3.utils.swt.DpiGridLayoutFactory;

/**
 * The stored functions of a database: their list on the left, the function opened in an editor on
 * the right. Every controller call is made on the UI thread, where its callbacks also run.
 */
public class StoredJSView extends Composite {

	/**
	 * Template put in the editor for a new function; nothing is stored until Save.
	 */
	private static final String NEW_FUNCTION_BODY = "function () {\n    \n}\n";

	private final StoredJSManagementController controller = new MongoStoredJSManagementController();
	private final Connection connection;
	private final String databaseName;
	/**
	 * Kept so askOnUiThread can reach the display when it is called from a thread other than the
	 * UI thread.
	 */
	private final Display display;

	private final org.eclipse.swt.widgets.List lstFunctions;
	private final Label lblListRead;
	private final Text txtName;
	private final JsonEditor editor;
	private final Label lblMessage;

	/**
	 * The name of the function in the editor as it is stored, or null for a function not saved yet.
	 */
	private String openedName = null;

	public StoredJSView(Composite parent, Connection connection, String databaseName) {
		super(parent, SWT.NONE);
		this.connection = connection;
		this.databaseName = databaseName;
		display = getDisplay();
		setLayout(DpiGridLayoutFactory.swtDefaults().margins(0, 0).create());

		SashForm sash = new SashForm(this, SWT.HORIZONTAL);
		sash.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).grab(true, true).create());

		Composite left = new Composite(sash, SWT.NONE);
		left.setLayout(DpiGridLayoutFactory.swtDefaults().numColumns(4).create());
		Label lblTitle = new Label(left, SWT.NONE);
		lblTitle.setText("Stored functions of " + databaseName + ":");
		lblTitle.setLayoutData(DpiGridDataFactory.swtDefaults().span(4, 1).create());
		// MULTI selection lets Remove act on several names, while opening and renaming require
		// exactly one.
		lstFunctions = new org.eclipse.swt.widgets.List(left, SWT.MULTI | SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL);
		lstFunctions.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).span(4, 1).grab(true, true).create());
		// DefaultSelection fires on a double-click or Enter on an item.
		lstFunctions.addListener(SWT.DefaultSelection, e -> openSelected());
		lblListRead = new Label(left, SWT.NONE);
		lblListRead.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).span(4, 1).grab(true, false).create());
		addButton(left, "Refresh", this::refresh);
		addButton(left, "New...", this::newFunction);
		addButton(left, "Rename...", this::renameSelected);
		addButton(left, "Remove", this::removeSelected);

		Composite right = new Composite(sash, SWT.NONE);
		right.setLayout(DpiGridLayoutFactory.swtDefaults().numColumns(3).create());
		new Label(right, SWT.NONE).setText("Name:");
		txtName = new Text(right, SWT.BORDER);
		txtName.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).grab(true, false).create());
		addButton(right, "Save", this::save);
		editor = new JsonEditor(right, SWT.NONE, 10);
		editor.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).span(3, 1).grab(true, true).create());
		lblMessage = new Label(right, SWT.WRAP);
		lblMessage.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).span(3, 1).grab(true, false).create());
		// Weights 1 and 3 give the list a quarter of the width and the editor three quarters.
		sash.setWeights(new int[] { 1, 3 });

		// Fills the list at once; the editor stays empty until a function is opened or created.
		refresh();
	}

	private static void addButton(Composite parent, String text, Runnable action) {
		Button button = new Button(parent, SWT.PUSH);
		button.setText(text);
		button.addListener(SWT.Selection, e -> action.run());
	}

	/**
	 * Reads the names of the stored functions anew.
	 */
	public void refresh() {
		controller.asyncGetFunctionNameList(connection, databaseName, (names, readAt) -> {
			// The composite may be disposed before the callback runs, and touching its widgets
			// then would throw.
			if (isDisposed()) return;
			lstFunctions.setItems(names.toArray(new String[0]));
			// Example: three names give "3 functions, read at " plus the local time; exactly one
			// name gives the singular form.
			lblListRead.setText(names.size() + (names.size() == 1 ? " function, read at " : " functions, read at ")
					+ DateFormat.getTimeInstance().format(readAt));
		}, this::showError);
	}

	private void openSelected() {
		String[] selection = lstFunctions.getSelection();
		// Several selected items, or none, make a double-click do nothing.
		if (selection.length != 1) return;
		String name = selection[0];
		controller.asyncGetFunctionBody(connection, databaseName, name, body -> {
			if (isDisposed()) return;
			// openedName changes only after the body arrives, so a failed read leaves the previous
			// function and its name in the editor.
			openedName = name;
			txtName.setText(name);
			editor.getDocument().set(body);
			lblMessage.setText("");
		}, this::showError);
	}

	/**
	 * Asks for the name of a new function and opens an empty one if no function has that name.
	 */
	private void newFunction() {
		String name = askName("New Function", "Name of the new function:", "");
		if (name == null) return;
		controller.asyncFunctionExists(connection, databaseName, name, exists -> {
			if (isDisposed()) return;
			if (exists) {
				showError("A function named '" + name + "' already exists.");
				return;
			}
			// A null openedName makes the first save of this function ask before overwriting one
			// that was created under the same name in the meantime.
			openedName = null;
			txtName.setText(name);
			editor.getDocument().set(NEW_FUNCTION_BODY);
			lblMessage.setText("");
		}, this::showError);
	}

	/**
	 * Saves the editor's function under the name given. A body that does not parse is not saved;
	 * its errors are shown with their lines.
	 */
	private void save() {
		String name = txtName.getText().trim();
		if (name.isEmpty()) {
			lblMessage.setText("Enter a name for the function.");
			return;
		}
		// The function opened is overwritten silently; any other name already taken is asked for.
		Supplier<Boolean> overwrite = name.equals(openedName) ? null
				: () -> askOnUiThread("Save Function", "A function named '" + name + "' already exists. Overwrite it?");
		// The editor text is sent as it is. On success openedName takes the saved name, so saving
		// again under that name no longer asks.
		controller.asyncSaveFunction(connection, databaseName, name, editor.getDocument().get(), overwrite, saved -> {
			if (isDisposed()) return;
			if (saved) {
				openedName = name;
				lblMessage.setText("Saved " + name + ".");
				refresh();
			} else {
				lblMessage.setText("Not saved.");
			}
		}, errMsg -> {
			if (isDisposed()) return;
			// Save errors go to the wrapping label rather than a dialog. layout(true, true)
			// re-lays out the view so a message of several lines gets room.
			lblMessage.setText(errMsg);
			layout(true, true);
		});
	}

	private void renameSelected() {
		String[] selection = lstFunctions.getSelection();
		if (selection.length != 1) return;
		String oldName = selection[0];
		String newName = askName("Rename Function", "New name of '" + oldName + "':", oldName);
		// Cancel or an unchanged name makes no controller call.
		if (newName == null || newName.equals(oldName)) return;
		controller.asyncRenameFunction(connection, databaseName, oldName, newName,
				() -> askOnUiThread("Rename Function", "A function named '" + newName + "' already exists. Overwrite it?"),
				renamed -> {
					if (isDisposed()) return;
					// The editor follows the rename only when it holds the renamed function. The
					// list is refreshed even when the overwrite was declined.
					if (renamed && oldName.equals(openedName)) {
						openedName = newName;
						txtName.setText(newName);
					}
					refresh();
				}, this::showError);
	}

	private void removeSelected() {
		List<String> names = Arrays.asList(lstFunctions.getSelection());
		if (names.isEmpty()) return;
		// Example: selecting only "a" gives "the function 'a'", and selecting three names gives "3
		// functions".
		String what = names.size() == 1 ? "the function '" + names.get(0) + "'" : names.size() + " functions";
		if (!MessageDialog.openConfirm(getShell(), "Remove Functions", "Remove " + what + "?")) return;
		controller.asyncRemoveFunctionList(connection, databaseName, names, () -> {
			if (isDisposed()) return;
			// If the open function was removed, openedName is cleared so a later Save treats it as
			// new; the editor keeps its text.
			if (names.contains(openedName)) openedName = null;
			refresh();
		}, this::showError);
	}

	/**
	 * The name entered, or null if the dialog was cancelled.
	 */
	private String askName(String title, String message, String initial) {
		InputDialog dialog = new InputDialog(getShell(), title, message, initial,
				text -> text.trim().isEmpty() ? "Enter a name." : null);
		return dialog.open() == Window.OK ? dialog.getValue().trim() : null;
	}

	/**
	 * Asks a question on the UI thread from the worker thread that runs a command.
	 */
	private boolean askOnUiThread(String title, String question) {
		// The answer stays false when the display or the view is gone, so a closed view declines
		// the overwrite. syncExec blocks the calling thread until the user answers.
		AtomicBoolean answer = new AtomicBoolean(false);
		if (!display.isDisposed()) {
			display.syncExec(() -> answer.set(!isDisposed() && MessageDialog.openQuestion(getShell(), title, question)));
		}
		return answer.get();
	}

	private void showError(String errMsg) {
		if (!isDisposed()) MessageDialog.openError(getShell(), "Stored Functions", errMsg);
	}
}
