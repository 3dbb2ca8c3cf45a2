package t3.utils.collectionview;

import java.util.List;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

import t3.utils.QueryResult;
import t3.utils.connman.Connection;
import t3.utils.connman.DBServerConnector;
import t3.utils.document.ArrayField;
import t3.utils.document.Document;
import t3.utils.document.Field;
import t3.utils.document.ObjectField;

/**
 * A screen that shows what the server answers about a database, a collection or the server
 * itself. TEMPORARY: a plain tree of the documents' fields until the docs view is in.
 */
public class ResultView extends Composite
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
	private final Tree tree;

	public ResultView(Composite parent, CollectionViewerApp controller, Screen screen)
	{
		super(parent, SWT.NONE);
		this.screen = screen;
		connector = controller.getConnectionManager().getConnector();
		setLayout(new FillLayout());
		tree = new Tree(this, SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL);
	}

	public void refresh()
	{
		tree.removeAll();
		Connection connection = screen.connection;
		switch (screen.kind)
		{
		case DATABASE_STATS:
			connector.getDBStats(connection, screen.database, doc -> show(List.of(doc)), this::showError);
			break;
		case COLLECTION_STATS:
			connector.getCollectionStats(connection, screen.database, screen.collection, doc -> show(List.of(doc)), this::showError);
			break;
		case ALL_COLLECTION_STATS:
			connector.getAllCollectionStats(connection, screen.database, result -> show(result.getDocsContainer().getDocuments()), this::showError);
			break;
		case SERVER_STATUS:
			connector.getServerStatus(connection, result -> show(result.getDocsContainer().getDocuments()), this::showError);
			break;
		case BUILD_INFO:
			connector.getServerBuildInfo(connection, result -> show(result.getDocsContainer().getDocuments()), this::showError);
			break;
		}
	}

	private Void show(List<Document> docs)
	{
		getDisplay().asyncExec(() ->
		{
			if (isDisposed()) return;
			for (Document doc : docs)
			{
				TreeItem item = new TreeItem(tree, SWT.NONE);
				item.setText(doc.getName());
				addFields(item, doc.getFields());
				item.setExpanded(true);
			}
		});
		return null;
	}

	private static void addFields(TreeItem parent, List<Field> fields)
	{
		for (Field field : fields)
		{
			TreeItem item = new TreeItem(parent, SWT.NONE);
			item.setText(field.getName() + ": " + (field instanceof ObjectField || field instanceof ArrayField ? "" : String.valueOf(field)));
			if (field instanceof ObjectField) addFields(item, ((ObjectField) field).getFields());
			if (field instanceof ArrayField) addFields(item, ((ArrayField) field).getElements());
		}
	}

	private Void showError(String errMsg)
	{
		getDisplay().asyncExec(() ->
		{
			if (!isDisposed()) MessageDialog.openError(getShell(), "Read", errMsg);
		});
		return null;
	}
}
