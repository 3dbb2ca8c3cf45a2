/*
 * Lets the user edit a connection across four tabs, then connect with it or keep it in the
 * ConnectionManager's saved list. The URI field is the source of server settings. parseUri reads
 * the URI through the DBServerConnector into every field, and fill writes a ConnectionInfo back
 * into the fields; both record the URI as read in lastParsedUri, so the same text is not read
 * twice. Connect, Save and Show URI all parse the URI again in buildInfo, then overwrite its
 * settings with the field values. The saved list mirrors getSavedConnections by index, so it is
 * refilled after each save, delete or import.
 */
package t3.utils.collectionview;

import java.io.IOException;
import java.util.List;
import java.util.Objects;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Text;

import t3.utils.connman.ConnectionInfo;
import t3.utils.connman.ConnectionManager;
import t3.utils.connman.DBServerConnector;
import t3.utils.ssl.CertificateUsagePreference;
import t3.utils.swt.DpiGridDataFactory;
import t3.utils.swt.DpiGridLayoutFactory;

/**
 * Picks a saved connection or takes a typed one: a URI for the servers and options, and the
 * user, SSH and TLS settings, which win over the URI's. Saved connections can be added from
 * pasted URIs, and a connection's URI can be shown for copying.
 */
public class ConnectDialog extends Dialog
{
	/**
	 * Client ids start at IDialogConstants.CLIENT_ID so they never clash with the standard OK and
	 * Cancel ids; buttonPressed routes these four to their handlers.
	 */
	private static final int SAVE_ID = IDialogConstants.CLIENT_ID;
	private static final int DELETE_ID = IDialogConstants.CLIENT_ID + 1;
	private static final int FROM_URIS_ID = IDialogConstants.CLIENT_ID + 2;
	private static final int SHOW_URI_ID = IDialogConstants.CLIENT_ID + 3;

	private final ConnectionManager connectionManager;
	/**
	 * Converts between URIs and ConnectionInfo in both directions; it is taken from the manager
	 * once, at construction.
	 */
	private final DBServerConnector connector;
	/**
	 * Null unless the dialog closed through a Connect whose URI could be read; a failed Connect
	 * resets it to null.
	 */
	private ConnectionInfo connectionInfo;
	/**
	 * Trimmed URI text last read into the fields or last written by fill; parseUri skips any text
	 * equal to it, so a focus change does not overwrite edits made in the other fields.
	 */
	private String lastParsedUri = "";

	private org.eclipse.swt.widgets.List lstSaved;
	private Text txtName;
	private Text txtUri;
	private Combo cmbAuthMode;
	private Text txtUser;
	private Text txtPassword;
	private Text txtAuthDb;
	private Button btnUseSsh;
	private Text txtSshAddress;
	private Text txtSshPort;
	private Combo cmbSshAuthMode;
	private Text txtSshUser;
	private Text txtSshPassword;
	private Text txtSshKeyPath;
	private Text txtSshPassphrase;
	private Button btnUseTls;
	private Combo cmbCertPreference;
	private Text txtRootCa;
	private Text txtClientCert;
	private Text txtClientCertPassword;

	public ConnectDialog(Shell parentShell, ConnectionManager connectionManager)
	{
		super(parentShell);
		this.connectionManager = connectionManager;
		this.connector = connectionManager.getConnector();
	}

	/**
	 * @return the connection to open, once the dialog closed with Connect
	 */
	public ConnectionInfo getConnectionInfo()
	{
		return connectionInfo;
	}

	@Override
	protected void configureShell(Shell shell)
	{
		super.configureShell(shell);
		shell.setText("Connect");
	}

	@Override
	protected boolean isResizable()
	{
		return true;
	}

	@Override
	protected Control createDialogArea(Composite parent)
	{
		// The dialog area gets a two-column grid, with the saved list on the left and the tabs on
		// the right.
		Composite area = (Composite) super.createDialogArea(parent);
		area.setLayout(DpiGridLayoutFactory.swtDefaults().numColumns(2).equalWidth(false).create());

		lstSaved = new org.eclipse.swt.widgets.List(area, SWT.SINGLE | SWT.BORDER | SWT.V_SCROLL);
		lstSaved.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).grab(false, true).hint(200, 300).create());
		// Selecting a saved entry copies it into every field, and double-clicking acts as Connect
		// with those fields.
		lstSaved.addListener(SWT.Selection, e -> fill(getSelectedSaved()));
		lstSaved.addListener(SWT.DefaultSelection, e -> okPressed());

		TabFolder tabs = new TabFolder(area, SWT.NONE);
		tabs.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).grab(true, true).create());

		Composite server = createTab(tabs, "Server");
		txtName = createText(server, "Name:", SWT.NONE);
		txtUri = createText(server, "URI:", SWT.NONE);
		txtUri.setText("mongodb://localhost:27017");
		// a changed URI fills the fields below when the cursor leaves it
		txtUri.addListener(SWT.FocusOut, e -> parseUri());
		// Pressing Enter in the URI field reads it too, without leaving the field.
		txtUri.addListener(SWT.DefaultSelection, e -> parseUri());

		Composite auth = createTab(tabs, "Authentication");
		// Each combo lists the toString() texts of the enum constants, and buildInfo maps the
		// chosen text back with valueOf, so those texts must equal the constant names.
		cmbAuthMode = createCombo(auth, "Mode:", ConnectionInfo.AUTHENTICATION_MODES.values());
		txtUser = createText(auth, "User name:", SWT.NONE);
		txtPassword = createText(auth, "Password:", SWT.PASSWORD);
		txtAuthDb = createText(auth, "Authentication DB:", SWT.NONE);

		Composite ssh = createTab(tabs, "SSH Tunnel");
		btnUseSsh = createCheck(ssh, "Connect through an SSH tunnel");
		txtSshAddress = createText(ssh, "SSH host:", SWT.NONE);
		txtSshPort = createText(ssh, "SSH port:", SWT.NONE);
		cmbSshAuthMode = createCombo(ssh, "Authentication:", ConnectionInfo.SSH_AUTH_MODES.values());
		txtSshUser = createText(ssh, "SSH user:", SWT.NONE);
		txtSshPassword = createText(ssh, "SSH password:", SWT.PASSWORD);
		txtSshKeyPath = createText(ssh, "Private key file:", SWT.NONE);
		txtSshPassphrase = createText(ssh, "Passphrase:", SWT.PASSWORD);

		Composite tls = createTab(tabs, "TLS");
		btnUseTls = createCheck(tls, "Use TLS");
		cmbCertPreference = createCombo(tls, "Server certificates:", CertificateUsagePreference.values());
		txtRootCa = createText(tls, "Root CA file:", SWT.NONE);
		txtClientCert = createText(tls, "Client certificate:", SWT.NONE);
		txtClientCertPassword = createText(tls, "Certificate password:", SWT.PASSWORD);

		fillSavedList();
		// Starts from the defaults of a new ConnectionInfo; fill keeps the default URI unless that
		// connection has servers, and marks the URI as read.
		fill(new ConnectionInfo());
		parseUri();
		return area;
	}

	/**
	 * Each tab page uses the same two-column grid, with the label on the left and the control on
	 * the right.
	 */
	private static Composite createTab(TabFolder tabs, String title)
	{
		Composite page = new Composite(tabs, SWT.NONE);
		page.setLayout(DpiGridLayoutFactory.swtDefaults().numColumns(2).equalWidth(false).create());
		TabItem tab = new TabItem(tabs, SWT.NONE);
		tab.setText(title);
		tab.setControl(page);
		return page;
	}

	/**
	 * Adds a label and a text in the next two grid cells; only the text grows with the window,
	 * from a width hint of 380.
	 */
	private static Text createText(Composite parent, String label, int style)
	{
		new Label(parent, SWT.NONE).setText(label);
		Text text = new Text(parent, SWT.BORDER | style);
		text.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).grab(true, false).hint(380, SWT.DEFAULT).create());
		return text;
	}

	private static Combo createCombo(Composite parent, String label, Object[] values)
	{
		new Label(parent, SWT.NONE).setText(label);
		// Read-only, so the text can only be one of the added values; it has no selection until
		// fill picks one.
		Combo combo = new Combo(parent, SWT.DROP_DOWN | SWT.READ_ONLY);
		for (Object value : values)
		{
			combo.add(value.toString());
		}
		return combo;
	}

	private static Button createCheck(Composite parent, String text)
	{
		Button check = new Button(parent, SWT.CHECK);
		check.setText(text);
		// Spans both columns, since a check box has no separate label.
		check.setLayoutData(DpiGridDataFactory.swtDefaults().span(2, 1).create());
		return check;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent)
	{
		createButton(parent, FROM_URIS_ID, "Add from URIs...", false);
		createButton(parent, SHOW_URI_ID, "Show URI...", false);
		createButton(parent, SAVE_ID, "Save", false);
		createButton(parent, DELETE_ID, "Delete", false);
		// Connect is the default button; Cancel keeps the standard id so that Dialog handles it.
		createButton(parent, IDialogConstants.OK_ID, "Connect", true);
		createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
	}

	@Override
	protected void buttonPressed(int buttonId)
	{
		switch (buttonId)
		{
		case SAVE_ID:
			save();
			break;
		case DELETE_ID:
			delete();
			break;
		case FROM_URIS_ID:
			addFromUris();
			break;
		case SHOW_URI_ID:
			showUri();
			break;
		// OK and Cancel fall through to Dialog, which calls okPressed or cancelPressed.
		default:
			super.buttonPressed(buttonId);
		}
	}

	@Override
	protected void okPressed()
	{
		// Reads a URI that is still being edited, so the fields are current before buildInfo lets
		// them override the URI. On a null result the error has been shown and the dialog stays
		// open.
		parseUri();
		connectionInfo = buildInfo();
		if (connectionInfo != null) super.okPressed();
	}

	private void fillSavedList()
	{
		lstSaved.removeAll();
		for (ConnectionInfo info : connectionManager.getSavedConnections())
		{
			// Unnamed connections show their short string, so they still have text in the list.
			lstSaved.add(info.getName().isEmpty() ? info.toShortString() : info.getName());
		}
	}

	private ConnectionInfo getSelectedSaved()
	{
		// The list index maps straight onto getSavedConnections because fillSavedList adds entries
		// in that order; -1 means nothing is selected.
		int index = lstSaved.getSelectionIndex();
		return index < 0 ? null : connectionManager.getSavedConnections().get(index);
	}

	/**
	 * Reads the URI into the fields when it changed since it was last read; the name and the
	 * passwords that the URI does not hold are kept.
	 */
	private void parseUri()
	{
		String uri = txtUri.getText().trim();
		// Unchanged text is not read again, including text whose last read failed.
		if (uri.equals(lastParsedUri)) return;
		try
		{
			ConnectionInfo info = connector.fromUri(uri);
			// The name and passwords are copied before fill overwrites them. Example: with a
			// password typed and a URI that carries only a user, the user field takes the URI's
			// user and the password field keeps the typed password.
			String name = txtName.getText();
			String password = txtPassword.getText();
			String sshPassword = txtSshPassword.getText();
			String passphrase = txtSshPassphrase.getText();
			String certPassword = txtClientCertPassword.getText();
			fill(info);
			if (info.getName().isEmpty()) txtName.setText(name);
			if (info.getUserPassword().length == 0) txtPassword.setText(password);
			if (info.getSSHPassword().length == 0) txtSshPassword.setText(sshPassword);
			if (info.getSshPrivateKeyPassword().length == 0) txtSshPassphrase.setText(passphrase);
			if (info.getClientCertPassword().length == 0) txtClientCertPassword.setText(certPassword);
		}
		catch (RuntimeException ex)
		{
			// a URI that cannot be read is reported on Connect or Save
			lastParsedUri = uri;
		}
	}

	/**
	 * Shows the connection in the fields; the URI shows it without passwords.
	 */
	private void fill(ConnectionInfo info)
	{
		if (info == null) return;
		// A connection with no servers leaves the URI text as it is, so an empty ConnectionInfo
		// does not clear it.
		if (!info.getServerDescriptionList().isEmpty())
		{
			// The URI is rewritten in the connector's form without passwords; the separate
			// password fields hold those instead.
			txtUri.setText(connector.toUri(info, false, true));
		}
		// Marks the shown URI as read; without this, the next focus loss would parse it again and
		// replace the fields just loaded with what the URI holds.
		lastParsedUri = txtUri.getText().trim();
		txtName.setText(info.getName());
		cmbAuthMode.setText(info.getAuthenticationMode().toString());
		txtUser.setText(info.getUserName());
		txtPassword.setText(new String(info.getUserPassword()));
		txtAuthDb.setText(info.getNormalAuthUserDB());
		btnUseSsh.setSelection(info.isUseSSH());
		txtSshAddress.setText(info.getSshAddress());
		txtSshPort.setText(String.valueOf(info.getSshPort()));
		cmbSshAuthMode.setText(info.getSshAuthMode().toString());
		txtSshUser.setText(info.getSshUserName());
		txtSshPassword.setText(new String(info.getSSHPassword()));
		txtSshKeyPath.setText(info.getSshPrivateKeyPath());
		txtSshPassphrase.setText(new String(info.getSshPrivateKeyPassword()));
		btnUseTls.setSelection(info.isUseSSL());
		cmbCertPreference.setText(info.getCertificateUsagePreference().toString());
		txtRootCa.setText(info.getRootCACertPath());
		txtClientCert.setText(info.getClientCertPath());
		txtClientCertPassword.setText(new String(info.getClientCertPassword()));
	}

	/**
	 * @return the connection read from the URI with the fields' settings, or null after showing
	 *         why the URI cannot be read
	 */
	private ConnectionInfo buildInfo()
	{
		ConnectionInfo info;
		try
		{
			// Parsing again, rather than reading only the fields, brings in the servers and URI
			// options, which have no fields of their own; every setting below then overrides the
			// URI's.
			info = connector.fromUri(txtUri.getText().trim());
		}
		catch (RuntimeException ex)
		{
			MessageDialog.openError(getShell(), "Connection URI", "The URI cannot be read:\n\n" + ex.getMessage());
			return null;
		}
		// A connection needs at least one server, so an empty server list is refused like an
		// unreadable URI.
		if (info.getServerDescriptionList().isEmpty())
		{
			MessageDialog.openError(getShell(), "Connection URI", "The URI names no server.");
			return null;
		}
		info.setName(txtName.getText().trim());
		info.setAuthenticationMode(ConnectionInfo.AUTHENTICATION_MODES.valueOf(cmbAuthMode.getText()));
		info.setUserName(txtUser.getText().trim());
		// Each password goes in as a char array, with a flag that is true only when the field is
		// not empty.
		info.setUserPassword(txtPassword.getText().toCharArray(), !txtPassword.getText().isEmpty());
		info.setUserDB(txtAuthDb.getText().trim());
		info.setUseSSH(btnUseSsh.getSelection());
		info.setSshAddress(txtSshAddress.getText().trim());
		// The port goes in as trimmed text, not as a number.
		info.setSshPort(txtSshPort.getText().trim());
		info.setSshAuthMode(ConnectionInfo.SSH_AUTH_MODES.valueOf(cmbSshAuthMode.getText()));
		info.setSshUserName(txtSshUser.getText().trim());
		info.setSshPassword(txtSshPassword.getText().toCharArray(), !txtSshPassword.getText().isEmpty());
		info.setSshPrivateKeyPath(txtSshKeyPath.getText().trim());
		info.setSshPrivateKeyPassword(txtSshPassphrase.getText().toCharArray(), !txtSshPassphrase.getText().isEmpty());
		// The passphrase and the client certificate password are marked as used only when one was
		// typed.
		info.setUseSshPrivateKeyPassword(!txtSshPassphrase.getText().isEmpty());
		info.setUseSSL(btnUseTls.getSelection());
		info.setCertificateUsagePreference(CertificateUsagePreference.valueOf(cmbCertPreference.getText()));
		info.setRootCACertPath(txtRootCa.getText().trim());
		info.setClientCertPath(txtClientCert.getText().trim());
		info.setClientCertPassword(txtClientCertPassword.getText().toCharArray(), !txtClientCertPassword.getText().isEmpty());
		info.setUseClientCertPassword(!txtClientCertPassword.getText().isEmpty());
		return info;
	}

	/**
	 * Saves the connection in the fields, in place of the saved one of the same name if any.
	 */
	private void save()
	{
		parseUri();
		ConnectionInfo info = buildInfo();
		if (info == null) return;
		try
		{
			// Names are compared exactly after buildInfo trims them, so an empty name replaces the
			// first unnamed saved entry. Only the first match is removed, then the new entry is
			// saved.
			ConnectionInfo sameName = connectionManager.getSavedConnections().stream().filter(c -> c.getName().equals(info.getName())).findFirst().orElse(null);
			if (sameName != null) connectionManager.removeConnection(sameName);
			connectionManager.saveConnection(info);
		}
		catch (IOException ex)
		{
			MessageDialog.openError(getShell(), "Save", "The connections could not be saved:\n\n" + ex.getMessage());
		}
		// The list is refilled even after an error, so it matches what the manager now holds.
		fillSavedList();
		// indexOf finds the new entry by equals; a result of -1 selects nothing, because SWT
		// ignores indices out of range.
		lstSaved.select(connectionManager.getSavedConnections().indexOf(info));
	}

	private void delete()
	{
		ConnectionInfo selected = getSelectedSaved();
		// Nothing happens without a selection; after a delete the fields keep their values.
		if (selected == null) return;
		try
		{
			connectionManager.removeConnection(selected);
		}
		catch (IOException ex)
		{
			MessageDialog.openError(getShell(), "Delete", "The connections could not be saved:\n\n" + ex.getMessage());
		}
		fillSavedList();
	}

	/**
	 * Saves the connections of pasted URIs, one per paragraph; lines starting with // are
	 * comments.
	 */
	private void addFromUris()
	{
		// A multi-line text about eight lines tall, so that several URIs can be pasted at once.
		InputDialog input = new InputDialog(getShell(), "Add from URIs",
					"Paste one or more connection URIs, separated by empty lines:", "", null)
		{
			@Override
			protected int getInputTextStyle()
			{
				return SWT.MULTI | SWT.BORDER | SWT.V_SCROLL | SWT.WRAP;
			}

			@Override
			protected Control createDialogArea(Composite parent)
			{
				// The cast below relies on InputDialog giving its text GridData layout data.
				Control area = super.createDialogArea(parent);
				((GridData) getText().getLayoutData()).heightHint = getText().getLineHeight() * 8;
				return area;
			}
		};
		// Cancel or blank input saves nothing.
		if (input.open() != Window.OK || input.getValue().trim().isEmpty()) return;
		// Unreadable URIs come back as null entries; the loop skips them and the warning counts
		// them.
		List<ConnectionInfo> infos = connector.fromMultipleURIs(input.getValue().trim());
		try
		{
			// The first failed save ends the loop, so the connections after it are not saved.
			for (ConnectionInfo info : infos)
			{
				if (info != null) connectionManager.saveConnection(info);
			}
		}
		catch (IOException ex)
		{
			MessageDialog.openError(getShell(), "Add from URIs", "The connections could not be saved:\n\n" + ex.getMessage());
		}
		fillSavedList();
		// Example: three pasted URIs, one of which cannot be read, give "1 of 3 URI(s) could not
		// be read."
		long unreadable = infos.stream().filter(Objects::isNull).count();
		if (unreadable > 0)
		{
			MessageDialog.openWarning(getShell(), "Add from URIs", unreadable + " of " + infos.size() + " URI(s) could not be read.");
		}
	}

	/**
	 * Shows the URI of the connection in the fields, without passwords, for copying.
	 */
	private void showUri()
	{
		parseUri();
		ConnectionInfo info = buildInfo();
		if (info == null) return;
		// Uses the same form as the URI field, so passwords are left out.
		InputDialog output = new InputDialog(getShell(), "Connection URI", "The connection's URI (without passwords):",
					connector.toUri(info, false, true), null)
		{
			@Override
			protected int getInputTextStyle()
			{
				// Read-only and multi-line, so the URI can be selected and copied but not edited;
				// the result of open is not used.
				return SWT.MULTI | SWT.BORDER | SWT.WRAP | SWT.READ_ONLY;
			}
		};
		output.open();
	}
}
