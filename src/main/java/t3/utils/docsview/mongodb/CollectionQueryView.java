/*
 * Shows the documents of one collection: a query bar, a navigation bar, the documents tree and a
 * status bar, stacked in a one-column grid in that order. Run checks skip and limit, copies the
 * bar's texts into the fields that hold the query as last run, and asks the controller for the
 * first page; the controller answers through showResult, which keeps the open cursor and the index
 * of its next document. retrievePage reuses that cursor when a page continues where it stopped,
 * else reads anew from the server. Writes from the popup menu and its dialogs go to the controller
 * with the connection, database and collection names, and writes to many documents use the query
 * as last run, not the bar's current text. The cursor is closed before each new query, when the
 * result is cleared and when the view is disposed.
 */
package t3.utils.docsview.mongodb;

import com.google.common.base.Strings;
import com.mongodb.BasicDBObject;
import com.mongodb.DBCursor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.math3.util.Pair;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Text;

import t3.utils.QueryResult;
import t3.utils.Triple;
import t3.utils.collectionview.CollectionViewerApp;
import t3.utils.connman.Connection;
import t3.utils.docsview.CopyFormat;
import t3.utils.docsview.DocsView;
import t3.utils.docsview.DocsViewContainer;
import t3.utils.docsview.MultiWriteOption;
import t3.utils.docsview.editors.CellEditorProvider;
import t3.utils.document.ArrayField;
import t3.utils.document.Document;
import t3.utils.document.Field;
import t3.utils.document.FieldType;
import t3.utils.document.ObjectField;
import t3.utils.gui.AccMenuItem;
import t3.utils.json.JsonParseException;
import t3.utils.mongodb.MongoConverter;
import t3.utils.mongodb.json.parser.JsonParserMongoDB;
import t3.utils.properties.AppProperties;
import t3.utils.swt.DpiGridDataFactory;
import t3.utils.swt.DpiGridLayoutFactory;

/**
 * The documents of one collection: a query bar (query, projection, sort, skip and limit; run,
 * count and explain), the result page by page, and its editing. A value is edited in place in the
 * tree with the editor for its type; the popup menu holds the copies and the writes. Every read
 * and write goes through the {@link DocsViewControllerMongo}, which calls back here.
 */
public class CollectionQueryView extends DocsViewContainer
{
	/**
	 * Indexed by a parse error's code: 0 is the query, 1 the projection, 2 the sort;
	 * showParseError clamps other codes into this range.
	 */
	private static final String[] QUERY_PARTS = { "Query", "Projection", "Sort" };
	/**
	 * Every write scope; the Edit Value, Rename Field and Add Value dialogs offer all of them,
	 * while Add Field offers only three.
	 */
	private static final MultiWriteOption[] ALL_SCOPES = MultiWriteOption.values();

	private final Connection connection;
	private final String dbName;
	private final String collName;
	private final DocsViewControllerMongo controller;
	private final CellEditorProvider cellEditorProvider;
	private final CollectionViewerApp app;

	/**
	 * Run copies these texts into the fields below; Count and Explain read them directly; so
	 * editing them alone changes neither the result shown nor what a refresh reads.
	 */
	final Text txtQuery;
	final Text txtProjection;
	final Text txtSort;
	final Text txtSkip;
	final Text txtLimit;

	// The query as last run: its pages, refreshes and the writes to its result use it.
	private String query = "";
	private String projection = "";
	private String sort = "";
	private int skip = 0;
	private int limit = 0;
	// The cursor of the pages read, open while documents follow, and the index of its next one.
	private Object cursor = null;
	/**
	 * Set by showResult to the first index of the last result plus its size, e.g. 130 + 20 = 150.
	 */
	private int cursorIndex = 0;

	public CollectionQueryView(Composite parent, CollectionViewerApp app, Connection connection, String dbName, String collName)
	{
		super(parent, SWT.NONE, app.createDBValueConverter());
		this.connection = connection;
		this.dbName = dbName;
		this.collName = collName;
		this.app = app;
		controller = app.getDocsViewController();
		// The inherited field gets the same controller, so the base class and this view talk to
		// one object.
		docsViewController = controller;
		cellEditorProvider = controller.getCellEditorProvider();
		backgroundOperationController = app.getBackgroundOperationController();
		setLayout(DpiGridLayoutFactory.swtDefaults().numColumns(1).spacing(0, 0).margins(0, 0).create());

		// The six-column bar: the query, projection and sort each fill a row (label plus a text
		// spanning five columns); the fourth row holds skip, limit and the button group, five
		// cells in all.
		Composite bar = new Composite(this, SWT.NONE);
		bar.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).grab(true, false).create());
		bar.setLayout(DpiGridLayoutFactory.swtDefaults().numColumns(6).equalWidth(false).margins(4, 4).create());
		txtQuery = createQueryText(bar, "Query:", 5);
		txtProjection = createQueryText(bar, "Projection:", 5);
		txtSort = createQueryText(bar, "Sort:", 5);
		txtSkip = createQueryText(bar, "Skip:", 1);
		txtLimit = createQueryText(bar, "Limit:", 1);
		Composite buttons = new Composite(bar, SWT.NONE);
		buttons.setLayout(DpiGridLayoutFactory.swtDefaults().numColumns(3).margins(0, 0).create());
		createButton(buttons, "Run", this::runQuery);
		createButton(buttons, "Count", this::countDocuments);
		createButton(buttons, "Explain", this::explainQuery);
		// Enter in the query text runs it like the Run button; the other texts have no such
		// listener.
		txtQuery.addListener(SWT.DefaultSelection, e -> runQuery());

		// Created after the bar and before the tree, so the grid places it between them.
		createNavigationBar(this, true);
		docsView = new DocsView(this, this, valueConverter, cellEditorProvider::createCellEditor, app.createColComparator());
		docsView.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).grab(true, true).create());
		docsView.init(false, AppProperties.CollectionView.TREE);
		docsView.registerFocusListener(focusAdapter);
		setViewSelection(AppProperties.CollectionView.TREE);
		addPopupHandler();
		createBottomStatusBar();
		// Keeps a server cursor from staying open after the view is gone.
		addDisposeListener(e -> closeCursor());
	}

	private static Text createQueryText(Composite bar, String label, int span)
	{
		new Label(bar, SWT.NONE).setText(label);
		Text text = new Text(bar, SWT.BORDER | SWT.SINGLE);
		// Wide texts grab the spare width; the one-column texts for skip and limit get a fixed
		// hint of 60 instead.
		text.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).grab(span > 1, false).span(span, 1)
					.hint(span > 1 ? SWT.DEFAULT : 60, SWT.DEFAULT).create());
		return text;
	}

	private static void createButton(Composite parent, String text, Runnable action)
	{
		Button btn = new Button(parent, SWT.PUSH);
		btn.setText(text);
		btn.addListener(SWT.Selection, e -> action.run());
	}

	/*
	 * Reading
	 */

	/**
	 * Runs the query of the query bar and shows the first page of its result.
	 */
	public void runQuery()
	{
		int newSkip, newLimit;
		try
		{
			// Both numbers are checked before anything changes, so a bad value leaves the last
			// query, its result and its cursor as they were.
			newSkip = parseCount(txtSkip.getText());
			newLimit = parseCount(txtLimit.getText());
		}
		catch (NumberFormatException ex)
		{
			showErrorMessage("Query", "Skip and limit must be whole numbers, 0 or more.");
			return;
		}
		// From here on the texts are the query as last run, which paging, refresh, export and the
		// scoped writes use.
		query = txtQuery.getText();
		projection = txtProjection.getText();
		sort = txtSort.getText();
		skip = newSkip;
		limit = newLimit;
		// Closes the cursor and drops the cached pages before the first page of the new result is
		// read.
		clearPreviousQuery();
		startQuery(0);
	}

	private static int parseCount(String text)
	{
		// Blank text counts as 0, e.g. " 20 " gives 20 and "" gives 0; text too large for an int
		// also throws NumberFormatException from parseInt.
		int n = text.trim().isEmpty() ? 0 : Integer.parseInt(text.trim());
		// A negative count is thrown the same way, so callers report it with the same message as
		// non-numeric text.
		if (n < 0) throw new NumberFormatException();
		return n;
	}

	/**
	 * Reads a page of the query run last anew from the server.
	 *
	 * @param pageStartIndex the index of the page's first document, or -1 for the last page
	 */
	private void startQuery(int pageStartIndex)
	{
		// The new query opens its own cursor, so the old one is closed first.
		closeCursor();
		showOperationStatus("Reading documents...", true, true);
		// Navigation stays off until the result or an error comes back.
		enableNavigation(false);
		try
		{
			// The returned id marks the current task; results carrying another id are ignored by
			// the current-task checks.
			currentTaskId = controller.startNewQuery(connection, dbName, collName, this, query, projection, sort, skip, limit, currPageSize, pageStartIndex);
		}
		catch (JsonParseException ex)
		{
			// No task was started, so the status is ended and navigation turned back on here.
			operationDone();
			showParseError("Query", ex);
			enableNavigation(true);
		}
		catch (Exception ex)
		{
			queryFailed(ex.getMessage());
		}
	}

	/**
	 * Tells which part of the query the error is in, and puts the cursor there.
	 */
	private void showParseError(String title, JsonParseException ex)
	{
		// Clamped so any code maps to a label, e.g. -1 names the query and 5 the sort.
		String part = QUERY_PARTS[Math.min(Math.max(ex.getErrCode(), 0), 2)];
		// Code 1 selects the projection text, 2 the sort text, any other code the query text.
		Text text = (ex.getErrCode() == 1) ? txtProjection : (ex.getErrCode() == 2) ? txtSort : txtQuery;
		updateStatus("The " + part + " is not valid JSON.", 0);
		showErrorMessage(title, String.format("The %s is not valid JSON (line %d, column %d):%n%n%s", part, ex.getLine(), ex.getColumn(), ex.getMessage()));
		if (!text.isDisposed())
		{
			text.setFocus();
			// A negative error position puts the caret at the start of the text.
			text.setSelection(Math.max(0, ex.getErrPos()));
		}
	}

	@Override
	public void retrievePage(int pageStartIndex, int pageSize)
	{
		// A page held complete in the cache is shown without asking the server.
		if (pageCache.hasFullPage(pageStartIndex, pageSize))
		{
			displayCachedPage(pageStartIndex, pageSize);
			return;
		}
		int nDocsToRead = pageCache.getNumberOfMissingDocs(pageStartIndex, pageSize);
		// The missing documents are counted at the page's end, e.g. start 100, size 50 and 20
		// missing gives 130.
		int firstDocIndex = pageStartIndex + pageSize - nDocsToRead;
		// The open cursor is reused only if its next document is the first one missing; otherwise,
		// as after a jump back or once the cursor is closed, the page is read anew from
		// pageStartIndex.
		if (cursor != null && firstDocIndex == cursorIndex)
		{
			// the open cursor continues where the page's missing documents begin
			showOperationStatus("Reading documents...", true, true);
			enableNavigation(false);
			// Set before the controller is called, in this branch and the next, so the page size
			// is known when the result arrives.
			currPageSize = pageSize;
			currentTaskId = controller.retrieveNextPage(connection, dbName, collName, cursor, pageStartIndex, firstDocIndex, nDocsToRead, this);
			return;
		}
		currPageSize = pageSize;
		startQuery(pageStartIndex);
	}

	@Override
	protected void retrieveLastPage()
	{
		// Once no cursor is open the whole result has been read, so the base class can show the
		// last page from what it has.
		if (isEOF())
		{
			super.retrieveLastPage();
			return;
		}
		// With the cursor still open the last page's position is unknown, so the cache is dropped
		// and the server reads it with start index -1.
		pageCache.clear();
		startQuery(-1);
	}

	@Override
	protected boolean canReadLastPage()
	{
		// Always true, since startQuery(-1) can reach the last page whether or not documents
		// remain.
		return true;
	}

	@Override
	protected boolean isEOF()
	{
		// A result without a cursor, or a cursor closed here, means no more documents follow.
		return cursor == null;
	}

	@Override
	public void showResult(QueryResult result, boolean displayDocsCount)
	{
		// A result that arrives after the view is disposed is dropped.
		if (isDisposed() || result == null) return;
		// A continued page brings the same cursor, which must stay open; a different one replaces
		// the old, which is closed first.
		if (cursor != result.getCursor()) closeCursor();
		cursor = result.getCursor();
		cursorIndex = result.getFirstDocIndex() + result.getDocsContainer().size();
		super.showResult(result, displayDocsCount);
		// A result of a single document is shown expanded.
		if (result.getDocsContainer().size() == 1)
		{
			docsView.getDocsTreeView().getTreeViewer().setExpandedState(result.getDocsContainer().getFirst(), true);
		}
	}

	@Override
	protected void clearPreviousQuery()
	{
		// The cursor is closed before the base class clears, so none outlives the result it
		// belonged to.
		closeCursor();
		super.clearPreviousQuery();
	}

	private void closeCursor()
	{
		// Only a DBCursor is closed; any other cursor object is just dropped.
		if (cursor instanceof DBCursor)
		{
			((DBCursor) cursor).close();
		}
		cursor = null;
	}

	@Override
	protected void cancelTask()
	{
		// the controller stops a task once it is no longer the current one
		currentTaskId = 0;
		// Status and navigation are restored at once instead of waiting for the task's answer.
		operationDone();
		enableNavigation(true);
	}

	/**
	 * Reads the page shown anew.
	 */
	@Override
	public void refresh()
	{
		// The page shown is noted before the clear, then read anew with the query as last run
		// rather than the bar's current text.
		int pageStartIndex = currPageStartIndex;
		clearPreviousQuery();
		startQuery(pageStartIndex);
	}

	/**
	 * Counts the documents that the query of the query bar matches, with its skip and limit.
	 */
	public void countDocuments()
	{
		try
		{
			// Counting reads the bar's current texts and leaves the query as last run untouched.
			int countSkip = parseCount(txtSkip.getText());
			int countLimit = parseCount(txtLimit.getText());
			showOperationStatus("Counting documents...", true, false);
			currentTaskId = controller.getDocumentCount(connection, dbName, collName, this, txtQuery.getText(), countSkip, countLimit, (taskId, count, errMsg) ->
			{
				// An answer of a task replaced since, e.g. by a new query, is ignored.
				if (!isCurrentTask(taskId)) return;
				// An empty error message means the count succeeded.
				if (errMsg.isEmpty())
				{
					operationDone("Count Documents", "The query matches " + count + " document(s).");
				}
				else
				{
					operationFailed("Count Documents", errMsg);
				}
			});
		}
		catch (NumberFormatException ex)
		{
			showErrorMessage("Count Documents", "Skip and limit must be whole numbers, 0 or more.");
		}
		catch (JsonParseException ex)
		{
			// The status was shown before the controller threw, so it is ended here.
			operationDone();
			showParseError("Count Documents", ex);
		}
	}

	/**
	 * Shows how the server runs the query of the query bar, in place of the result.
	 */
	public void explainQuery()
	{
		try
		{
			// Like counting, this reads the bar's current texts; the stored query is unchanged, so
			// a later refresh reruns the query run last.
			int explainSkip = parseCount(txtSkip.getText());
			int explainLimit = parseCount(txtLimit.getText());
			// The plan is shown in place of the result, so the result and its cursor are cleared
			// first.
			clearPreviousQuery();
			showOperationStatus("Query plan (explain):", true, false);
			currentTaskId = controller.explain(connection, dbName, collName, this, txtQuery.getText(), txtProjection.getText(), txtSort.getText(), explainSkip,
						explainLimit);
		}
		catch (NumberFormatException ex)
		{
			showErrorMessage("Explain Query", "Skip and limit must be whole numbers, 0 or more.");
		}
		catch (JsonParseException ex)
		{
			operationDone();
			showParseError("Explain Query", ex);
		}
	}

	/**
	 * Reads the document anew, with the projection of the query run last.
	 */
	@Override
	public void refreshDocument(Document doc)
	{
		BasicDBObject p = null;
		try
		{
			// Parsed anew on every call; if it fails, p stays null.
			p = new JsonParserMongoDB().parse(projection);
		}
		catch (JsonParseException ex)
		{
			// the projection ran with the query, so it parses; without it all fields are read
		}
		int taskId = controller.refreshDocument(connection, dbName, collName, this, doc, p);
		// A negative id means no task was started, so the current task is kept.
		if (taskId >= 0) currentTaskId = taskId;
	}

	@Override
	public void documentRefreshed(Document oldDoc, Document newDoc)
	{
		// The document read anew keeps the name the old one had in the view.
		newDoc.setName(oldDoc.getName());
		super.documentRefreshed(oldDoc, newDoc);
	}

	/*
	 * Writing
	 */

	@Override
	public void updateFieldValue(Field field, FieldType newType, Object newValue)
	{
		controller.updateFieldValue(connection, dbName, collName, this, field, newType, newValue);
	}

	@Override
	public void updateFieldName(Field field, String newName)
	{
		controller.updateFieldName(connection, dbName, collName, this, field, newName);
	}

	/**
	 * Sets the field's value in the documents of the scope; in the current document the view
	 * shows the value at once and takes it back if the write fails.
	 */
	public void setValue(Field field, FieldType type, Object value, MultiWriteOption scope)
	{
		// One document is written field by field; wider scopes send the query as last run, which
		// picks the documents of the current query.
		if (scope == MultiWriteOption.CURRENT_DOCUMENT)
		{
			updateFieldValue(field, type, value);
		}
		else
		{
			controller.editValue(connection, dbName, collName, this, field, query, value, scope);
		}
	}

	public void renameField(Field field, String newName, MultiWriteOption scope)
	{
		controller.renameField(connection, dbName, collName, this, field, query, newName, scope);
	}

	public void addField(ObjectField parent, String name, FieldType type, Object value, MultiWriteOption scope)
	{
		controller.addKey(connection, dbName, collName, this, parent, query, type, name, value, scope);
	}

	/**
	 * Sets a value at a path below root, making the objects on the way; a value on the way that
	 * is not an object is replaced once the user agrees.
	 */
	public void addNewValue(Field root, List<Field> fieldPath, int pathOffset, String fieldName, FieldType type, Object value, MultiWriteOption scope)
	{
		// The callback is asked for each field on the path that is not an object and returns the
		// user's answer.
		controller.addNewValue(connection, dbName, collName, this, root, fieldPath, pathOffset, new Field(fieldName, type, value), scope, query,
					f -> MessageDialog.openQuestion(getShell(), "Set Value", "'" + f.getPathName() + "' is not an object. Replace it with one?"));
	}

	public void addElement(ArrayField array, FieldType type, Object value)
	{
		controller.addElement(connection, dbName, collName, this, array, type, value);
	}

	public void removeField(Field field, boolean fromAllDocs)
	{
		controller.removeField(connection, dbName, collName, this, field, fromAllDocs);
	}

	public void removeElement(ArrayField array, boolean removeLast)
	{
		controller.removeElement(connection, dbName, collName, this, array, removeLast);
	}

	public void removeElement(ArrayField array, int index)
	{
		// The index is passed as text.
		controller.removeElement(connection, dbName, collName, this, array, String.valueOf(index));
	}

	/**
	 * Inserts the document; the page is read anew to show it.
	 *
	 * @return false if the text is not a JSON document
	 */
	public boolean insertDocument(String json)
	{
		try
		{
			// The answer may come on another thread, so it is handled on the UI thread, after
			// checking the view still exists.
			controller.addDocument(connection, dbName, collName, json, (errMsg, doc) -> asyncExecOnUiThread(() ->
			{
				if (isDisposed()) return;
				if (Strings.isNullOrEmpty(errMsg)) refresh();
				else showErrorMessage("Insert Document", errMsg);
			}));
			// True means only that the JSON parsed; the insert's outcome is shown later by the
			// callback.
			return true;
		}
		catch (JsonParseException ex)
		{
			showErrorMessage("Insert Document", ex.getMessage());
			return false;
		}
	}

	/**
	 * Stores the JSON in place of the document.
	 */
	public boolean updateDocument(Document doc, String json)
	{
		try
		{
			return controller.updateFromJson(connection, dbName, collName, this, doc, json);
		}
		catch (JsonParseException ex)
		{
			showErrorMessage("Edit Document", ex.getMessage());
			return false;
		}
	}

	/**
	 * Removes the selected documents, and the selected fields and array elements from theirs,
	 * once the user agrees.
	 */
	public void removeItems(List<Field> items)
	{
		// The confirmation callback gets the counts of documents, fields and array elements; the
		// result callback runs on the UI thread.
		controller.removeMultipleItems(connection, dbName, collName, (errMsg, docs, fields) -> asyncExecOnUiThread(() -> itemsRemoved(errMsg, docs, fields)),
					counters -> MessageDialog.openQuestion(getShell(), "Remove", "Remove " + describe(counters) + "?"), items);
	}

	/**
	 * Lists only nonzero counts, e.g. (2, 0, 3) gives "2 document(s), 3 array element(s)".
	 */
	private static String describe(Triple<Integer, Integer, Integer> counters)
	{
		List<String> parts = new ArrayList<>();
		if (counters.first > 0) parts.add(counters.first + " document(s)");
		if (counters.second > 0) parts.add(counters.second + " field(s)");
		if (counters.third > 0) parts.add(counters.third + " array element(s)");
		return String.join(", ", parts);
	}

	private void itemsRemoved(String errMsg, Collection<Document> docs, Map<Document, Pair<List<Field>, Map<ArrayField, List<Integer>>>> fields)
	{
		if (isDisposed()) return;
		if (!Strings.isNullOrEmpty(errMsg))
		{
			showErrorMessage("Remove", errMsg);
		}
		// The page is read anew whether or not the removal failed, so the view shows what the
		// server holds.
		refresh();
	}

	public void updateAll(String filter, String update, boolean isUpsert, boolean isMulti)
	{
		try
		{
			controller.updateAll(connection, dbName, collName, filter, update, isUpsert, isMulti, this, msg -> writeDone("Update Documents", msg, false),
						msg -> writeDone("Update Documents", msg, true));
		}
		catch (JsonParseException ex)
		{
			// Error code 1 is the update text; any other code is the query.
			showErrorMessage("Update Documents", "The " + (ex.getErrCode() == 1 ? "update" : "query") + " is not valid JSON:\n\n" + ex.getMessage());
		}
	}

	public void removeAll(String filter)
	{
		try
		{
			controller.removeAll(connection, dbName, collName, filter, this, msg -> writeDone("Remove Documents", msg, false), msg -> writeDone("Remove Documents", msg, true));
		}
		catch (JsonParseException ex)
		{
			showErrorMessage("Remove Documents", "The query is not valid JSON:\n\n" + ex.getMessage());
		}
	}

	/**
	 * Returns Void so it fits where the controller expects a function; the page is read anew after
	 * success and after failure alike.
	 */
	private Void writeDone(String title, String msg, boolean isFailed)
	{
		if (isDisposed()) return null;
		if (isFailed) operationFailed(title, msg);
		else operationDone(title, msg);
		refresh();
		return null;
	}

	/*
	 * The popup menu and its dialogs
	 */

	@Override
	protected void fillPopupMenu(Menu menu, DocsView.MenuItemStates states)
	{
		// The menu is built anew for each popup from the selection and the states the documents
		// view computed.
		List<Field> selection = docsView.getSelectedFields();
		Field field = (selection.size() == 1) ? selection.get(0) : null;
		if (states.mnCollectionCopyValue)
		{
			addItem(menu, "Copy Value As Text", SWT.MOD1 + 'C', () -> copySelectionToClipboard(CopyFormat.VALUE_AS_TEXT));
			addItem(menu, "Copy Value", SWT.SHIFT + SWT.ALT + 'C', () -> copySelectionToClipboard(CopyFormat.VALUE));
			addItem(menu, "Copy Field", SWT.MOD1 + SWT.ALT + 'C', () -> copySelectionToClipboard(CopyFormat.FIELD));
			addItem(menu, "Copy Document", SWT.SHIFT + SWT.MOD1 + 'C', this::copyDocumentsToClipboard);
		}
		else if (states.mnCollectionCopyMultiple)
		{
			addItem(menu, "Copy Selected Items", SWT.MOD1 + 'C', () -> copySelectionToClipboard(CopyFormat.FIELD));
			addItem(menu, "Copy Selected Documents", SWT.SHIFT + SWT.MOD1 + 'C', this::copyDocumentsToClipboard);
		}
		new MenuItem(menu, SWT.SEPARATOR);
		if (field != null)
		{
			// Objects and arrays have no single value to edit.
			if (!(field instanceof ObjectField) && !(field instanceof ArrayField)) addItem(menu, "Edit Value...", 0, this::editValue);
			// Documents and array elements have no field name to rename.
			if (!(field instanceof Document) && !(field.getParent() instanceof ArrayField)) addItem(menu, "Rename Field...", 0, this::renameKey);
			if (field instanceof ObjectField) addItem(menu, "Add Field...", 0, this::addKey);
			addItem(menu, "Add Value...", 0, this::addNewValue);
			if (field instanceof ArrayField)
			{
				addItem(menu, "Add Array Element...", 0, this::addElementInTableView);
				addItem(menu, "Remove First Element", 0, () -> removeElement((ArrayField) field, false));
				addItem(menu, "Remove Last Element", 0, () -> removeElement((ArrayField) field, true));
				addItem(menu, "Remove Element at Index...", 0, this::removeElementAtIndex);
			}
			// Only a field held directly by an object can be removed this way.
			if (!(field instanceof Document) && field.getParent() instanceof ObjectField) addItem(menu, "Remove Field...", 0, this::removeField);
			new MenuItem(menu, SWT.SEPARATOR);
			addItem(menu, "Edit Document...", 0, this::editDocumentJson);
			addItem(menu, "Refresh Document", 0, this::refreshDocument);
		}
		// Any nonempty selection can be deleted or removed, however many items it holds.
		if (!selection.isEmpty())
		{
			addItem(menu, "Delete Document(s)...", 0, this::deleteDocument);
			addItem(menu, "Remove Selected...", 0, this::removeMultipleItems);
		}
		new MenuItem(menu, SWT.SEPARATOR);
		addItem(menu, "Insert Document...", 0, this::addDocument);
		addItem(menu, "Update Documents...", 0, () -> showUpdateDialog(true));
		addItem(menu, "Remove Documents...", 0, () -> showRemoveDialog(true));
		addItem(menu, "Refresh", 0, this::refresh);
		new MenuItem(menu, SWT.SEPARATOR);
		// The export gets the query as last run, the cached page from index 0 of 50 documents, and
		// null for the selection to mean the whole result.
		addItem(menu, "Export Query Result...", 0, () -> app.exportDocuments(connection, dbName, collName, query, projection, sort, skip, limit,
					() -> pageCache.getPage(0, 50), null));
		if (!selection.isEmpty()) addItem(menu, "Export Selected Documents...", 0, () -> app.exportDocuments(connection, dbName, collName, query,
					projection, sort, skip, limit, () -> pageCache.getPage(0, 50), selection));
	}

	private static void addItem(Menu menu, String text, int accelerator, Runnable action)
	{
		MenuItem item = new AccMenuItem(menu, SWT.PUSH);
		item.setText(text);
		// An accelerator of 0 means none is set.
		if (accelerator != 0) item.setAccelerator(accelerator);
		item.addListener(SWT.Selection, e -> action.run());
	}

	private Field getSelectedField()
	{
		List<Field> selection = docsView.getSelectedFields();
		// Null unless exactly one item is selected.
		return (selection.size() == 1) ? selection.get(0) : null;
	}

	private FieldType[] getNewValueTypes()
	{
		// New values may also be objects or arrays; Edit Value offers only the editable types.
		List<FieldType> types = new ArrayList<>(Arrays.asList(valueConverter.getEditableTypes()));
		types.add(FieldType.OBJECT);
		types.add(FieldType.ARRAY);
		return types.toArray(new FieldType[0]);
	}

	public void editValue()
	{
		Field field = getSelectedField();
		if (field == null) return;
		FieldValueDialog dlg = new FieldValueDialog(getShell(), "Edit Value: " + field.getPathName(), cellEditorProvider)
					.withValue(valueConverter.getEditableTypes(), field.getType(), field.getValue()).withScope(ALL_SCOPES);
		if (dlg.open() == Window.OK)
		{
			setValue(field, dlg.getType(), dlg.getValue(), dlg.getScope());
		}
	}

	public void renameKey()
	{
		Field field = getSelectedField();
		if (field == null) return;
		FieldValueDialog dlg = new FieldValueDialog(getShell(), "Rename Field: " + field.getPathName(), cellEditorProvider).withName("New name:", field.getName())
					.withScope(ALL_SCOPES);
		if (dlg.open() == Window.OK)
		{
			renameField(field, dlg.getName(), dlg.getScope());
		}
	}

	public void addKey()
	{
		Field field = getSelectedField();
		if (!(field instanceof ObjectField)) return;
		// Add Field offers three of the scopes.
		FieldValueDialog dlg = new FieldValueDialog(getShell(), "Add Field to " + field.getName(), cellEditorProvider).withName("Name:", "")
					.withValue(getNewValueTypes(), FieldType.STRING, "").withScope(MultiWriteOption.CURRENT_DOCUMENT, MultiWriteOption.RESULT_SET,
								MultiWriteOption.ALL_DOCUMENTS);
		if (dlg.open() == Window.OK)
		{
			addField((ObjectField) field, dlg.getName(), dlg.getType(), dlg.getValue(), dlg.getScope());
		}
	}

	/**
	 * Sets a value at a dotted path below the selected object, or beside the selected value.
	 */
	public void addNewValue()
	{
		Field field = getSelectedField();
		if (field == null) return;
		// A selected object receives the value; for any other field the value goes beside it, in
		// its parent.
		Field root = (field instanceof ObjectField) ? field : field.getParent();
		FieldValueDialog dlg = new FieldValueDialog(getShell(), "Add Value to " + root.getName(), cellEditorProvider).withName("Path (a.b.c):", "")
					.withValue(getNewValueTypes(), FieldType.STRING, "").withScope(ALL_SCOPES);
		if (dlg.open() != Window.OK) return;
		// The path is split on dots, e.g. "a.b.c" makes objects a and b on the way and the name c;
		// a name without dots gives an empty path.
		String[] names = dlg.getName().split("\\.");
		List<Field> path = Arrays.stream(names).limit(names.length - 1).map(n -> new Field(n, FieldType.OBJECT)).collect(Collectors.toList());
		addNewValue(root, path, 0, names[names.length - 1], dlg.getType(), dlg.getValue(), dlg.getScope());
	}

	public void addElementInTableView()
	{
		Field field = getSelectedField();
		if (!(field instanceof ArrayField)) return;
		FieldValueDialog dlg = new FieldValueDialog(getShell(), "Add Element to " + field.getName(), cellEditorProvider).withValue(getNewValueTypes(),
					FieldType.STRING, "");
		if (dlg.open() == Window.OK)
		{
			addElement((ArrayField) field, dlg.getType(), dlg.getValue());
		}
	}

	private void removeElementAtIndex()
	{
		Field field = getSelectedField();
		if (!(field instanceof ArrayField)) return;
		int size = ((ArrayField) field).getElements().size();
		// The validator returns null for a valid index, so the dialog only closes with OK on a
		// number the parse below accepts; with an empty array no index passes.
		InputDialog dlg = new InputDialog(getShell(), "Remove Element", "Index of the element to remove (0 to " + (size - 1) + "):", "0", text ->
		{
			try
			{
				int i = Integer.parseInt(text.trim());
				return (i >= 0 && i < size) ? null : "No element has this index.";
			}
			catch (NumberFormatException ex)
			{
				return "The index must be a whole number.";
			}
		});
		if (dlg.open() == Window.OK)
		{
			removeElement((ArrayField) field, Integer.parseInt(dlg.getValue().trim()));
		}
	}

	public void removeField()
	{
		Field field = getSelectedField();
		if (field == null) return;
		// Button 0 removes from this document, button 1 from all documents; any other answer does
		// nothing.
		int answer = new MessageDialog(getShell(), "Remove Field", null, "Remove '" + field.getPathName() + "' from:", MessageDialog.QUESTION,
					new String[] { "This Document", "All Documents", "Cancel" }, 0).open();
		if (answer == 0 || answer == 1)
		{
			removeField(field, answer == 1);
		}
	}

	public void removeMultipleItems()
	{
		List<Field> selection = docsView.getSelectedFields();
		if (!selection.isEmpty()) removeItems(selection);
	}

	public void deleteDocument()
	{
		// Each selected item is mapped to its document, and the set drops repeats in order, e.g.
		// two fields of one document give one entry.
		List<Field> docs = new ArrayList<>(new LinkedHashSet<>(docsView.getSelectedFields().stream().map(Field::getDocRoot).collect(Collectors.toList())));
		if (!docs.isEmpty()) removeItems(docs);
	}

	public void refreshDocument()
	{
		Field field = getSelectedField();
		if (field != null && field.getDocRoot() != null) refreshDocument(field.getDocRoot());
	}

	public void addDocument()
	{
		JsonTextDialog dlg = new JsonTextDialog(getShell(), "Insert Document", new String[] { "Document:" }, new String[] { "{\n  \n}" });
		if (dlg.open() == Window.OK)
		{
			insertDocument(dlg.getText(0));
		}
	}

	public void editDocumentJson()
	{
		Field field = getSelectedField();
		Document doc = (field == null) ? null : field.getDocRoot();
		if (doc == null) return;
		// The document is shown as JSON text produced by the MongoDB converter.
		String json = new MongoConverter().getJsonSerializer().serialize(doc).text;
		JsonTextDialog dlg = new JsonTextDialog(getShell(), "Edit Document", new String[] { "Document:" }, new String[] { json });
		if (dlg.open() == Window.OK)
		{
			updateDocument(doc, dlg.getText(0));
		}
	}

	/**
	 * @param preselectQuery if true, the dialog starts with the query run last
	 */
	public void showUpdateDialog(boolean preselectQuery)
	{
		// Option 0 is upsert and option 1 multi, passed in that order.
		JsonTextDialog dlg = new JsonTextDialog(getShell(), "Update Documents", new String[] { "Query:", "Update:" },
					new String[] { preselectQuery ? query : "", "{ \"$set\" : { } }" }, "Insert a document if none matches (upsert)", "Update all matching documents (multi)");
		if (dlg.open() == Window.OK)
		{
			updateAll(dlg.getText(0), dlg.getText(1), dlg.getOption(0), dlg.getOption(1));
		}
	}

	/**
	 * @param preselectQuery if true, the dialog starts with the query run last
	 */
	public void showRemoveDialog(boolean preselectQuery)
	{
		JsonTextDialog dlg = new JsonTextDialog(getShell(), "Remove Documents", new String[] { "Query of the documents to remove:" },
					new String[] { preselectQuery ? query : "" });
		// Removing asks twice: the dialog's OK, then a confirmation naming the collection.
		if (dlg.open() == Window.OK
					&& MessageDialog.openConfirm(getShell(), "Remove Documents", "Remove all documents of " + dbName + "." + collName + " that match the query?"))
		{
			removeAll(dlg.getText(0));
		}
	}

	@Override
	public void selectionChanged()
	{
	}
}
