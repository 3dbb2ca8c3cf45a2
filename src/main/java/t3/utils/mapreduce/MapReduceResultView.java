package t3.utils.mapreduce;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

import t3.utils.QueryResult;
import t3.utils.collectionview.CollectionViewerApp;
import t3.utils.connman.Connection;
import t3.utils.docsview.CopyFormat;
import t3.utils.docsview.DocsView;
import t3.utils.docsview.DocsViewContainer;
import t3.utils.docsview.mongodb.DocsViewControllerMongo;
import t3.utils.document.Document;
import t3.utils.document.Field;
import t3.utils.document.FieldType;
import t3.utils.mongodb.QueryResultMongo;
import t3.utils.properties.AppProperties;
import t3.utils.swt.DpiGridDataFactory;
import t3.utils.swt.DpiGridLayoutFactory;
import t3.utils.workbench.shellobjects.ShellMethodCall;

/**
 * The documents of a map-reduce result, read-only: either the documents the server returned inline
 * or the output collection, read page by page through a find chain.
 */
public class MapReduceResultView extends DocsViewContainer {

	private final Connection connection;
	private String database;
	private String collection;
	private List<ShellMethodCall> methodCalls;

	public MapReduceResultView(Composite parent, CollectionViewerApp controller, Connection connection) {
		super(parent, SWT.NONE, controller.createDBValueConverter());
		this.connection = connection;
		backgroundOperationController = controller.getBackgroundOperationController();
		docsViewController = controller.getDocsViewController();
		setLayout(DpiGridLayoutFactory.swtDefaults().numColumns(1).spacing(0, 0).margins(0, 0).create());
		createNavigationBar(this, true);
		docsView = new DocsView(this, this, valueConverter, null, controller.createColComparator());
		docsView.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).grab(true, true).create());
		docsView.init(true, AppProperties.CollectionView.TREE);
		docsView.registerFocusListener(focusAdapter);
		setViewSelection(AppProperties.CollectionView.TREE);
		addPopupHandler();
		createBottomStatusBar();
	}

	/**
	 * Shows the given documents.
	 */
	public void showDocuments(List<Document> documents) {
		methodCalls = null;
		++currentTaskId;
		clearPreviousQuery();
		showOperationStatus("", false, false);
		QueryResult result = new QueryResultMongo(null, null, null);
		documents.forEach(result::addDocument);
		showResult(result, true);
	}

	/**
	 * Reads the collection through the find chain and shows its documents.
	 */
	public void showCollection(String database, String collection, List<ShellMethodCall> methodCalls) {
		this.database = database;
		this.collection = collection;
		this.methodCalls = methodCalls;
		clearPreviousQuery();
		readPage(0, currPageSize);
	}

	private void readPage(int pageStartIndex, int pageSize) {
		showOperationStatus("Reading " + database + "." + collection + "...", true, true);
		try {
			currentTaskId = ((DocsViewControllerMongo) docsViewController).startNewQuery(connection, database, collection, this,
					methodCalls, pageSize, pageStartIndex);
		} catch (Exception ex) {
			operationFailed("Query", ex.getMessage());
		}
	}

	@Override
	public void refresh() {
		if (methodCalls != null) {
			showCollection(database, collection, methodCalls);
		} else {
			super.refresh();
		}
	}

	@Override
	public void retrievePage(int pageStartIndex, int pageSize) {
		if (methodCalls == null || pageCache.hasFullPage(pageStartIndex, pageSize) || isEOF()) {
			displayCachedPage(pageStartIndex, pageSize);
		} else {
			readPage(pageStartIndex, pageSize);
		}
	}

	@Override
	protected void cancelTask() {
		// The controller stops a task that is no longer current.
		++currentTaskId;
		operationDone();
	}

	@Override
	protected void fillPopupMenu(Menu menu, DocsView.MenuItemStates states) {
		if (states.mnCollectionCopyValue) {
			addItem(menu, "Copy Value", () -> copySelectionToClipboard(CopyFormat.VALUE));
			addItem(menu, "Copy Field", () -> copySelectionToClipboard(CopyFormat.FIELD));
			addItem(menu, "Copy Document", this::copyDocumentsToClipboard);
		} else if (states.mnCollectionCopyMultiple) {
			addItem(menu, "Copy Selected Items", () -> copySelectionToClipboard(CopyFormat.FIELD));
		}
	}

	private static void addItem(Menu menu, String text, Runnable action) {
		MenuItem item = new MenuItem(menu, SWT.PUSH);
		item.setText(text);
		item.addListener(SWT.Selection, e -> action.run());
	}

	@Override
	public void selectionChanged() {
	}

	@Override
	public void updateFieldValue(Field field, FieldType newType, Object newValue) {
	}

	@Override
	public void updateFieldName(Field field, String newName) {
	}
}
