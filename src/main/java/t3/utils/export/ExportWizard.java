/*
 * Collects the choices for exporting documents over three JFace wizard pages and turns them into
 * an ExportOptions, an ExportSource and, for a collection target, an opened Connection. The source
 * page picks the documents and the target. getNextPage then sends the user either to the
 * collection page or to the format page, so one of those two is always the last page, and
 * canFinish allows Finish only there. performFinish reads the page widgets directly, opens the
 * target connection when one is needed, and stores its results only when it succeeds. The setters
 * must be called before the pages build their controls, because createControl reads them.
 */
package t3.utils.export;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Supplier;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;

import t3.utils.connman.Connection;
import t3.utils.connman.ConnectionInfo;
import t3.utils.connman.ConnectionManager;
import t3.utils.connman.ConnectionManagerException;
import t3.utils.document.Document;
import t3.utils.document.Field;
import t3.utils.document.FieldType;
import t3.utils.document.ObjectField;
import t3.utils.swt.DpiGridDataFactory;
import t3.utils.swt.DpiGridLayoutFactory;

/**
 * Asks where and how documents are exported: which documents (in result export mode), the target
 * (file, collection or clipboard), and the format with its options or the target collection.
 * After Finish, {@link #getOptions()}, {@link #getExportSource()} and, for a collection target,
 * {@link #getTargetConnection()} hold the choices. The target connection is opened for the
 * export from the chosen saved connection, so the export may close it when done.
 */
public class ExportWizard extends Wizard
{
	/**
	 * Parallel to FORMAT_NAMES: the selection index of the format combo picks the entry here, so
	 * both arrays must keep the same length and order.
	 */
	private static final ExportFormat[] FORMATS = { ExportFormat.CSV, ExportFormat.JSON_MONGO_SHELL,
			ExportFormat.JSON_MONGOEXPORT, ExportFormat.JSON_SIMPLE_MULTILINE };
	private static final String[] FORMAT_NAMES = { "CSV", "JSON - mongo shell", "JSON - mongoexport",
			"JSON - simple multi-line" };
	/**
	 * Parallel to POLICY_NAMES and indexed by the policy combo in the same way.
	 * DROP_EXISTING_COLLECTION is not offered, so a preset outside this list leaves the first
	 * entry, OVERWRITE_EXISTING, selected.
	 */
	private static final DocumentInsertionMode[] POLICIES = { DocumentInsertionMode.OVERWRITE_EXISTING,
			DocumentInsertionMode.SKIP, DocumentInsertionMode.INSERT_WITH_NEW_ID_ON_CLASH,
			DocumentInsertionMode.ALWAYS_INSERT_WITH_NEW_ID, DocumentInsertionMode.ABORT };
	private static final String[] POLICY_NAMES = { "Overwrite the existing document", "Skip the document",
			"Insert it with a new _id", "Insert every document with a new _id", "Abort the export" };
	/**
	 * Items of the editable delimiter combo; getDelimiter turns the word Tab into the tab
	 * character.
	 */
	private static final String[] DELIMITERS = { ",", ";", "Tab", "|" };

	/**
	 * May be null; then the collection radio is disabled and the collection page lists no
	 * connections.
	 */
	private final ConnectionManager connectionManager;
	private final ConnectionInfo defaultTargetConnection;
	private final DocumentInsertionMode defaultDuplicateIdPolicy;
	private final String defaultTargetDatabase;
	private final String defaultTargetCollection;
	/**
	 * Consulted only when sampleDocs is null, at the moment the format page builds its field
	 * table.
	 */
	private final Supplier<List<Document>> sampleDocsSupplier;

	/**
	 * Set through the setters below and read only when the pages build their controls, so a value
	 * set after that does not reach the shown widgets.
	 */
	private String sourceText = "";
	private boolean isResultExportMode = false;
	private List<Document> sampleDocs = null;
	private boolean isPreselectSelectedDocs = false;

	/**
	 * Results of the last successful performFinish; they keep these defaults if the wizard is
	 * cancelled or Finish fails.
	 */
	private ExportOptions options = null;
	private ExportSource exportSource = ExportSource.CURRENT_RESULT;
	private Connection targetConnection = null;

	/**
	 * Created here so that getNextPage, canFinish and performFinish can compare pages by identity
	 * and read their widgets.
	 */
	private final SourcePage sourcePage = new SourcePage();
	private final FormatPage formatPage = new FormatPage();
	private final CollectionPage collectionPage = new CollectionPage();

	/**
	 * @param connectionManager gives the saved connections to choose a target collection's
	 *        connection from, and opens the chosen one
	 * @param defaultTargetConnection the preset connection of a collection target, or null
	 * @param defaultDuplicateIdPolicy the preset _id policy of a collection target, or null
	 * @param defaultTargetDatabase the preset database of a collection target, or ""
	 * @param defaultTargetCollection the preset collection of a collection target, or ""
	 * @param sampleDocsSupplier gives the documents whose fields are offered as CSV columns when
	 *        no sample documents were set
	 */
	public ExportWizard(ConnectionManager connectionManager, ConnectionInfo defaultTargetConnection,
			DocumentInsertionMode defaultDuplicateIdPolicy, String defaultTargetDatabase, String defaultTargetCollection,
			Supplier<List<Document>> sampleDocsSupplier)
	{
		this.connectionManager = connectionManager;
		this.defaultTargetConnection = defaultTargetConnection;
		this.defaultDuplicateIdPolicy = defaultDuplicateIdPolicy;
		this.defaultTargetDatabase = defaultTargetDatabase;
		this.defaultTargetCollection = defaultTargetCollection;
		this.sampleDocsSupplier = sampleDocsSupplier;
		setWindowTitle("Export Documents");
	}

	/**
	 * Shown after "Source: " on the first page; stays empty if never set.
	 */
	public void setSourceText(String sourceText)
	{
		this.sourceText = sourceText;
	}

	/**
	 * In result export mode the user chooses between the whole result and the selected documents.
	 */
	public void setResultExportMode(boolean isResultExportMode)
	{
		this.isResultExportMode = isResultExportMode;
	}

	/**
	 * The documents whose fields are offered as CSV columns.
	 */
	public void setSampleDocs(List<Document> sampleDocs)
	{
		// Takes precedence over the constructor's supplier.
		this.sampleDocs = sampleDocs;
	}

	/**
	 * This wizard exports a given set of documents, which has no skip and limit of its own, so it
	 * offers none; only false is supported.
	 */
	public void showSkipAndLimit(boolean isShowSkipAndLimit)
	{
		// Only false passes; true throws at once instead of being ignored, because no skip or
		// limit controls exist on any page.
		if (isShowSkipAndLimit)
			throw new UnsupportedOperationException("The export wizard has no skip and limit");
	}

	/**
	 * Has an effect only in result export mode, where it decides which of the two document radios
	 * starts selected.
	 */
	public void setPreselectSelectedDocs(boolean isPreselectSelectedDocs)
	{
		this.isPreselectSelectedDocs = isPreselectSelectedDocs;
	}

	public ExportOptions getOptions()
	{
		return options;
	}

	/**
	 * CURRENT_RESULT until a finish succeeds, and also whenever the documents choice was not
	 * offered.
	 */
	public ExportSource getExportSource()
	{
		return exportSource;
	}

	/**
	 * The connection opened for a collection target, else null.
	 */
	public Connection getTargetConnection()
	{
		return targetConnection;
	}

	@Override
	public void addPages()
	{
		// This only sets the default page order; getNextPage replaces it, so formatPage and
		// collectionPage are never shown one after the other.
		addPage(sourcePage);
		addPage(formatPage);
		addPage(collectionPage);
	}

	@Override
	public IWizardPage getNextPage(IWizardPage page)
	{
		// The target radio is read each time Next is pressed, so going back and changing it
		// switches the next page. Any other page has no next page.
		if (page == sourcePage)
			return sourcePage.getTarget() == ExportContainer.COLLECTION ? collectionPage : formatPage;
		return null;
	}

	@Override
	public boolean canFinish()
	{
		// Finish stays off on the source page because the target's own page must be completed
		// first; on a last page, Finish follows that page's validation.
		IWizardPage page = getContainer().getCurrentPage();
		return (page == formatPage || page == collectionPage) && page.isPageComplete();
	}

	@Override
	public boolean performFinish()
	{
		ExportContainer target = sourcePage.getTarget();
		// Only the options object of the chosen target is filled; the other two stay as freshly
		// constructed.
		ExportOptions newOptions = new ExportOptions(target);
		Connection newTargetConnection = null;
		if (target == ExportContainer.COLLECTION)
		{
			ExportOptions.CollectionOptions collectionOptions = newOptions.getCollectionOptions();
			collectionOptions.targetDatabase = collectionPage.textDatabase.getText().trim();
			collectionOptions.targetCollection = collectionPage.textCollection.getText().trim();
			// The policy combo is read-only and always has a selection, and the collection page is
			// complete only with a connection selected, so neither index is -1 here.
			collectionOptions.duplicateIdPolicy = POLICIES[collectionPage.comboPolicy.getSelectionIndex()];
			// connections is filled in the same loop that adds the combo items, so the combo index
			// maps straight to the list.
			ConnectionInfo info = collectionPage.connections.get(collectionPage.comboConnection.getSelectionIndex());
			// One-element arrays carry the connection and the error message out of the lambda,
			// which can capture only effectively final locals.
			Connection[] opened = new Connection[1];
			String[] error = new String[1];
			// BusyIndicator runs the connect on the UI thread under a busy cursor, so the dialog
			// waits until the connect returns.
			BusyIndicator.showWhile(getShell().getDisplay(), () -> {
				try
				{
					opened[0] = connectionManager.openConnection(info, null, null);
				}
				catch (ConnectionManagerException ex)
				{
					error[0] = ex.getMessage();
				}
			});
			// A failed connect shows the message and returns false, which keeps the wizard open
			// with its choices so another connection can be tried.
			if (opened[0] == null)
			{
				MessageDialog.openError(getShell(), "Export Documents", "Couldn't connect to the target:\n" + error[0]);
				return false;
			}
			newTargetConnection = opened[0];
		}
		else if (target == ExportContainer.FILE)
		{
			ExportOptions.FileOptions fileOptions = newOptions.getFileOptions();
			fileOptions.filePath = formatPage.textFile.getText().trim();
			fileOptions.format = formatPage.getFormat();
			fileOptions.formatOptions = formatPage.getFormatOptions();
		}
		else
		{
			ExportOptions.ClipboardOptions clipboardOptions = newOptions.getClipboardOptions();
			clipboardOptions.format = formatPage.getFormat();
			clipboardOptions.formatOptions = formatPage.getFormatOptions();
		}
		// The fields are assigned only here, after every step that can fail, so a failed finish
		// leaves the previous values in place.
		options = newOptions;
		exportSource = sourcePage.getSource();
		targetConnection = newTargetConnection;
		return true;
	}

	/**
	 * The dotted paths of the sample documents' fields, in the order first seen; embedded
	 * documents give the paths of their fields.
	 */
	private List<String> getSampleFieldPaths()
	{
		// Set sample documents win over the supplier. With neither, the field table stays empty
		// and CSV validation stops at "Choose at least one field."
		List<Document> docs = sampleDocs != null ? sampleDocs : (sampleDocsSupplier != null ? sampleDocsSupplier.get() : null);
		// The LinkedHashSet drops paths already seen and keeps first-seen order; for example,
		// documents with fields a, b and then b, c give a, b, c.
		Set<String> paths = new LinkedHashSet<>();
		if (docs != null)
		{
			for (Document doc : docs)
				addFieldPaths(doc, paths);
		}
		return new ArrayList<>(paths);
	}

	private static void addFieldPaths(ObjectField parent, Set<String> paths)
	{
		for (Field field : parent.getFields())
		{
			// Descends only into ObjectFields of type OBJECT; any other field, including an
			// ObjectField of another type, adds its own path.
			if (field instanceof ObjectField && field.getType() == FieldType.OBJECT)
				addFieldPaths((ObjectField) field, paths);
			else
				paths.add(field.getPathName());
		}
	}

	private static Composite createPageComposite(Composite parent, int numColumns)
	{
		Composite container = new Composite(parent, SWT.NONE);
		// Shared page grid: columns of unequal width, 8-pixel spacing and 10-pixel margins.
		container.setLayout(DpiGridLayoutFactory.swtDefaults().numColumns(numColumns).equalWidth(false).spacing(8, 8).margins(10, 10).create());
		return container;
	}

	private static Button createButton(Composite parent, int style, String text, boolean isSelected)
	{
		Button button = new Button(parent, style);
		button.setText(text);
		button.setSelection(isSelected);
		return button;
	}

	/**
	 * A titled group that fills its parent cell horizontally and spans hSpan columns of the parent
	 * grid.
	 */
	private static Group createGroup(Composite parent, String text, int numColumns, int hSpan)
	{
		Group group = new Group(parent, SWT.NONE);
		group.setText(text);
		group.setLayout(DpiGridLayoutFactory.swtDefaults().numColumns(numColumns).equalWidth(false).create());
		group.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).span(hSpan, 1).grab(true, false).create());
		return group;
	}

	/**
	 * Which documents go where.
	 */
	private class SourcePage extends WizardPage
	{
		private Button btnSelectedDocs;
		private Button btnFile;
		private Button btnCollection;

		SourcePage()
		{
			super("source");
			setTitle("Export Documents");
			setDescription("Choose the documents to export and where they go.");
		}

		@Override
		public void createControl(Composite parent)
		{
			Composite container = createPageComposite(parent, 1);
			Label lblSource = new Label(container, SWT.WRAP);
			lblSource.setText("Source: " + sourceText);
			lblSource.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).grab(true, false).create());

			// The documents choice exists only in result export mode; otherwise btnSelectedDocs
			// stays null and getSource gives CURRENT_RESULT.
			if (isResultExportMode)
			{
				Group grpDocs = createGroup(container, "Documents", 1, 1);
				// This radio needs no field, because getSource infers it from the other radio
				// being unselected.
				createButton(grpDocs, SWT.RADIO, "All documents of the result", !isPreselectSelectedDocs);
				btnSelectedDocs = createButton(grpDocs, SWT.RADIO, "Selected documents only", isPreselectSelectedDocs);
			}

			Group grpTarget = createGroup(container, "Target", 1, 1);
			btnFile = createButton(grpTarget, SWT.RADIO, "File", true);
			btnCollection = createButton(grpTarget, SWT.RADIO, "Collection", false);
			// Without a connection manager there are no saved connections to pick a target from.
			btnCollection.setEnabled(connectionManager != null);
			// The clipboard radio is not stored either; getTarget gives CLIPBOARD when neither
			// File nor Collection is selected.
			createButton(grpTarget, SWT.RADIO, "Clipboard", false);

			setControl(container);
		}

		ExportContainer getTarget()
		{
			// Radios in one group are exclusive, so testing File and then Collection covers all
			// three targets.
			if (btnFile.getSelection())
				return ExportContainer.FILE;
			return btnCollection.getSelection() ? ExportContainer.COLLECTION : ExportContainer.CLIPBOARD;
		}

		ExportSource getSource()
		{
			return btnSelectedDocs != null && btnSelectedDocs.getSelection() ? ExportSource.SELECTED_DOCS : ExportSource.CURRENT_RESULT;
		}
	}

	/**
	 * The format and its options, and the file for a file target.
	 */
	private class FormatPage extends WizardPage
	{
		private Combo comboFormat;
		private Label lblFile;
		private Text textFile;
		private Button btnBrowse;
		private Group grpCsv;
		private Combo comboDelimiter;
		private Text textQuote;
		private Button btnHeaders;
		private Button btnUnixLF;
		private Button btnLeaveNullEmpty;
		private Button btnEscapeControlChars;
		private Table tableFields;

		FormatPage()
		{
			super("format");
			setTitle("Format");
			setDescription("Choose the format of the exported documents.");
		}

		@Override
		public void createControl(Composite parent)
		{
			// Three columns: a label, its field and the Browse button; the CSV group spans all
			// three.
			Composite container = createPageComposite(parent, 3);

			new Label(container, SWT.NONE).setText("Format:");
			comboFormat = new Combo(container, SWT.READ_ONLY);
			comboFormat.setItems(FORMAT_NAMES);
			comboFormat.select(0);
			comboFormat.setLayoutData(DpiGridDataFactory.swtDefaults().span(2, 1).create());

			lblFile = new Label(container, SWT.NONE);
			lblFile.setText("File:");
			textFile = new Text(container, SWT.BORDER);
			textFile.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).grab(true, false).create());
			btnBrowse = createButton(container, SWT.PUSH, "Browse...", false);
			btnBrowse.addSelectionListener(new SelectionAdapter()
			{
				@Override
				public void widgetSelected(SelectionEvent e)
				{
					FileDialog dlg = new FileDialog(getShell(), SWT.SAVE);
					dlg.setOverwrite(true);
					// The first filter follows the format selected at the moment Browse is
					// pressed.
					dlg.setFilterExtensions(new String[] { getFormat() == ExportFormat.CSV ? "*.csv" : "*.json", "*" });
					String path = dlg.open();
					if (path != null)
						textFile.setText(path);
				}
			});

			// Four columns inside the group: the delimiter and quote pairs share the first row,
			// and each check box spans two columns, so two fit on each row.
			grpCsv = createGroup(container, "CSV options", 4, 3);
			new Label(grpCsv, SWT.NONE).setText("Delimiter:");
			comboDelimiter = new Combo(grpCsv, SWT.DROP_DOWN);
			comboDelimiter.setItems(DELIMITERS);
			comboDelimiter.select(0);
			// Three characters are enough for the word Tab; getDelimiter rejects any other text
			// longer than one character.
			comboDelimiter.setTextLimit(3);
			new Label(grpCsv, SWT.NONE).setText("Quote:");
			textQuote = new Text(grpCsv, SWT.BORDER);
			// At most one character; an empty box is allowed and becomes a null encapsulator in
			// getFormatOptions.
			textQuote.setTextLimit(1);
			textQuote.setText("\"");
			textQuote.setLayoutData(DpiGridDataFactory.swtDefaults().hint(30, SWT.DEFAULT).create());
			btnHeaders = createButton(grpCsv, SWT.CHECK, "Column names in the first line", true);
			btnUnixLF = createButton(grpCsv, SWT.CHECK, "Unix line ends (LF)", false);
			btnLeaveNullEmpty = createButton(grpCsv, SWT.CHECK, "Leave null values empty", false);
			btnEscapeControlChars = createButton(grpCsv, SWT.CHECK, "Escape control characters", false);
			for (Button btn : new Button[] { btnHeaders, btnUnixLF, btnLeaveNullEmpty, btnEscapeControlChars })
				btn.setLayoutData(DpiGridDataFactory.swtDefaults().span(2, 1).create());
			Label lblFields = new Label(grpCsv, SWT.NONE);
			lblFields.setText("Fields (columns):");
			lblFields.setLayoutData(DpiGridDataFactory.swtDefaults().span(4, 1).create());
			tableFields = new Table(grpCsv, SWT.CHECK | SWT.BORDER | SWT.V_SCROLL);
			tableFields.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).span(4, 1).grab(true, true).hint(SWT.DEFAULT, 100).create());
			// Every field starts checked, so by default each sampled path becomes a column.
			for (String path : getSampleFieldPaths())
			{
				TableItem item = new TableItem(tableFields, SWT.NONE);
				item.setText(path);
				item.setChecked(true);
			}

			SelectionAdapter validator = new SelectionAdapter()
			{
				@Override
				public void widgetSelected(SelectionEvent e)
				{
					validate();
				}
			};
			// The format combo and the check table fire selection events, and the two text inputs
			// fire modify events; each one reruns validate.
			comboFormat.addSelectionListener(validator);
			tableFields.addSelectionListener(validator);
			textFile.addModifyListener(e -> validate());
			comboDelimiter.addModifyListener(e -> validate());

			setControl(container);
		}

		@Override
		public void setVisible(boolean visible)
		{
			if (visible)
			{
				// Evaluated each time the page is shown, because the user may have gone back and
				// switched between file and clipboard.
				boolean isFile = sourcePage.getTarget() == ExportContainer.FILE;
				lblFile.setEnabled(isFile);
				textFile.setEnabled(isFile);
				btnBrowse.setEnabled(isFile);
				// validate runs here as well as from the listeners, because whether a file path is
				// required depends on the target chosen on the previous page.
				validate();
			}
			super.setVisible(visible);
		}

		private void validate()
		{
			boolean isCsv = getFormat() == ExportFormat.CSV;
			// Each child is disabled as well as the group, so the CSV controls show their state
			// when a JSON format is picked.
			grpCsv.setEnabled(isCsv);
			for (Control child : grpCsv.getChildren())
				child.setEnabled(isCsv);
			String error = null;
			// The first failing check sets the message. For example, CSV to a file with a path
			// filled in but delimiter "ab" gets the delimiter message, because getDelimiter
			// returns 0 for two characters.
			if (sourcePage.getTarget() == ExportContainer.FILE && textFile.getText().trim().isEmpty())
				error = "Choose the target file.";
			else if (isCsv && getDelimiter() == 0)
				error = "The delimiter must be one character or Tab.";
			else if (isCsv && getSelectedFields().isEmpty())
				error = "Choose at least one field.";
			setErrorMessage(error);
			setPageComplete(error == null);
		}

		ExportFormat getFormat()
		{
			// The combo is read-only and starts at CSV, so the index always falls inside FORMATS.
			return FORMATS[comboFormat.getSelectionIndex()];
		}

		private char getDelimiter()
		{
			String text = comboDelimiter.getText();
			if (text.equals("Tab"))
				return '\t';
			// 0 marks an invalid delimiter: empty text, or more than one character other than the
			// exact word Tab, so "tab" also gives 0.
			return text.length() == 1 ? text.charAt(0) : 0;
		}

		private List<String> getSelectedFields()
		{
			List<String> fields = new ArrayList<>();
			// Items keep the order of getSampleFieldPaths, so the columns come in first-seen field
			// order.
			for (TableItem item : tableFields.getItems())
			{
				if (item.getChecked())
					fields.add(item.getText());
			}
			return fields;
		}

		Object getFormatOptions()
		{
			// Every JSON format gets an empty JsonOptions; the chosen format itself is stored
			// beside it in the target's options.
			if (getFormat() != ExportFormat.CSV)
				return new JsonOptions();
			CsvOptions csvOptions = new CsvOptions();
			csvOptions.delimiter = getDelimiter();
			// An empty quote box gives a null encapsulator; otherwise its single character is
			// used.
			csvOptions.encapsulator = textQuote.getText().isEmpty() ? null : textQuote.getText().charAt(0);
			csvOptions.isAddColHeaders = btnHeaders.getSelection();
			csvOptions.isUnixLF = btnUnixLF.getSelection();
			csvOptions.isLeaveNullEmpty = btnLeaveNullEmpty.getSelection();
			csvOptions.isEscapeControlChars = btnEscapeControlChars.getSelection();
			csvOptions.selectedFields = getSelectedFields();
			return csvOptions;
		}
	}

	/**
	 * The target collection: a saved connection, a database and a collection, and what to do
	 * with a document whose _id is already there.
	 */
	private class CollectionPage extends WizardPage
	{
		/**
		 * Kept index-aligned with comboConnection's items and filled once in createControl.
		 */
		private final List<ConnectionInfo> connections = new ArrayList<>();
		private Combo comboConnection;
		private Text textDatabase;
		private Text textCollection;
		private Combo comboPolicy;

		CollectionPage()
		{
			super("collection");
			setTitle("Target Collection");
			setDescription("Choose the collection to copy the documents into.");
		}

		@Override
		public void createControl(Composite parent)
		{
			Composite container = createPageComposite(parent, 2);

			new Label(container, SWT.NONE).setText("Connection:");
			comboConnection = new Combo(container, SWT.READ_ONLY);
			comboConnection.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).grab(true, false).create());
			if (connectionManager != null)
				connections.addAll(connectionManager.getSavedConnections());
			for (ConnectionInfo info : connections)
			{
				comboConnection.add(info.getName().isEmpty() ? info.toShortString() : info.getName() + " (" + info.toShortString() + ")");
				// Selects the item just added when it equals the preset connection; if no item
				// matches, nothing is selected and validate asks for a choice.
				if (info.equals(defaultTargetConnection))
					comboConnection.select(comboConnection.getItemCount() - 1);
			}

			new Label(container, SWT.NONE).setText("Database:");
			textDatabase = new Text(container, SWT.BORDER);
			textDatabase.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).grab(true, false).create());
			// A null preset shows as an empty box, which validate then reports.
			textDatabase.setText(defaultTargetDatabase == null ? "" : defaultTargetDatabase);

			new Label(container, SWT.NONE).setText("Collection:");
			textCollection = new Text(container, SWT.BORDER);
			textCollection.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).grab(true, false).create());
			textCollection.setText(defaultTargetCollection == null ? "" : defaultTargetCollection);

			new Label(container, SWT.NONE).setText("If the _id exists:");
			comboPolicy = new Combo(container, SWT.READ_ONLY);
			comboPolicy.setItems(POLICY_NAMES);
			comboPolicy.select(0);
			// Replaces the first-entry default when the preset policy is one of the offered ones.
			for (int i = 0; i < POLICIES.length; i++)
			{
				if (POLICIES[i] == defaultDuplicateIdPolicy)
					comboPolicy.select(i);
			}

			comboConnection.addSelectionListener(new SelectionAdapter()
			{
				@Override
				public void widgetSelected(SelectionEvent e)
				{
					validate();
				}
			});
			textDatabase.addModifyListener(e -> validate());
			textCollection.addModifyListener(e -> validate());
			// Runs once at build time, so the page starts incomplete when a preset is missing,
			// before any listener fires.
			validate();

			setControl(container);
		}

		private void validate()
		{
			String error = null;
			// The checks go in field order and the first failure wins; an empty connection list
			// gets its own message, because no connection can be chosen.
			if (comboConnection.getSelectionIndex() < 0)
				error = connections.isEmpty() ? "There is no saved connection to export to." : "Choose the target connection.";
			else if (textDatabase.getText().trim().isEmpty())
				error = "Enter the target database.";
			else if (textCollection.getText().trim().isEmpty())
				error = "Enter the target collection.";
			setErrorMessage(error);
			setPageComplete(error == null);
		}
	}
}
