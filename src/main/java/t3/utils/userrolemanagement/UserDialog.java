/*
 * Builds a form for a new user of the given database, or for new settings of an existing one. On
 * OK it assembles a User from the inputs without writing it anywhere, and the caller reads it with
 * getUser. The roles table lists the offered roles plus any held roles that were not offered,
 * checked where the edited user holds them. okPressed checks the name, then the password where one
 * is needed, then the custom data JSON through the controller. The first failed check shows an
 * error and keeps the dialog open.
 */
package t3.utils.userrolemanagement;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;

import t3.utils.json.JsonParseException;
import t3.utils.swt.DpiGridDataFactory;
import t3.utils.swt.DpiGridLayoutFactory;
import t3.utils.userrolemanagement.containers.Role;
import t3.utils.userrolemanagement.containers.User;

/**
 * Asks for a new user or a user's new settings: name, password, roles and custom data (JSON).
 */
public class UserDialog extends Dialog
{
	private final UserManagementController controller;
	private final String databaseName;
	/**
	 * Null when adding a user; it decides the title, the password hint, the prefilled fields and
	 * the password rule.
	 */
	private final User original;
	/**
	 * Every role shown in the table, in display order: the offered roles first, then the user's
	 * extra ones.
	 */
	private final List<Role> roles = new ArrayList<>();
	private final boolean passwordRequired;
	/**
	 * Stays null unless OK passes every check.
	 */
	private User user;

	private Text txtName;
	private Text txtPassword;
	private Table tblRoles;
	private Text txtCustomData;

	/**
	 * @param original the user to edit, or null for a new one
	 * @param availableRoles the roles offered besides those the user holds
	 * @param passwordRequired whether an edit must set the password again (servers before 2.6)
	 */
	public UserDialog(Shell parentShell, UserManagementController controller, String databaseName, User original,
			List<Role> availableRoles, boolean passwordRequired)
	{
		super(parentShell);
		this.controller = controller;
		this.databaseName = databaseName;
		this.original = original;
		this.passwordRequired = passwordRequired;
		roles.addAll(availableRoles);
		if (original != null)
		{
			// contains relies on Role's equality, so a held role equal to an offered one is listed
			// only once.
			original.getRoles().stream().filter(role -> !roles.contains(role)).forEach(roles::add);
		}
	}

	/**
	 * @return the user with the settings given, once the dialog closed with OK
	 */
	public User getUser()
	{
		return user;
	}

	@Override
	protected void configureShell(Shell shell)
	{
		super.configureShell(shell);
		shell.setText(original == null ? "Add User to " + databaseName : "Edit User " + original.getName());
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
		area.setLayout(DpiGridLayoutFactory.swtDefaults().numColumns(2).create());

		new Label(area, SWT.NONE).setText("User name:");
		txtName = new Text(area, SWT.BORDER);
		txtName.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).grab(true, false).hint(250, SWT.DEFAULT).create());
		new Label(area, SWT.NONE).setText("Password:");
		txtPassword = new Text(area, SWT.BORDER | SWT.PASSWORD);
		txtPassword.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).grab(true, false).create());
		if (original != null && !passwordRequired)
		{
			// The hint shows that leaving the field empty keeps the current password, which
			// applies only to edits where the server does not require it.
			txtPassword.setMessage("unchanged");
		}

		Label lblRoles = new Label(area, SWT.NONE);
		lblRoles.setText("Roles:");
		lblRoles.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.BEGINNING, SWT.BEGINNING).create());
		tblRoles = new Table(area, SWT.CHECK | SWT.BORDER | SWT.V_SCROLL);
		tblRoles.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).grab(true, true).hint(SWT.DEFAULT, 150).create());
		for (Role role : roles)
		{
			TableItem item = new TableItem(tblRoles, SWT.NONE);
			// Roles of this dialog's database show by name only; others show their full toString
			// form.
			item.setText(role.getDatabase().equals(databaseName) ? role.getName() : role.toString());
			item.setData(role);
			// A new user starts with no role checked.
			item.setChecked(original != null && original.hasRole(role));
		}

		Label lblCustomData = new Label(area, SWT.NONE);
		lblCustomData.setText("Custom data:");
		lblCustomData.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.BEGINNING, SWT.BEGINNING).create());
		txtCustomData = new Text(area, SWT.BORDER | SWT.MULTI | SWT.V_SCROLL | SWT.H_SCROLL);
		txtCustomData.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).grab(true, true).hint(SWT.DEFAULT, 100).create());

		if (original != null)
		{
			txtName.setText(original.getName());
			// The controller supplies the user's existing custom data as JSON text for editing.
			txtCustomData.setText(controller.getCustomDataJson(original));
		}
		else
		{
			// A new user starts with an empty JSON object.
			txtCustomData.setText("{\n}");
		}
		return area;
	}

	@Override
	protected void okPressed()
	{
		// The name is trimmed but the password is kept exactly as typed, so spaces count.
		String name = txtName.getText().trim();
		String password = txtPassword.getText();
		if (name.isEmpty())
		{
			MessageDialog.openError(getShell(), "User", "Please enter the user name.");
			return;
		}
		// a new or renamed user, and any user of a server before 2.6, is written with its password
		boolean needsPassword = original == null || passwordRequired || !name.equals(original.getName());
		// Users of the $external database may have no password, even where one would otherwise be
		// needed; e.g. renaming such a user passes with the field empty.
		if (password.isEmpty() && needsPassword && !"$external".equals(databaseName))
		{
			MessageDialog.openError(getShell(), "User", "Please enter the password.");
			return;
		}
		User result = new User(name, databaseName);
		// An empty password is still stored on the result, as when an edit keeps the old password
		// or the user is in $external.
		result.setPwd(password);
		try
		{
			// Invalid JSON keeps the dialog open and reports the line and column the parser gives.
			result.setCustomData(controller.validateCustomData(txtCustomData.getText()));
		}
		catch (JsonParseException ex)
		{
			MessageDialog.openError(getShell(), "User", "The custom data is not valid JSON (line " + ex.getLine()
						+ ", column " + ex.getColumn() + "):\n\n" + ex.getMessage());
			return;
		}
		for (TableItem item : tblRoles.getItems())
		{
			if (item.getChecked())
			{
				// The checked roles are granted in table order.
				result.grantRole((Role) item.getData());
			}
		}
		// Assigned only after every check passed, just before the dialog closes.
		user = result;
		super.okPressed();
	}
}
