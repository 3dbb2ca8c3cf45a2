package t3.utils.collectionview;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

import t3.utils.QueryResult;
import t3.utils.connman.Connection;
import t3.utils.connman.DBServerConnector;
import t3.utils.docsview.DocsView;
import t3.utils.docsview.DocsViewContainer;
import t3.utils.document.Document;
import t3.utils.document.Field;
import t3.utils.document.FieldType;
import t3.utils.gui.AccMenuItem;
import t3.utils.mongodb.QueryResultMongo;
import t3.utils.properties.AppProperties;
import t3.utils.swt.DpiGridDataFactory;
import t3.utils.swt.DpiGridLayoutFactory;

/**
 * A screen that shows what the server answers about a database, a collection or the server
 * itself, read anew on Refresh; the current operations screen can also kill an operation.
 */
public class ResultView extends DocsViewContainer
{
	public enum Kind
	{
		DATABASE_STATS, COLLECTION_STATS, ALL_COLLECTION_STATS, SERVER_STATUS, BUILD_INFO
	}

	/**
	 * What a screen shows: its kind and where it reads it from.
	 */
	public static class Screen
	{
		final Kind kind;
		final Connection connection;
		final String database;
		final String collection;

		public Screen(Kind kind, Connection connection, String database, String collection)
		{
			this.kind = kind;
			this.connection = connection;
			this.database = database;
			this.collection = collection;
		}
	}

	private final Screen screen;
	private final DBServerConnector connector;

	public ResultView(Composite parent, CollectionViewerApp controller, Screen screen)
	{
		super(parent, SWT.NONE, controller.createDBValueConverter());
		this.screen = screen;
		connector = controller.getConnectionManager().getConnector();
		backgroundOperationController = controller.getBackgroundOperationController();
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
	 * Reads the screen's result from the server and shows it.
	 */
	@Override
	public void refresh()
	{
		clearPreviousQuery();
		showOperationStatus("Reading from the server...", true, false);
		int taskId = ++currentTaskId;
		Connection connection = screen.connection;
		switch (screen.kind)
		{
		case DATABASE_STATS:
			connector.getDBStats(connection, screen.database, doc -> showDocument(taskId, doc, "database statistics"),
						errMsg -> showError(taskId, errMsg));
			break;
		case COLLECTION_STATS:
			connector.getCollectionStats(connection, screen.database, screen.collection,
						doc -> showDocument(taskId, doc, "collection statistics"), errMsg -> showError(taskId, errMsg));
			break;
		case ALL_COLLECTION_STATS:
			connector.getAllCollectionStats(connection, screen.database, result -> showResult(taskId, result),
						errMsg -> showError(taskId, errMsg));
			break;
		case SERVER_STATUS:
			connector.getServerStatus(connection, result -> showResult(taskId, result), errMsg -> showError(taskId, errMsg));
			break;
		case BUILD_INFO:
			connector.getServerBuildInfo(connection, result -> showResult(taskId, result), errMsg -> showError(taskId, errMsg));
			break;
		}
	}

	private Void showDocument(int taskId, Document doc, String name)
	{
		QueryResult result = new QueryResultMongo(null, null, null);
		if (doc != null)
		{
			doc.setName("(1) {" + name + "}");
			result.addDocument(doc);
		}
		return showResult(taskId, result);
	}

	private Void showResult(int taskId, QueryResult result)
	{
		asyncExecOnUiThread(() ->
		{
			if (!isCurrentTask(taskId)) return;
			showResult(result, true);
			operationDone();
		});
		return null;
	}

	private Void showError(int taskId, String errMsg)
	{
		asyncExecOnUiThread(() ->
		{
			if (isCurrentTask(taskId)) operationFailed("Read", errMsg);
		});
		return null;
	}

	@Override
	public void retrievePage(int pageStartIndex, int pageSize)
	{
		displayCachedPage(pageStartIndex, pageSize);
	}

	@Override
	protected void cancelTask()
	{
	}

	@Override
	protected void fillPopupMenu(Menu menu, DocsView.MenuItemStates states)
	{
		new MenuItem(menu, SWT.SEPARATOR);
		addItem(menu, "Refresh", 0, this::refresh);
	}

	private static void addItem(Menu menu, String text, int accelerator, Runnable action)
	{
		MenuItem item = new AccMenuItem(menu, SWT.PUSH);
		item.setText(text);
		item.setAccelerator(accelerator);
		item.addListener(SWT.Selection, e -> action.run());
	}

	@Override
	public void selectionChanged()
	{
	}

	@Override
	public void updateFieldValue(Field field, FieldType newType, Object newValue)
	{
	}

	@Override
	public void updateFieldName(Field field, String newName)
	{
	}
}
