package t3.dataman.gui.megashell;

import java.util.List;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Menu;

import t3.utils.QueryResult;
import t3.utils.collectionview.CollectionViewerApp;
import t3.utils.collectionview.ReadOnlyDocsViewContainer;
import t3.utils.connman.Connection;
import t3.utils.docsview.CopyFormat;
import t3.utils.docsview.DocsView;
import t3.utils.docsview.mongodb.DocsViewControllerMongo;
import t3.utils.document.Document;
import t3.utils.document.Field;
import t3.utils.workbench.shellobjects.CollectionMethodCall;

/**
 * Documents of an IntelliShell result, read only: those a find chain reads page by page through
 * the docs-view controller, or those the shell printed.
 */
public class IntelliShellDocsView extends ReadOnlyDocsViewContainer
{
	private final Connection connection;
	private final String database;
	private final CollectionMethodCall find;
	private Object cursor;

	private IntelliShellDocsView(Composite parent, CollectionViewerApp controller, Connection connection, String database,
				CollectionMethodCall find, boolean isLive)
	{
		super(parent, controller);
		this.connection = connection;
		this.database = database;
		this.find = find;
		createDocsView(controller);
		if (isLive) showOperationStatus("Reading documents", true, true);
	}

	/**
	 * Runs the find chain on the collection of the database and shows its first page.
	 */
	public IntelliShellDocsView(Composite parent, CollectionViewerApp controller, Connection connection, String database,
				CollectionMethodCall find) throws Exception
	{
		this(parent, controller, connection, database, find, true);
		currentTaskId = getController().startNewQuery(connection, database, find.getCollectionName(), this,
					find.getMethodCallChain(), currPageSize, 0);
	}

	/**
	 * Shows documents that have been read already.
	 */
	public IntelliShellDocsView(Composite parent, CollectionViewerApp controller, List<Document> documents)
	{
		this(parent, controller, null, null, null, false);
		QueryResult result = new QueryResult(null, null, null);
		for (int i = 0; i < documents.size(); i++)
		{
			Document doc = documents.get(i);
			Field id = doc.getIdField();
			// documents read from the shell are numbered like those read by a query; a named one keeps its name
			if (doc.getName().isEmpty())
			{
				doc.setName("(" + (i + 1) + ")" + (id == null ? "" : " {_id : " + valueConverter.convertToDisplayString(id) + "}"));
			}
			result.addDocument(doc);
		}
		showResult(result, true);
	}

	private DocsViewControllerMongo getController()
	{
		return (DocsViewControllerMongo) docsViewController;
	}

	@Override
	public void showResult(QueryResult result, boolean displayDocsCount)
	{
		if (isDisposed() || result == null) return;
		cursor = result.getCursor();
		super.showResult(result, displayDocsCount);
	}

	@Override
	public void retrievePage(int pageStartIndex, int pageSize)
	{
		int endIndex = pageCache.getEndIndex();
		if (pageCache.hasFullPage(pageStartIndex, pageSize) || cursor == null || pageStartIndex + pageSize <= endIndex)
		{
			displayCachedPage(pageStartIndex, pageSize);
			return;
		}
		// The rest of the page follows the cached documents on the open cursor.
		showOperationStatus("Reading documents", true, true);
		enableNavigation(false);
		currentTaskId = getController().retrieveNextPage(connection, database, find.getCollectionName(), cursor, pageStartIndex,
					endIndex, pageStartIndex + pageSize - endIndex, this);
	}

	@Override
	protected void cancelTask()
	{
		// A task that is no longer current is cancelled by the controller.
		currentTaskId = -1;
		operationDone();
		enableNavigation(true);
	}

	@Override
	protected void fillPopupMenu(Menu menu, DocsView.MenuItemStates states)
	{
		addItem(menu, "Copy Value As Text", 0, () -> copySelectionToClipboard(CopyFormat.VALUE_AS_TEXT));
		addItem(menu, "Copy Documents", 0, this::copyDocumentsToClipboard);
	}
}
