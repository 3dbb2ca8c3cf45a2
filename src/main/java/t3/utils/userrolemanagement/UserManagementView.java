/*
 * Builds an SWT panel that shows one database's users in a table and its grantable roles in a
 * list, with buttons that drive a UserManagementController. The constructor picks the controller
 * by server version. It also wraps the display in an AsyncUiExecutor that drops any callback
 * arriving after the panel is disposed, and every controller call gets that executor. The roles
 * field and the items of lstRoles are filled together in one UI runnable and in the same order, so
 * list selection indices index roles directly. Adding, editing and dropping users end in a full
 * refresh. Granting and revoking only redraw rows from the User objects the controller changed
 * locally.
 */
package t3.utils.userrolemanagement;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

import t3.utils.Daemon3TThread;
import t3.utils.connman.Connection;
import t3.utils.docsview.AsyncUiExecutor;
import t3.utils.swt.DpiGridDataFactory;
import t3.utils.swt.DpiGridLayoutFactory;
import t3.utils.userrolemanagement.containers.Role;
import t3.utils.userrolemanagement.containers.User;

/**
 * The users of a database with their roles and custom data, and the roles that can be granted
 * there. Users are added, edited and dropped; the roles selected on the right are granted to or
 * revoked from the users selected on the left, and the users holding a selected role are listed.
 * Servers before 2.6 are handled by {@link UserManagementControllerMongoDB_2_4}, later ones by
 * {@link UserManagementControllerMongoDB_2_6}.
 */
public class UserManagementView extends Composite
{
	private final Connection connection;
	private final String databaseName;
	private final UserManagementController controller;
	private final AsyncUiExecutor executor;
	private final List<Role> roles = new ArrayList<>();

	private final Table tblUsers;
	private final org.eclipse.swt.widgets.List lstRoles;
	private final Label lblStatus;

	public UserManagementView(Composite parent, Connection connection, String databaseName)
	{
		super(parent, SWT.NONE);
		this.connection = connection;
		this.databaseName = databaseName;
		controller = connection.isVersionOrLater(2, 6) ? new UserManagementControllerMongoDB_2_6() : new UserManagementControllerMongoDB_2_4();
		Display display = getDisplay();
		// Callbacks are posted to the UI thread and skipped once the panel is disposed, so late
		// replies never touch destroyed widgets.
		executor = runnable -> display.asyncExec(() ->
		{
			if (!isDisposed()) runnable.run();
		});
		setLayout(DpiGridLayoutFactory.swtDefaults().numColumns(1).create());

		Composite buttons = new Composite(this, SWT.NONE);
		// Seven columns hold the seven buttons in one row.
		buttons.setLayout(DpiGridLayoutFactory.swtDefaults().numColumns(7).margins(0, 0).create());
		createButton(buttons, "Refresh", this::refresh);
		createButton(buttons, "Add User...", () -> editUser(null));
		createButton(buttons, "Edit User...", () ->
		{
			// Edit does nothing unless exactly one user is selected.
			if (getSelectedUsers().size() == 1) editUser(getSelectedUsers().get(0));
		});
		createButton(buttons, "Drop Users", this::dropUsers);
		createButton(buttons, "Grant Roles", this::grantRoles);
		createButton(buttons, "Revoke Roles", this::revokeRoles);
		createButton(buttons, "Show Grantees", this::showGrantees);

		SashForm sash = new SashForm(this, SWT.HORIZONTAL);
		sash.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).grab(true, true).create());
		tblUsers = new Table(sash, SWT.MULTI | SWT.FULL_SELECTION | SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL);
		tblUsers.setHeaderVisible(true);
		for (String title : new String[] { "User", "Roles", "Custom Data" })
		{
			TableColumn column = new TableColumn(tblUsers, SWT.NONE);
			column.setText(title);
			column.setWidth(200);
		}
		// DefaultSelection, a double-click or Enter on a row, edits the user stored in that row's
		// data.
		tblUsers.addListener(SWT.DefaultSelection, e -> editUser((User) ((TableItem) e.item).getData()));

		Composite rolesArea = new Composite(sash, SWT.NONE);
		rolesArea.setLayout(DpiGridLayoutFactory.swtDefaults().numColumns(1).margins(0, 0).create());
		new Label(rolesArea, SWT.NONE).setText("Roles of " + databaseName + ":");
		lstRoles = new org.eclipse.swt.widgets.List(rolesArea, SWT.MULTI | SWT.BORDER | SWT.V_SCROLL);
		lstRoles.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).grab(true, true).create());
		// The user table takes three quarters of the width and the roles list one quarter.
		sash.setWeights(new int[] { 3, 1 });

		lblStatus = new Label(this, SWT.NONE);
		lblStatus.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).grab(true, false).create());

		// The first read runs only after every widget exists, because its callbacks write to
		// lblStatus, tblUsers and lstRoles.
		refresh();
	}

	private static void createButton(Composite parent, String text, Runnable action)
	{
		Button button = new Button(parent, SWT.PUSH);
		button.setText(text);
		button.addListener(SWT.Selection, e -> action.run());
	}

	/**
	 * Reads the users and, off the UI thread, the roles that can be granted.
	 */
	public void refresh()
	{
		lblStatus.setText("Reading the users of " + databaseName + "...");
		// Users and roles are fetched independently and may arrive in either order.
		controller.getUsers(connection, databaseName, userList ->
		{
			fillUsers(userList.getUsers());
			lblStatus.setText(userList.getUsers().size() + " users in " + databaseName);
			return null;
		}, this::showError, executor);
		// The controller runs getRoles on the calling thread, so it gets its own daemon thread
		// here, and its callbacks post their UI work back through the executor.
		new Daemon3TThread(() -> controller.getRoles(connection, databaseName, true, false, list ->
		{
			executor.asyncExecOnUiThread(() ->
			{
				roles.clear();
				roles.addAll(list);
				lstRoles.setItems(list.stream().map(this::roleText).toArray(String[]::new));
			});
			return null;
		}, errMsg ->
		{
			executor.asyncExecOnUiThread(() -> showError(errMsg));
			return null;
		}), "UserManagementView::getRoles").start();
	}

	private String roleText(Role role)
	{
		// A role of this database shows its bare name; one from another database shows
		// name@database, such as read@admin.
		return role.getDatabase().equals(databaseName) ? role.getName() : role.toString();
	}

	private void fillUsers(List<User> users)
	{
		tblUsers.removeAll();
		for (User user : users)
		{
			TableItem item = new TableItem(tblUsers, SWT.NONE);
			item.setData(user);
			updateItem(item);
		}
	}

	private void updateItem(TableItem item)
	{
		User user = (User) item.getData();
		item.setText(new String[] { user.getName(),
					user.getRoles().stream().map(this::roleText).collect(Collectors.joining(", ")),
					user.getCustomData() == null ? "" : controller.getCustomDataJson(user).replaceAll("\\s*\\n\\s*", " ") });
	}

	/**
	 * Redraws every row from its User object without asking the server again, which relies on the
	 * controller having updated those objects.
	 */
	private void updateItems()
	{
		for (TableItem item : tblUsers.getItems())
		{
			updateItem(item);
		}
	}

	private List<User> getSelectedUsers()
	{
		List<User> users = new ArrayList<>();
		for (TableItem item : tblUsers.getSelection())
		{
			users.add((User) item.getData());
		}
		return users;
	}

	private List<Role> getSelectedRoles()
	{
		List<Role> selected = new ArrayList<>();
		for (int index : lstRoles.getSelectionIndices())
		{
			// The indices are valid for roles only because lstRoles was built from the same list
			// in the same order.
			selected.add(roles.get(index));
		}
		return selected;
	}

	/**
	 * Returns Void so that it fits as a Function<String, ?> failure callback; it also clears the
	 * status line.
	 */
	private Void showError(String errMsg)
	{
		lblStatus.setText("");
		MessageDialog.openError(getShell(), "Users of " + databaseName, errMsg);
		return null;
	}

	/**
	 * Adds a user (original null) or changes the original one.
	 */
	private void editUser(User original)
	{
		// The original user and the roles read so far go to the dialog, which produces the user to
		// save.
		UserDialog dialog = new UserDialog(getShell(), controller, databaseName, original, roles, !connection.isVersionOrLater(2, 6));
		if (dialog.open() != Window.OK)
		{
			return;
		}
		User user = dialog.getUser();
		com.google.common.base.Function<User, Void> success = done ->
		{
			refresh();
			return null;
		};
		if (original == null)
		{
			controller.addUser(connection, databaseName, user, success, this::showError, executor);
		}
		else
		{
			// Passing the original name lets the controller notice a rename.
			controller.updateUser(connection, databaseName, user, original.getName(), success, this::showError, executor);
		}
	}

	private void dropUsers()
	{
		List<User> users = getSelectedUsers();
		if (users.isEmpty() || !MessageDialog.openConfirm(getShell(), "Drop Users",
					"Drop " + users.stream().map(User::getName).collect(Collectors.joining(", ")) + " from " + databaseName + "?"))
		{
			return;
		}
		controller.dropUsers(connection, databaseName, users, dropped -> refresh(), (dropped, failed, errMsg) ->
		{
			// The refresh shows which users remain after a partial drop, before the error names
			// the user that failed.
			refresh();
			showError("Dropping " + failed.getName() + " failed:\n\n" + errMsg);
		}, executor);
	}

	private void grantRoles()
	{
		List<User> users = getSelectedUsers();
		List<Role> selected = getSelectedRoles();
		if (users.isEmpty() || selected.isEmpty())
		{
			MessageDialog.openInformation(getShell(), "Grant Roles", "Please select the users and the roles to grant.");
			return;
		}
		controller.grantRoles(connection, users, selected, done -> updateItems(), (done, failed, errMsg) ->
		{
			updateItems();
			showError("Granting roles to " + failed.getName() + " failed:\n\n" + errMsg);
		}, executor);
	}

	private void revokeRoles()
	{
		List<Role> selected = getSelectedRoles();
		Map<User, List<Role>> userRoles = new LinkedHashMap<>();
		for (User user : getSelectedUsers())
		{
			// Only roles the user holds are revoked: selecting read and write for a user holding
			// only read sends just read, and a user holding none of them is left out.
			List<Role> held = selected.stream().filter(user::hasRole).collect(Collectors.toList());
			if (!held.isEmpty())
			{
				userRoles.put(user, held);
			}
		}
		if (userRoles.isEmpty())
		{
			MessageDialog.openInformation(getShell(), "Revoke Roles", "Please select users and roles they hold.");
			return;
		}
		controller.revokeRoles(connection, userRoles, done -> updateItems(), (done, failed, errMsg) ->
		{
			updateItems();
			showError("Revoking roles from " + failed.getName() + " failed:\n\n" + errMsg);
		}, executor);
	}

	/**
	 * Lists in the status line the users of the database holding the selected role.
	 */
	private void showGrantees()
	{
		List<Role> selected = getSelectedRoles();
		if (selected.size() != 1)
		{
			MessageDialog.openInformation(getShell(), "Show Grantees", "Please select one role.");
			return;
		}
		String role = roleText(selected.get(0));
		// false limits the search to the role's own database.
		controller.getGrantees(connection, selected.get(0), false, users -> lblStatus.setText(users.isEmpty() ? "No user holds " + role + "."
					: "Users holding " + role + ": " + users.stream().map(User::getName).collect(Collectors.joining(", "))),
					(users, errMsg) -> showError(errMsg), executor);
	}
}
