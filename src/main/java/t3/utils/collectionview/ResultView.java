/*
 * Shows one server answer as a read-only tree: a Screen fixes the kind of answer and the
 * connection, database, collection and index it comes from. refresh clears the view, bumps
 * currentTaskId and picks the connector or controller call that matches the kind. The connector's
 * callbacks hop to the UI thread and show a result only if their captured task id is still
 * current, so a later refresh makes late answers of earlier reads go unshown. The pop-up menu
 * offers copy items, Kill Operation on the current operations screen, and Refresh.
 */
package t3.utils.collectionview;

import com.google.common.base.Strings;

import java.util.List;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

import t3.utils.QueryResult;
import t3.utils.connman.Connection;
import t3.utils.connman.DBServerConnector;
import t3.utils.docsview.CopyFormat;
import t3.utils.docsview.DocsView;
import t3.utils.docsview.mongodb.DocsViewControllerMongo;
import t3.utils.document.Document;
import t3.utils.document.Field;
import t3.utils.mongodb.QueryResultMongo;

/**
 * A screen that shows what the server answers about a database, a collection or the server
 * itself, read anew on Refresh; the current operations screen can also kill an operation.
 */
public class ResultView extends ReadOnlyDocsViewContainer
{
	/**
	 * Selects which read refresh starts.
	 */
	public enum Kind
	{
		DATABASE_STATS, COLLECTION_STATS, ALL_COLLECTION_STATS, SERVER_STATUS, BUILD_INFO, CURRENT_OPERATIONS, INDEX_PROPERTIES
	}

	/**
	 * What a screen shows: its kind and where it reads it from.
	 */
	public static class Screen
	{
		final Kind kind;
		final Connection connection;
		/**
		 * May be null or empty; killOperation then sends the kill to the admin database.
		 */
		final String database;
		final String collection;
		/**
		 * Set only by the five-argument constructor; the four-argument one leaves it null.
		 */
		final String index;

		public Screen(Kind kind, Connection connection, String database, String collection)
		{
			this(kind, connection, database, collection, null);
		}

		/**
		 * @param index the index whose properties an INDEX_PROPERTIES screen shows
		 */
		public Screen(Kind kind, Connection connection, String database, String collection, String index)
		{
			this.kind = kind;
			this.connection = connection;
			this.database = database;
			this.collection = collection;
			this.index = index;
		}
	}

	private final Screen screen;
	private final DBServerConnector connector;

	public ResultView(Composite parent, CollectionViewerApp controller, Screen screen)
	{
		super(parent, controller);
		this.screen = screen;
		connector = controller.getConnectionManager().getConnector();
		createDocsView(controller);
	}

	/**
	 * Reads the screen's result from the server and shows it.
	 */
	@Override
	public void refresh()
	{
		clearPreviousQuery();
		showOperationStatus("Reading from the server...", true, false);
		// Each callback captures this id; a later refresh increments the counter, so isCurrentTask
		// rejects the answers of this read from then on.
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
		case CURRENT_OPERATIONS:
			// The controller returns the task id it runs under, and storing it lets isCurrentTask
			// match that task's answers.
			currentTaskId = ((DocsViewControllerMongo) docsViewController).refreshCurrentOps(connection, screen.database, this, 0, true, null, null);
			break;
		// The controller is given this view and shows the properties through it; currentTaskId
		// keeps the value set above.
		case INDEX_PROPERTIES:
			((DocsViewControllerMongo) docsViewController).refreshIndexProperties(connection, screen.database, screen.collection, screen.index, this);
			break;
		}
	}

	/**
	 * Returns Void so the method reference fits the connector's Function callbacks.
	 */
	private Void showDocument(int taskId, Document doc, String name)
	{
		// A single answer document is wrapped into a one-document result named, for example, "(1)
		// {database statistics}"; a null document gives an empty result.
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
			// Drops the answer of a read that a newer refresh has replaced.
			if (!isCurrentTask(taskId)) return;
			showResult(result, true);
			operationDone();
		});
		return null;
	}

	/**
	 * Every screen's status line counts the documents read, the index properties' too.
	 */
	@Override
	public void showResult(QueryResult result, boolean displayDocsCount)
	{
		// The flag passed in is ignored, and true is always passed on.
		super.showResult(result, true);
	}

	private Void showError(int taskId, String errMsg)
	{
		asyncExecOnUiThread(() ->
		{
			// As with results, errors of replaced reads are not shown.
			if (isCurrentTask(taskId)) operationFailed("Read", errMsg);
		});
		return null;
	}

	/**
	 * Kills the operation of the selected document, after asking, and reads the operations anew.
	 */
	private void killOperation()
	{
		List<Field> selection = docsView.getSelectedFields();
		if (selection.isEmpty()) return;
		// The root document of the first selected field is the operation, so choosing any field
		// inside it kills the same operation.
		Document op = selection.get(0).getDocRoot();
		if (!MessageDialog.openConfirm(getShell(), "Kill Operation", "Kill the operation " + op.getName() + "?")) return;
		// The callback runs on the UI thread and checks isDisposed because the view may have
		// closed meanwhile; an empty error message means success and rereads the operations.
		boolean isKillable = connector.killOperation(screen.connection, Strings.isNullOrEmpty(screen.database) ? "admin" : screen.database, op,
					errMsg -> asyncExecOnUiThread(() ->
					{
						if (isDisposed()) return;
						if (Strings.isNullOrEmpty(errMsg)) refresh();
						else showErrorMessage("Kill Operation", errMsg);
					}));
		// A false return is reported to the user as the operation having no numeric opid.
		if (!isKillable)
		{
			showErrorMessage("Kill Operation", "The operation has no numeric opid.");
		}
	}

	@Override
	public void retrievePage(int pageStartIndex, int pageSize)
	{
		// Pages come only from the cached result, so paging never asks the server again.
		displayCachedPage(pageStartIndex, pageSize);
	}

	@Override
	protected void cancelTask()
	{
	}

	@Override
	protected void fillPopupMenu(Menu menu, DocsView.MenuItemStates states)
	{
		// One selected value gets the four copy formats, while a multiple selection gets a single
		// copy of the selected fields.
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
		}
		// Offered only on the current operations screen and only with something selected, since
		// killOperation kills the selection's root document.
		if (screen.kind == Kind.CURRENT_OPERATIONS && docsView.getSelectionCount() > 0)
		{
			new MenuItem(menu, SWT.SEPARATOR);
			addItem(menu, "Kill Operation", 0, this::killOperation);
		}
		// Refresh is always the last item, whatever the kind of screen.
		new MenuItem(menu, SWT.SEPARATOR);
		addItem(menu, "Refresh", 0, this::refresh);
	}
}
