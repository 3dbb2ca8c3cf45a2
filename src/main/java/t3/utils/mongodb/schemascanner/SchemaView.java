/*
 * Shows the schema of one collection in the inherited read-only document view. The constructor
 * builds a bar with a document-count spinner, an ignore-arrays check box and a Scan button, then
 * the docs view. refresh starts a new SchemaScannerMongoDB scan and disables the button. The
 * scan's callback moves to the UI thread, drops itself unless isCurrentTask still holds for its
 * task id, and shows the schema document as a one-document result. cancelTask forwards to the most
 * recent scanner.
 */
package t3.utils.mongodb.schemascanner;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Spinner;

import t3.utils.QueryResult;
import t3.utils.collectionview.CollectionViewerApp;
import t3.utils.collectionview.ReadOnlyDocsViewContainer;
import t3.utils.connman.Connection;
import t3.utils.docsview.CopyFormat;
import t3.utils.docsview.DocsView;
import t3.utils.mongodb.QueryResultMongo;
import t3.utils.swt.DpiGridDataFactory;
import t3.utils.swt.DpiGridLayoutFactory;

/**
 * The schema of a collection, worked out from its newest documents: for each field path, the
 * types seen there with their counts and shares. The scan runs in the background and can be
 * cancelled; the schema of the documents read so far is shown either way.
 */
public class SchemaView extends ReadOnlyDocsViewContainer {

	private static final int DEFAULT_NUM_DOCS = 1000;

	private final Connection connection;
	private final String database;
	private final String collection;
	private final Spinner spnNumDocs;
	private final Button chkIgnoreArrays;
	private final Button btnScan;
	private SchemaScannerMongoDB scanner;

	public SchemaView(Composite parent, CollectionViewerApp controller, Connection connection, String database, String collection) {
		super(parent, controller);
		this.connection = connection;
		this.database = database;
		this.collection = collection;
		Composite bar = new Composite(this, SWT.NONE);
		bar.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).grab(true, false).create());
		// Four columns put the label, spinner, check box and button on one row.
		bar.setLayout(DpiGridLayoutFactory.swtDefaults().numColumns(4).margins(2, 2).create());
		new Label(bar, SWT.NONE).setText("Newest documents to read:");
		spnNumDocs = new Spinner(bar, SWT.BORDER);
		// The default is 1000 documents, the range is 1 to Integer.MAX_VALUE, there are no decimal
		// digits, and the steps are 100 per arrow and 1000 per page.
		spnNumDocs.setValues(DEFAULT_NUM_DOCS, 1, Integer.MAX_VALUE, 0, 100, 1000);
		chkIgnoreArrays = new Button(bar, SWT.CHECK);
		chkIgnoreArrays.setText("Ignore array elements");
		btnScan = new Button(bar, SWT.PUSH);
		btnScan.setText("Scan");
		btnScan.addListener(SWT.Selection, e -> refresh());
		createDocsView(controller);
	}

	/**
	 * Scans the collection anew.
	 */
	@Override
	public void refresh() {
		clearPreviousQuery();
		// Each scan gets a new id, captured by its callback, so a callback from an earlier scan is
		// ignored once another scan has started.
		int taskId = ++currentTaskId;
		// The spinner and the check box are read here, on the calling thread, and passed to the
		// scan as values.
		int numDocs = spnNumDocs.getSelection();
		btnScan.setEnabled(false);
		showOperationStatus("Scanning the newest " + numDocs + " documents of " + database + "." + collection + "...", true, true);
		// A new scanner is made for each scan, and the field is replaced so that cancelTask always
		// reaches the latest one.
		scanner = new SchemaScannerMongoDB();
		scanner.readAndScanDocuments(connection, database, collection, numDocs, chkIgnoreArrays.getSelection(), (schema, errorOccurred) ->
			asyncExecOnUiThread(() -> {
				if (!isCurrentTask(taskId)) return;
				btnScan.setEnabled(true);
				// The single schema document is wrapped in a result with null arguments so that
				// the docs view can page and display it.
				QueryResult result = new QueryResultMongo(null, null, null);
				result.addDocument(schema);
				showResult(result, false);
				operationDone();
				// When errorOccurred is set, the partial schema is still shown, and only the
				// status text differs.
				updateStatus(errorOccurred ? "The scan stopped early: the schema shows the documents read until then." : "Scan done.", 0);
			}));
	}

	@Override
	protected void cancelTask() {
		if (scanner != null) {
			scanner.cancel();
		}
	}

	@Override
	public void retrievePage(int pageStartIndex, int pageSize) {
		// The result is the one document already held, so pages are served from the cache with no
		// query.
		displayCachedPage(pageStartIndex, pageSize);
	}

	@Override
	protected void fillPopupMenu(Menu menu, DocsView.MenuItemStates states) {
		if (states.mnCollectionCopyValue) {
			addItem(menu, "Copy Value", 0, () -> copySelectionToClipboard(CopyFormat.VALUE));
			addItem(menu, "Copy Field", 0, () -> copySelectionToClipboard(CopyFormat.FIELD));
		} else if (states.mnCollectionCopyMultiple) {
			addItem(menu, "Copy Selected Items", 0, () -> copySelectionToClipboard(CopyFormat.FIELD));
		}
		// Added whatever the selection is, since it copies the whole schema document.
		addItem(menu, "Copy Schema", 0, this::copyDocumentsToClipboard);
	}
}
