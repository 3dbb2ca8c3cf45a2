/*
 * Builds a resizable JFace dialog that edits a MongoDB DBRef from three inputs: a required
 * collection name, a required id whose type comes from a combo, and an optional database name.
 * setContent must be called before the dialog area is created, because createDialogArea and
 * createIdValueEditor read dbRef to prefill every field. Choosing a type in the combo rebuilds the
 * id editor inside compositeIdValue through cellEditorProvider. okPressed validates the inputs and
 * replaces dbRef with a newly built DBRef, which getContent returns; after Cancel, getContent
 * still returns the object passed to setContent.
 */
package t3.utils.docsview.mongodb.editors;

import com.google.common.base.Strings;
import com.mongodb.DBRef;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.TraverseEvent;
import org.eclipse.swt.events.TraverseListener;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

import t3.utils.DBValueConverter;
import t3.utils.docsview.editors.CellEditorProvider;
import t3.utils.docsview.editors.DialogEditor;
import t3.utils.docsview.editors.standalone.StandaloneEditor;
import t3.utils.document.FieldType;
import t3.utils.mongodb.MongoConverter;
import t3.utils.swt.DpiGridDataFactory;
import t3.utils.swt.DpiGridLayoutFactory;

public class DialogEditorDBRef extends DialogEditor<DBRef> {

	/**
	 * Combo item i is added from editableTypes[i], so createIdValueEditor maps the combo selection
	 * index straight back into this array.
	 */
	FieldType[] editableTypes = null;
	Text textRefValue;
	Combo comboIdType;
	Composite compositeIdValue;
	StandaloneEditor editorIdValue;
	Text textDbValue;
	/**
	 * Holds the value from setContent until okPressed succeeds; then it holds the newly built
	 * reference.
	 */
	DBRef dbRef;
	protected final CellEditorProvider cellEditorProvider;
	private final MongoConverter mongoConverter = new MongoConverter();

	public DialogEditorDBRef(Shell parentShell, DBValueConverter dbValueConverter,
			CellEditorProvider cellEditorProvider) {
		super(parentShell, dbValueConverter);
		this.cellEditorProvider = cellEditorProvider;
		this.editableTypes = this.dbValueConverter.getEditableTypes();
	}

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText("Editor: Database Reference (DBRef)");
	}

	@Override
	protected Control createDialogArea(Composite parent) {

		// Defaults for a new reference (dbRef null): empty collection and database names, with
		// ObjectId as the id type.
		String ref = "";
		String db = "";
		FieldType idType = FieldType.OBJECT_ID;

		if (null != dbRef) {
			ref = dbRef.getCollectionName();
			if (null != dbRef.getDatabaseName()) {
				db = dbRef.getDatabaseName();
			}
			FieldType type = this.mongoConverter.getDatabaseObjectType(dbRef.getId());
			// When the converter reports NULL for the existing id, the combo falls back to
			// ObjectId instead of selecting the NULL type.
			if (FieldType.NULL != type) {
				idType = type;
			}
		}

		Composite container = (Composite) super.createDialogArea(parent);
		container.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).hint(500, SWT.DEFAULT).grab(true, true).create());
		container.setLayout(DpiGridLayoutFactory.swtDefaults().numColumns(2).equalWidth(false).spacing(10, 10).margins(10, 10).create());
		// Cancelling the traversal keeps plain Enter inside the fields, while Ctrl+Enter still
		// reaches the default OK button created in createButtonsForButtonBar.
		container.addTraverseListener(new TraverseListener() {
			@Override
			public void keyTraversed(TraverseEvent e) {
				// Enter without Ctrl must not close the dialog
				if (e.detail == SWT.TRAVERSE_RETURN && ((e.stateMask & SWT.CTRL) == 0)) {
					e.doit = false;
				}
			}
		});

		final Label lblRequired = new Label(container, SWT.NONE);
		final Font fontHeader;
		FontData[] fontData = lblRequired.getFont().getFontData();
		// The bold font is created here, so it has to be disposed along with the shell; the else
		// branch reuses the label's own font, which this dialog does not own and so does not
		// dispose.
		if (fontData.length > 0) {
			String fontName = fontData[0].getName();
			int fontHeight = fontData[0].getHeight();
			fontHeader = new Font(getShell().getDisplay(), fontName, fontHeight, SWT.BOLD);
			getShell().addDisposeListener(new DisposeListener() {
				@Override
				public void widgetDisposed(DisposeEvent e) {
					if (null != fontHeader && !fontHeader.isDisposed()) {
						fontHeader.dispose();
					}
				}
			});
		} else {
			fontHeader = lblRequired.getFont();
		}
		lblRequired.setFont(fontHeader);
		lblRequired.setText("Required fields");
		lblRequired.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).span(2, 1).grab(true, false).create());

		Label lblRef = new Label(container, SWT.NONE);
		lblRef.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.LEFT, SWT.CENTER).span(2, 1).grab(false, false).create());
		lblRef.setText("Name of the collection ($ref):");

		this.textRefValue = new Text(container, SWT.BORDER);
		this.textRefValue.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).span(2, 1).grab(true, true).create());
		this.textRefValue.setText(ref);

		Label lblId = new Label(container, SWT.NONE);
		lblId.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.LEFT, SWT.CENTER).span(2, 1).grab(false, false).create());
		lblId.setText("The Id field in the referenced document ($id):");

		Label lblType = new Label(container, SWT.NONE);
		lblType.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.LEFT, SWT.CENTER).span(1, 1).grab(false, false).create());
		lblType.setText("Type:");

		this.comboIdType = new Combo(container, SWT.DROP_DOWN | SWT.READ_ONLY);
		this.comboIdType.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).span(1, 1).grab(true, false).create());
		// If idType is not among editableTypes, no item is selected; createIdValueEditor then
		// builds no editor, and OK reports that $id was not set.
		for (FieldType type : this.editableTypes) {
			this.comboIdType.add(type.toString());
			if (type.equals(idType)) {
				comboIdType.select(comboIdType.getItemCount() - 1);
			}
		}
		// Each selection throws away the current id editor and whatever value was typed into it.
		comboIdType.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				createIdValueEditor();
			}
		});

		Label lblValue = new Label(container, SWT.NONE);
		lblValue.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.LEFT, SWT.CENTER).span(1, 1).grab(false, false).create());
		lblValue.setText("Value:");
		this.compositeIdValue = new Composite(container, SWT.NONE);
		this.compositeIdValue.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).hint(SWT.DEFAULT, 40).grab(true, true).create());
		this.compositeIdValue.setLayout(DpiGridLayoutFactory.swtDefaults().numColumns(1).equalWidth(false).margins(0, 0).create());
		// Must run after the combo is filled and compositeIdValue exists, since it reads both.
		createIdValueEditor();

		Label lblSeparator = new Label(container, SWT.SEPARATOR | SWT.HORIZONTAL);
		lblSeparator.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).span(2, 1).grab(true, false).create());

		Label lblOptional = new Label(container, SWT.NONE);
		lblOptional.setFont(fontHeader);
		lblOptional.setText("Optional field");
		lblOptional.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).span(2, 1).grab(true, false).create());

		Label lblDb = new Label(container, SWT.NONE);
		lblDb.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.LEFT, SWT.CENTER).span(2, 1).grab(false, false).create());
		lblDb.setText("Name of the database ($db):");
		this.textDbValue = new Text(container, SWT.BORDER);
		this.textDbValue.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).span(2, 1).grab(true, true).create());
		this.textDbValue.setText(db);

		return container;
	}

	private void createIdValueEditor() {

		// Only one id editor lives in compositeIdValue at a time; the old one is disposed before
		// its replacement is created.
		if (null != editorIdValue) {
			editorIdValue.dispose();
			editorIdValue = null;
		}

		int selectedIndex = this.comboIdType.getSelectionIndex();
		if (selectedIndex < 0) {
			return;
		}

		FieldType selectedType = this.editableTypes[selectedIndex];
		this.editorIdValue = this.cellEditorProvider.createStandaloneEditor(selectedType, this.compositeIdValue);

		if (null != editorIdValue) {
			editorIdValue.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).hint(SWT.DEFAULT, 40).grab(true, true).create());
			// The original id is restored only when the chosen type matches its detected type; for
			// example, switching from ObjectId to String shows the String default, and switching
			// back to ObjectId shows the original id again.
			if (null != dbRef && selectedType.equals(this.mongoConverter.getDatabaseObjectType(dbRef.getId()))) {
				editorIdValue.setValue(dbRef.getId());
			} else {
				editorIdValue.setValue(dbValueConverter.defaultFieldValue(selectedType));
			}
		}
		// Re-layout the whole shell because the new editor may need a different size than the old
		// one.
		getShell().layout(true, true);
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
		createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
	}

	public void setContent(Object content) {
		// Content that is not a DBRef fails with ClassCastException here; null is accepted and
		// means a new, empty reference.
		dbRef = (DBRef) content;
	}

	@Override
	protected void okPressed() {

		String ref = this.textRefValue.getText();
		// An empty collection name keeps the dialog open and moves focus back to that field.
		if (Strings.isNullOrEmpty(ref)) {
			MessageDialog.openError(getShell(), "Error", "The $ref field was not set.");
			this.textRefValue.setFocus();
			return;
		}

		String db = this.textDbValue.getText();

		// A missing editor (nothing selected in the combo, or the provider returned null) or a
		// null value is rejected, and the dialog stays open.
		if (null != this.editorIdValue && null != this.editorIdValue.getValue()) {
			Object idObj = this.editorIdValue.getValue();

			// An empty database field gives the two-argument form, for example ("users", id); a
			// value such as "shop" gives ("shop", "users", id).
			dbRef = Strings.nullToEmpty(db).isEmpty() ? new DBRef(ref, idObj) : new DBRef(db, ref, idObj);
		} else {
			MessageDialog.openError(getShell(), "Error", "The $id field was not set.");
			return;
		}

		super.okPressed();
	}

	@Override
	public DBRef getContent() {
		return dbRef;
	}


	@Override
	protected boolean isResizable() {
		return true;
	}

	@Override
	protected void initializeBounds() {
		super.initializeBounds();
		// Freezing the initial computed size as the minimum stops the user from shrinking the
		// dialog below its laid-out controls.
		getShell().setMinimumSize(getShell().getSize());
	}
}
