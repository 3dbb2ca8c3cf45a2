/*
 * Asks for the parts of a write that the caller has requested with withName, withValue and
 * withScope before opening. createDialogArea builds only those parts; changing the type replaces
 * the value editor and converts the current value. okPressed checks and stores the entries and
 * keeps the dialog open on a problem, so the getters hold the user's choice only after OK.
 */
package t3.utils.docsview.mongodb;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

import t3.utils.docsview.MultiWriteOption;
import t3.utils.docsview.editors.CellEditorProvider;
import t3.utils.docsview.editors.standalone.StandaloneEditor;
import t3.utils.document.FieldType;
import t3.utils.mongodb.MongoConverter;
import t3.utils.swt.DpiGridDataFactory;
import t3.utils.swt.DpiGridLayoutFactory;

/**
 * Asks for what a write from the documents view needs: a field name, a type with a value edited
 * by the provider's editor for that type, and the documents to write to. Each part is shown only
 * when it is asked for. Changing the type converts the value where it can, else starts from the
 * type's default; a value that doesn't fit its type is refused.
 */
public class FieldValueDialog extends Dialog
{
	/**
	 * Indexed by the ordinal of a MultiWriteOption, so its order must follow the constants of that
	 * enum.
	 */
	private static final String[] SCOPE_TEXTS = { "Current document", "Documents of the current query",
				"Documents of the current query that have the field", "All documents", "All documents that have the field" };

	private final String title;
	private final CellEditorProvider cellEditorProvider;
	private final MongoConverter converter = new MongoConverter();
	private String nameLabel;
	private String name = "";
	private FieldType[] types;
	private FieldType type;
	private Object value;
	private MultiWriteOption[] scopes;
	/**
	 * Kept when no scope is asked for, so getScope then gives the current document.
	 */
	private MultiWriteOption scope = MultiWriteOption.CURRENT_DOCUMENT;

	private Text txtName;
	private Combo cmbType;
	private Composite valueHolder;
	private StandaloneEditor valueEditor;
	private Combo cmbScope;

	public FieldValueDialog(Shell parentShell, String title, CellEditorProvider cellEditorProvider)
	{
		super(parentShell);
		this.title = title;
		this.cellEditorProvider = cellEditorProvider;
	}

	/**
	 * Asks for a name, e.g. of a new field or its path.
	 */
	public FieldValueDialog withName(String label, String initialName)
	{
		nameLabel = label;
		name = initialName;
		return this;
	}

	/**
	 * Asks for a value of one of the types.
	 */
	public FieldValueDialog withValue(FieldType[] types, FieldType initialType, Object initialValue)
	{
		this.types = types;
		type = initialType;
		value = initialValue;
		return this;
	}

	/**
	 * Asks which documents to write to.
	 */
	public FieldValueDialog withScope(MultiWriteOption... scopes)
	{
		this.scopes = scopes;
		return this;
	}

	@Override
	protected void configureShell(Shell newShell)
	{
		super.configureShell(newShell);
		newShell.setText(title);
	}

	@Override
	protected Control createDialogArea(Composite parent)
	{
		Composite container = (Composite) super.createDialogArea(parent);
		container.setLayout(DpiGridLayoutFactory.swtDefaults().numColumns(2).equalWidth(false).spacing(10, 10).margins(10, 10).create());
		if (nameLabel != null)
		{
			new Label(container, SWT.NONE).setText(nameLabel);
			txtName = new Text(container, SWT.BORDER);
			txtName.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).grab(true, false).hint(350, SWT.DEFAULT).create());
			txtName.setText(name);
		}
		if (types != null)
		{
			new Label(container, SWT.NONE).setText("Type:");
			cmbType = new Combo(container, SWT.DROP_DOWN | SWT.READ_ONLY);
			for (FieldType t : types)
			{
				cmbType.add(t.toString());
				// The initial type is selected if it is in the list; otherwise nothing is
				// selected.
				if (t == type) cmbType.select(cmbType.getItemCount() - 1);
			}
			// The combo's items were added in the order of types, so its index picks the matching
			// type.
			cmbType.addListener(SWT.Selection, e -> changeType(types[cmbType.getSelectionIndex()]));
			new Label(container, SWT.NONE).setText("Value:");
			valueHolder = new Composite(container, SWT.NONE);
			valueHolder.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).grab(true, false).hint(350, SWT.DEFAULT).create());
			valueHolder.setLayout(DpiGridLayoutFactory.swtDefaults().numColumns(1).margins(0, 0).create());
			createValueEditor();
		}
		if (scopes != null)
		{
			new Label(container, SWT.NONE).setText("Write to:");
			cmbScope = new Combo(container, SWT.DROP_DOWN | SWT.READ_ONLY);
			for (MultiWriteOption s : scopes)
			{
				cmbScope.add(SCOPE_TEXTS[s.ordinal()]);
			}
			// The first scope offered is preselected.
			cmbScope.select(0);
		}
		return container;
	}

	private void createValueEditor()
	{
		// The old editor is disposed so only one stays in the holder.
		if (valueEditor != null) valueEditor.dispose();
		valueEditor = cellEditorProvider.createStandaloneEditor(type, valueHolder);
		// The provider may have no editor for a type; then the value is kept only in the field.
		if (valueEditor != null)
		{
			valueEditor.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).grab(true, false).create());
			valueEditor.setValue(value);
		}
	}

	private void changeType(FieldType newType)
	{
		// The editor's current value is converted, and a value that can't be converted starts over
		// from the new type's default.
		Object current = (valueEditor != null) ? valueEditor.getValue() : value;
		value = converter.convertToOtherType(type, current, newType);
		if (value == null) value = converter.defaultFieldValue(newType);
		type = newType;
		createValueEditor();
		getShell().pack();
		// pack lays nothing out when the size stays the same
		getShell().layout(true, true);
	}

	@Override
	protected void okPressed()
	{
		if (txtName != null)
		{
			// The name is trimmed; an empty one keeps the dialog open.
			name = txtName.getText().trim();
			if (name.isEmpty())
			{
				// The label with its colons removed, e.g. "Name:" gives "Name is empty."
				MessageDialog.openError(getShell(), title, nameLabel.replace(":", "") + " is empty.");
				return;
			}
		}
		if (types != null)
		{
			// Without an editor the type's default is taken; an editor answering null means its
			// entry doesn't fit the type, and the dialog stays open.
			value = (valueEditor != null) ? valueEditor.getValue() : converter.defaultFieldValue(type);
			if (valueEditor != null && value == null)
			{
				MessageDialog.openError(getShell(), title, "The value doesn't fit the type " + type + ".");
				return;
			}
		}
		if (cmbScope != null)
		{
			// The combo lists scopes in the order given, so its index picks from them.
			scope = scopes[cmbScope.getSelectionIndex()];
		}
		super.okPressed();
	}

	public String getName()
	{
		return name;
	}

	public FieldType getType()
	{
		return type;
	}

	public Object getValue()
	{
		return value;
	}

	public MultiWriteOption getScope()
	{
		return scope;
	}
}
