/*
 * Builds and runs the main window. A tree lists the open connections, each holding its Connection
 * as item data, with their databases and collections below, which hold their names as data. A tab
 * folder shows each screen in a closable tab whose data is the connection it belongs to.
 * Connecting and reading database, collection and index names run off the UI thread and report
 * back through Display.asyncExec, and each handler checks for disposed widgets before touching
 * them. Menus are rebuilt from the tree's selection every time they open, and exports, imports,
 * copies and validations run in operation tabs whose task ids come from the shared
 * DocsViewControllerMongo.
 */
package t3.utils.collectionview;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import java.util.function.Supplier;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.pmw.tinylog.Logger;

import com.mongodb.DBObject;
import com.mongodb.MongoClient;


import t3.dataman.gui.megashell.IntelliShellView;
import t3.utils.DBValueConverter;
import t3.utils.Daemon3TThread;
import t3.utils.backgroundoperationui.BackgroundOperation;
import t3.utils.backgroundoperationui.BackgroundOperationController;
import t3.utils.connman.Connection;
import t3.utils.connman.ConnectionInfo;
import t3.utils.connman.ConnectionManager;
import t3.utils.connman.ConnectionManagerException;
import t3.utils.docsview.DocsTableViewComparator;
import t3.utils.docsview.DocsTableViewComparatorMongo;
import t3.utils.docsview.mongodb.CollectionQueryView;
import t3.utils.docsview.mongodb.DocsViewControllerMongo;
import t3.utils.docsview.mongodb.editors.CellEditorProviderMongo;
import t3.utils.document.Document;
import t3.utils.document.Field;
import t3.utils.export.CsvOptions;
import t3.utils.export.ExportFormat;
import t3.utils.export.ExportOptions;
import t3.utils.export.ExportWizard;
import t3.utils.export.ExportWizardDialog;
import t3.utils.gui.AccMenuItem;
import t3.utils.gui.ImageSource;
import t3.utils.json.JsonParseException;
import t3.utils.mapreduce.MapReduceView;
import t3.utils.mongodb.MongoConverter;
import t3.utils.mongodb.schemascanner.SchemaView;
import t3.utils.storedjs.StoredJSView;
import t3.utils.swt.DpiGridDataFactory;
import t3.utils.swt.DpiGridLayoutFactory;
import t3.utils.syncview.SyncTargetDialog;
import t3.utils.syncview.SyncViewContainer;
import t3.utils.userrolemanagement.UserManagementView;

/**
 * The main window: on the left the tree of the open connections with their databases and
 * collections, on the right one tab per open screen. The screens are reached from the tree's
 * context menu and from the menu bar, both of which offer what fits the tree's selection.
 */
public class CollectionViewerApp
{
	private static final Image ICON_DATABASE = ImageSource.getImage("/t3/utils/fc/connection/16x16/database.png");
	private static final Image ICON_COLLECTION = ImageSource.getImage("/t3/utils/fc/connection/16x16/collection.png");
	/**
	 * importDocuments tells the sources apart by their position here: 0 is a JSON file, 1 a CSV
	 * file, 2 the clipboard and 3 another collection, so the order must not change without
	 * changing that method.
	 */
	private static final String[] IMPORT_SOURCES = { "JSON File...", "CSV File...", "Clipboard...", "Collection..." };

	private final ConnectionManager connectionManager;
	private final Shell shell;
	private final Tree tree;
	private final CTabFolder tabFolder;
	private final Label lblStatus;
	/**
	 * One controller serves every screen, and the values its export, import, copy and validate
	 * calls return become the operation tabs' task ids.
	 */
	private final DocsViewControllerMongo docsViewController = new DocsViewControllerMongo(new CellEditorProviderMongo());

	public CollectionViewerApp(Display display, ConnectionManager connectionManager)
	{
		this.connectionManager = connectionManager;
		shell = new Shell(display);
		shell.setText("MongoDB Client");
		shell.setSize(1100, 700);
		shell.setLayout(DpiGridLayoutFactory.swtDefaults().numColumns(1).margins(0, 0).create());

		SashForm sash = new SashForm(shell, SWT.HORIZONTAL);
		sash.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).grab(true, true).create());
		tree = new Tree(sash, SWT.SINGLE | SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL);
		// Expanding a database item reads its collections the first time; onExpand decides whether
		// a read is needed.
		tree.addListener(SWT.Expand, e -> onExpand((TreeItem) e.item));
		// A double-click or Enter opens only collection items; connection and database items are
		// left to the default expand behaviour.
		tree.addListener(SWT.DefaultSelection, e ->
		{
			TreeItem item = (TreeItem) e.item;
			if (item != null && getCollection(item) != null) openCollection(getConnection(item), getDatabase(item), getCollection(item));
		});
		// the context menu is for the item under the pointer
		tree.addListener(SWT.MenuDetect, e ->
		{
			// The event position is in display coordinates, hence toControl; with no item under
			// the pointer the selection stays as it was and the menu is built for it.
			TreeItem item = tree.getItem(tree.toControl(e.x, e.y));
			if (item != null) tree.setSelection(item);
		});
		Menu treeMenu = new Menu(tree);
		// The menu is emptied and rebuilt on each opening, so it always matches the current
		// selection.
		treeMenu.addListener(SWT.Show, e -> fillMenu(treeMenu));
		tree.setMenu(treeMenu);

		tabFolder = new CTabFolder(sash, SWT.BORDER | SWT.CLOSE);
		// The tree gets a quarter of the width and the tabs three quarters.
		sash.setWeights(new int[] { 1, 3 });

		lblStatus = new Label(shell, SWT.NONE);
		lblStatus.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).grab(true, false).create());

		createMenuBar();
		// Connections still in the tree are closed when the shell is disposed, whichever way the
		// window was closed.
		shell.addListener(SWT.Dispose, e -> closeAllConnections());
	}

	private void createMenuBar()
	{
		Menu bar = new Menu(shell, SWT.BAR);
		shell.setMenuBar(bar);

		MenuItem mnFile = new MenuItem(bar, SWT.CASCADE);
		mnFile.setText("&File");
		Menu fileMenu = new Menu(shell, SWT.DROP_DOWN);
		mnFile.setMenu(fileMenu);
		MenuItem mnConnect = new AccMenuItem(fileMenu, SWT.PUSH);
		mnConnect.setText("Connect...");
		// MOD1 is Ctrl, or Command on macOS.
		mnConnect.setAccelerator(SWT.MOD1 + 'N');
		mnConnect.addListener(SWT.Selection, e -> showConnectDialog());
		MenuItem mnImport = new MenuItem(fileMenu, SWT.PUSH);
		mnImport.setText("Import Connections...");
		mnImport.addListener(SWT.Selection, e -> showImportDialog());
		MenuItem mnValidate = new MenuItem(fileMenu, SWT.PUSH);
		mnValidate.setText("Validate JSON File...");
		mnValidate.addListener(SWT.Selection, e -> validateJsonFile());
		new MenuItem(fileMenu, SWT.SEPARATOR);
		MenuItem mnExit = new MenuItem(fileMenu, SWT.PUSH);
		mnExit.setText("Exit");
		mnExit.addListener(SWT.Selection, e -> shell.close());

		// The same items as the tree's context menu, for the tree's selection.
		MenuItem mnSelection = new MenuItem(bar, SWT.CASCADE);
		mnSelection.setText("&Server");
		Menu selectionMenu = new Menu(shell, SWT.DROP_DOWN);
		mnSelection.setMenu(selectionMenu);
		// Both this menu and the tree's menu are filled by fillMenu, so their entries always
		// agree.
		selectionMenu.addListener(SWT.Show, e -> fillMenu(selectionMenu));
	}

	public Shell getShell()
	{
		return shell;
	}

	public void open()
	{
		shell.open();
	}

	/**
	 * Adds connections saved by other tools to the saved connections.
	 */
	private void showImportDialog()
	{
		ImportConnectionsDialog dialog = new ImportConnectionsDialog(shell, connectionManager);
		if (dialog.open() == Window.OK)
		{
			setStatus(dialog.getNumImported() + " connections imported");
		}
	}

	/**
	 * Asks for a connection and opens it.
	 */
	private void showConnectDialog()
	{
		ConnectDialog dialog = new ConnectDialog(shell, connectionManager);
		if (dialog.open() == Window.OK)
		{
			connect(dialog.getConnectionInfo());
		}
	}

	/**
	 * Opens the connection off the UI thread and adds it to the tree with its databases; a
	 * failure is shown with the connector's message.
	 */
	public void connect(ConnectionInfo info)
	{
		// A connection with an empty name is shown by its short form in the status line and in
		// error texts.
		String target = info.getName().isEmpty() ? info.toShortString() : info.getName();
		setStatus("Connecting to " + target + "...");
		Display display = shell.getDisplay();
		// Opening a connection can block, so it runs on a daemon thread, and the outcome is handed
		// back to the UI thread through asyncExec.
		new Daemon3TThread(() ->
		{
			try
			{
				Connection connection = connectionManager.openConnection(info, null, null);
				display.asyncExec(() ->
				{
					// If the window closed while connecting, the new connection is closed here at
					// once, because closeAllConnections only reaches connections already in the
					// tree.
					if (shell.isDisposed())
					{
						connectionManager.closeConnection(connection);
						return;
					}
					setStatus("Connected to " + target);
					addConnection(connection);
				});
			}
			catch (ConnectionManagerException ex)
			{
				// The failure is logged with its exception, and the user sees only the exception's
				// message.
				Logger.info(ex, "Connecting to {0} failed", target);
				display.asyncExec(() ->
				{
					if (shell.isDisposed()) return;
					setStatus("Connecting to " + target + " failed");
					MessageDialog.openError(shell, "Connect", ex.getMessage());
				});
			}
		}, "CollectionViewerApp::connect").start();
	}

	private void setStatus(String text)
	{
		lblStatus.setText(text);
		// Lays the shell out again so the label's new text is sized to fit.
		shell.layout();
	}

	private void addConnection(Connection connection)
	{
		TreeItem item = new TreeItem(tree, SWT.NONE);
		item.setText(connection.getShortString());
		item.setData(connection);
		// The new connection item goes at the end of the tree, expanded and selected, so the
		// Server menu acts on it right away.
		fillDatabases(item);
		item.setExpanded(true);
		tree.setSelection(item);
	}

	private void fillDatabases(TreeItem connectionItem)
	{
		// Existing children are disposed first, so a second call from refresh rebuilds the whole
		// level; collections already loaded are lost and come back as placeholders.
		for (TreeItem child : connectionItem.getItems())
		{
			child.dispose();
		}
		for (String dbName : getConnection(connectionItem).getDatabaseNames())
		{
			TreeItem dbItem = new TreeItem(connectionItem, SWT.NONE);
			dbItem.setText(dbName);
			// getDatabase reads the name from the item's data, not its text.
			dbItem.setData(dbName);
			dbItem.setImage(ICON_DATABASE);
			// a placeholder until the collections are read on the first expansion
			new TreeItem(dbItem, SWT.NONE).setText("...");
		}
	}

	private void onExpand(TreeItem item)
	{
		// A placeholder is a first child without data, while loaded collection items carry their
		// names, so collections are read on the first expansion only; a database with no
		// collections has no children and is not read again.
		if (getDepth(item) == 1 && item.getItemCount() > 0 && item.getItem(0).getData() == null)
		{
			loadCollections(item);
		}
	}

	/**
	 * Reads the collection names of the database item's database and puts them under it.
	 */
	private void loadCollections(TreeItem dbItem)
	{
		Connection connection = getConnection(dbItem);
		String dbName = (String) dbItem.getData();
		Display display = shell.getDisplay();
		// The connector answers with either the names or an error message, possibly off the UI
		// thread, so both branches go through asyncExec.
		connectionManager.getConnector().getCollectionNames(connection, dbName, names ->
		{
			display.asyncExec(() ->
			{
				// The item can be gone after a refresh or a disconnect, in which case the names
				// are dropped.
				if (dbItem.isDisposed()) return;
				// The placeholder or any names read earlier are removed, which lets the same
				// method serve as Refresh for a database item.
				for (TreeItem child : dbItem.getItems())
				{
					child.dispose();
				}
				for (String collName : names)
				{
					TreeItem collItem = new TreeItem(dbItem, SWT.NONE);
					collItem.setText(collName);
					collItem.setData(collName);
					collItem.setImage(ICON_COLLECTION);
				}
				// Keeps the item open so the new names show, including when they were loaded from
				// Refresh on a collapsed item.
				dbItem.setExpanded(true);
			});
			return null;
		}, errMsg ->
		{
			display.asyncExec(() ->
			{
				if (!shell.isDisposed()) MessageDialog.openError(shell, "Collections", errMsg);
			});
			return null;
		});
	}

	private void refresh(TreeItem item)
	{
		// A database item reloads its collections; the only other item fillMenu offers Refresh on
		// is a connection, whose database list is read again below.
		if (getDepth(item) == 1)
		{
			loadCollections(item);
			return;
		}
		Connection connection = getConnection(item);
		Display display = shell.getDisplay();
		new Daemon3TThread(() ->
		{
			String errMsg = null;
			try
			{
				connectionManager.getConnector().refreshDatabaseNames(connection, false);
			}
			catch (ConnectionManagerException ex)
			{
				errMsg = ex.getMessage();
			}
			// An effectively final copy so the lambda can capture it.
			String fErrMsg = errMsg;
			display.asyncExec(() ->
			{
				// Dropped if the connection item was disposed, for example by Disconnect, while
				// the names were read.
				if (item.isDisposed()) return;
				if (fErrMsg != null) MessageDialog.openError(shell, "Refresh", fErrMsg);
				else fillDatabases(item);
			});
		}, "CollectionViewerApp::refresh").start();
	}

	/**
	 * Fills the menu, emptied first, with what fits the tree's selection.
	 */
	private void fillMenu(Menu menu)
	{
		// Items from the previous opening are disposed so entries never pile up.
		for (MenuItem item : menu.getItems())
		{
			item.dispose();
		}
		TreeItem[] selection = tree.getSelection();
		// With nothing selected, for example in an empty tree, only Connect is offered.
		if (selection.length == 0)
		{
			addMenuItem(menu, "Connect...", this::showConnectDialog);
			return;
		}
		TreeItem item = selection[0];
		Connection connection = getConnection(item);
		String dbName = getDatabase(item);
		String collName = getCollection(item);
		// For example connection "local", database "shop" and collection "orders" give "local /
		// shop / orders", used in the titles of the tabs opened from here.
		String location = connection.getShortString() + (dbName == null ? "" : " / " + dbName)
					+ (collName == null ? "" : " / " + collName);
		// Collection items get only the collection entries and return early; database and
		// connection items share everything below.
		if (collName != null)
		{
			addMenuItem(menu, "Open Collection", () -> openCollection(connection, dbName, collName));
			addMenuItem(menu, "Collection Statistics", () -> openScreen("Stats: " + location,
						new ResultView.Screen(ResultView.Kind.COLLECTION_STATS, connection, dbName, collName)));
			addMenuItem(menu, "Compare and Sync With...", () -> compareWith(connection, dbName, collName));
			addMenuItem(menu, "Map-Reduce", () -> openTab("Map-Reduce: " + location, connection,
						parent -> new MapReduceView(parent, this, connection, dbName, collName)));
			addMenuItem(menu, "Schema", () -> openTab("Schema: " + location, connection, parent ->
			{
				// The schema view is refreshed right after it is made, so it starts with data.
				SchemaView view = new SchemaView(parent, this, connection, dbName, collName);
				view.refresh();
				return view;
			}));
			addIndexMenu(menu, connection, dbName, collName, location);
			new MenuItem(menu, SWT.SEPARATOR);
			// Exports the whole collection: empty query, projection and sort, skip and limit of 0,
			// no selection, and sample documents read only if the wizard asks for them.
			addMenuItem(menu, "Export Collection...", () -> exportDocuments(connection, dbName, collName, "", "", "", 0, 0,
						() -> readSampleDocs(connection, dbName, collName), null));
			MenuItem mnImport = new MenuItem(menu, SWT.CASCADE);
			mnImport.setText("Import");
			Menu importMenu = new Menu(mnImport);
			mnImport.setMenu(importMenu);
			for (String source : IMPORT_SOURCES)
			{
				// Each entry passes its own label, which importDocuments matches against
				// IMPORT_SOURCES.
				addMenuItem(importMenu, source, () -> importDocuments(connection, dbName, collName, source));
			}
			addMenuItem(menu, "Copy Collection...", () -> copyCollection(connection, dbName, collName));
			addMenuItem(menu, "Validate JSON File...", this::validateJsonFile);
			return;
		}
		addMenuItem(menu, "Refresh", () -> refresh(item));
		new MenuItem(menu, SWT.SEPARATOR);
		if (dbName != null)
		{
			addMenuItem(menu, "Open IntelliShell", () -> openIntelliShell(connection, dbName));
			addMenuItem(menu, "Database Statistics", () -> openScreen("Stats: " + location,
						new ResultView.Screen(ResultView.Kind.DATABASE_STATS, connection, dbName, null)));
			addMenuItem(menu, "All Collections' Statistics", () -> openScreen("Collection Stats: " + location,
						new ResultView.Screen(ResultView.Kind.ALL_COLLECTION_STATS, connection, dbName, null)));
			addMenuItem(menu, "Stored Functions", () -> openTab("Functions: " + location, connection,
						parent -> new StoredJSView(parent, connection, dbName)));
			addMenuItem(menu, "Manage Users", () -> openUsers(connection, dbName));
		}
		else
		{
			addMenuItem(menu, "Server Status", () -> openScreen("Server Status: " + location,
						new ResultView.Screen(ResultView.Kind.SERVER_STATUS, connection, null, null)));
			addMenuItem(menu, "Server Build Info", () -> openScreen("Build Info: " + location,
						new ResultView.Screen(ResultView.Kind.BUILD_INFO, connection, null, null)));
		}
		// Offered for connection and database items alike; for a connection item dbName is null.
		addMenuItem(menu, "Current Operations", () -> openScreen("Current Operations: " + location,
					new ResultView.Screen(ResultView.Kind.CURRENT_OPERATIONS, connection, dbName, null)));
		// Disconnect is offered on connection items only.
		if (dbName == null)
		{
			new MenuItem(menu, SWT.SEPARATOR);
			addMenuItem(menu, "Disconnect", () -> disconnect(item));
		}
	}

	/**
	 * Adds the submenu of the collection's indexes, filled once their names are read; each opens
	 * the index's properties.
	 */
	private void addIndexMenu(Menu menu, Connection connection, String dbName, String collName, String location)
	{
		MenuItem mnIndexes = new MenuItem(menu, SWT.CASCADE);
		mnIndexes.setText("Index Properties");
		Menu indexMenu = new Menu(mnIndexes);
		mnIndexes.setMenu(indexMenu);
		Display display = shell.getDisplay();
		// The submenu starts empty and gets one item per index once the names arrive.
		connectionManager.getConnector().getIndexNames(connection, dbName, collName, names ->
		{
			display.asyncExec(() ->
			{
				// fillMenu disposes this submenu the next time the menu opens, so a late answer
				// for an old menu is dropped.
				if (indexMenu.isDisposed()) return;
				for (String name : names)
				{
					// Each index opens its properties, for example titled "Index: local / shop /
					// orders / _id_".
					addMenuItem(indexMenu, name, () -> openScreen("Index: " + location + " / " + name,
								new ResultView.Screen(ResultView.Kind.INDEX_PROPERTIES, connection, dbName, collName, name)));
				}
			});
			return null;
		}, errMsg ->
		{
			display.asyncExec(() ->
			{
				if (!shell.isDisposed()) MessageDialog.openError(shell, "Index Properties", errMsg);
			});
			return null;
		});
	}

	/**
	 * Asks how the documents are exported and starts the export in an operation tab: with a
	 * selection the selected documents, else those that the query matches.
	 */
	public void exportDocuments(Connection connection, String dbName, String collName, String query, String projection, String sort, int skip,
				int limit, Supplier<List<Document>> sampleDocs, List<Field> selection)
	{
		ExportWizard wizard = new ExportWizard(connectionManager, connection.getConnectionInfo(), null, dbName, "", sampleDocs);
		// For example "shop.orders, selected documents" with a selection, "shop.orders, query {a:
		// 1}" with a query, or just "shop.orders".
		String source = dbName + "." + collName + (selection != null ? ", selected documents" : query.isEmpty() ? "" : ", query " + query);
		wizard.setSourceText(source);
		// Skip and limit are not asked for in the wizard; they come from the caller.
		wizard.showSkipAndLimit(false);
		// Cancelling the wizard starts nothing; the operation tab is created only after OK.
		if (new ExportWizardDialog(shell, wizard).open() != Window.OK) return;
		ExportOptions options = wizard.getOptions();
		BackgroundOperation op = createOperation("Export Documents", connection, dbName, collName, "Source: " + source);
		try
		{
			// Each branch starts the export through the controller and stores the returned task
			// id, so the operation's callbacks count as current; the default branch handles every
			// target other than a file or a collection as the clipboard.
			switch (options.getTarget())
			{
			case FILE:
				ExportOptions.FileOptions file = options.getFileOptions();
				op.updateStatus("Target: " + file.filePath, 0);
				// With a selection the chosen documents are written; otherwise the query,
				// projection, sort, skip and limit decide which are.
				op.setTaskId(selection != null ? docsViewController.exportSelectedDocumentsToFile(selection, op, file.filePath, file.format, file.formatOptions)
							: docsViewController.exportDocumentsToFile(connection, dbName, collName, op, file.filePath, file.format, file.formatOptions, query,
										projection, sort, skip, limit));
				break;
			case COLLECTION:
				ExportOptions.CollectionOptions coll = options.getCollectionOptions();
				op.updateStatus("Target: " + coll.targetDatabase + "." + coll.targetCollection, 0);
				op.setTaskId(selection != null ? docsViewController.exportSelectedDocumentsToCollection(selection, op, wizard.getTargetConnection(),
							coll.targetDatabase, coll.targetCollection, coll.duplicateIdPolicy, connectionManager)
							: docsViewController.exportDocumentsToCollection(connection, dbName, collName, op, query, projection, sort, skip, limit,
										wizard.getTargetConnection(), coll.targetDatabase, coll.targetCollection, true, coll.duplicateIdPolicy, connectionManager, false));
				break;
			default:
				ExportOptions.ClipboardOptions clip = options.getClipboardOptions();
				op.updateStatus("Target: Clipboard", 0);
				op.setTaskId(selection != null ? docsViewController.exportSelectedDocumentsToClipboard(op, selection, clip.format, clip.formatOptions, true, shell)
							: docsViewController.exportDocumentsToClipboard(connection, dbName, collName, op, clip.format, clip.formatOptions, query, projection, sort,
										skip, limit, shell));
			}
		}
		catch (JsonParseException ex)
		{
			// A parse error from starting the export leaves the task id unset, so no callback
			// counts as current, and ends the tab as failed with the error's message.
			op.operationFailed("Export Documents", ex.getMessage());
		}
	}

	/**
	 * The first documents of the collection, whose fields the export wizard offers as CSV columns.
	 */
	private static List<Document> readSampleDocs(Connection connection, String dbName, String collName)
	{
		List<Document> docs = new ArrayList<>();
		// Uses the driver's DB API, so the connection's client must be a MongoClient; at most 50
		// documents are read, enough for the wizard to offer their fields as CSV columns.
		for (DBObject doc : ((MongoClient) connection.getClient()).getDB(dbName).getCollection(collName).find().limit(50))
		{
			docs.add(MongoConverter.convertToDocument(doc, ""));
		}
		return docs;
	}

	/**
	 * Asks for the file or the collection to import from, whichever the source is, and for what
	 * happens with existing _ids, and imports into the collection in an operation tab.
	 */
	private void importDocuments(Connection connection, String dbName, String collName, String source)
	{
		// JSON and CSV sources are files; the clipboard and another collection are not.
		boolean isJson = source.equals(IMPORT_SOURCES[0]);
		boolean isFile = isJson || source.equals(IMPORT_SOURCES[1]);
		String file = isFile ? askForFile(isJson ? "*.json" : "*.csv") : null;
		// A cancelled file dialog gives null and stops the import before any operation tab opens.
		if (isFile && file == null) return;
		boolean isCollection = source.equals(IMPORT_SOURCES[3]);
		// Only a collection source gets connections, so for files and the clipboard the dialog
		// asks for the _id mode alone.
		CollectionTargetDialog dialog = new CollectionTargetDialog(shell, "Import Documents", "Import into " + dbName + "." + collName
					+ (isCollection ? " from:" : file != null ? " from " + file : " from the clipboard"), isCollection ? getOpenConnections(connection) : List.of(), false);
		if (dialog.open() != Window.OK) return;
		BackgroundOperation op = createOperation("Import Documents", connection, dbName, collName,
					"Source: " + (file != null ? file : isCollection ? dialog.getDatabaseName() + "." + dialog.getCollectionName() : "Clipboard"));
		if (isJson) op.setTaskId(docsViewController.importDocumentsFromJsonFile(connection, dbName, collName, op, file, dialog.getMode()));
		else if (isFile) op.setTaskId(docsViewController.importDocumentsFromCSVFile(file, new CsvOptions(), connection, dbName, collName, op, dialog.getMode()));
		else if (isCollection) op.setTaskId(docsViewController.importDocumentsFromCollection(connection, dbName, collName, op, dialog.getConnection(),
					dialog.getDatabaseName(), dialog.getCollectionName(), dialog.getMode(), null));
		else
		{
			Clipboard clipboard = new Clipboard(shell.getDisplay());
			// The clipboard is disposed right after reading; a clipboard without text imports the
			// empty string.
			String text = (String) clipboard.getContents(TextTransfer.getInstance());
			clipboard.dispose();
			op.setTaskId(docsViewController.importDocumentsFromClipboard(connection, dbName, collName, text == null ? "" : text, op,
						ExportFormat.JSON_MONGO_SHELL, dialog.getMode()));
		}
	}

	/**
	 * Asks for a collection of an open connection and copies the collection into it in an
	 * operation tab.
	 */
	private void copyCollection(Connection connection, String dbName, String collName)
	{
		// Passing true adds the checkboxes for copying indexes and emptying the target first.
		CollectionTargetDialog dialog = new CollectionTargetDialog(shell, "Copy Collection", "Copy " + dbName + "." + collName + " to:",
					getOpenConnections(connection), true);
		if (dialog.open() != Window.OK) return;
		BackgroundOperation op = createOperation("Copy Collection", connection, dbName, collName,
					"Target: " + dialog.getConnection().getShortString() + " / " + dialog.getDatabaseName() + " / " + dialog.getCollectionName());
		op.setTaskId(docsViewController.copyCollection(connection, dbName, collName, op, dialog.getConnection(), dialog.getDatabaseName(),
					dialog.getCollectionName(), dialog.getMode(), dialog.isTruncate(), connectionManager, dialog.isCopyIndexes()));
	}

	/**
	 * Asks for a JSON file and checks in an operation tab that it holds documents only.
	 */
	private void validateJsonFile()
	{
		String file = askForFile("*.json");
		if (file == null) return;
		// Not tied to a connection, so the tab's details list only the file.
		BackgroundOperation op = createOperation("Validate JSON", null, null, null, "File: " + file);
		op.setTaskId(docsViewController.validateJsonFile(file, op));
	}

	private String askForFile(String extension)
	{
		FileDialog dialog = new FileDialog(shell, SWT.OPEN);
		// The given extension comes first and is the default filter, while "*" lets any file be
		// picked; open gives null when cancelled.
		dialog.setFilterExtensions(new String[] { extension, "*" });
		return dialog.open();
	}

	private BackgroundOperation createOperation(String title, Connection connection, String dbName, String collName, String detail)
	{
		// A new controller on the same tab folder each time; it holds nothing but the folder, so a
		// fresh one works as well as a kept one.
		BackgroundOperationController controller = getBackgroundOperationController();
		// Every operation started from this window can be cancelled and shows progress against a
		// total.
		BackgroundOperation op = controller.createBackgroundOperation(connection == null ? null : connection.getShortString(), dbName, collName, title,
					BackgroundOperation.CANCELABLE | BackgroundOperation.PROGRESS, new String[] { detail });
		// The new tab is brought to the front so its progress is visible.
		controller.selectOperation(op);
		return op;
	}

	/**
	 * The open connections, the given one first.
	 */
	private List<Connection> getOpenConnections(Connection first)
	{
		// The connections come from the top-level tree items; the given one is skipped by identity
		// so it appears once, at the head of the list.
		List<Connection> connections = new ArrayList<>(List.of(first));
		for (TreeItem item : tree.getItems())
		{
			if (item.getData() != first) connections.add((Connection) item.getData());
		}
		return connections;
	}

	private static void addMenuItem(Menu menu, String text, Runnable action)
	{
		MenuItem menuItem = new MenuItem(menu, SWT.PUSH);
		menuItem.setText(text);
		menuItem.addListener(SWT.Selection, e -> action.run());
	}

	private void openScreen(String title, ResultView.Screen screen)
	{
		CTabItem tab = new CTabItem(tabFolder, SWT.CLOSE);
		tab.setText(title);
		// The connection is stored as tab data so that Disconnect closes this tab with it.
		tab.setData(screen.connection);
		ResultView view = new ResultView(tabFolder, this, screen);
		tab.setControl(view);
		// Closing the tab also disposes the view it shows.
		tab.addDisposeListener(e -> view.dispose());
		tabFolder.setSelection(tab);
		// The view reads its data only once it is placed in its tab and selected.
		view.refresh();
	}

	/**
	 * Opens the screen that createView makes in a tab of its own.
	 */
	private void openTab(String title, Connection connection, Function<Composite, Control> createView)
	{
		CTabItem tab = new CTabItem(tabFolder, SWT.CLOSE);
		tab.setText(title);
		tab.setData(connection);
		// The view is built with the tab folder as parent, as CTabItem.setControl requires.
		Control view = createView.apply(tabFolder);
		tab.setControl(view);
		tab.addDisposeListener(e -> view.dispose());
		tabFolder.setSelection(tab);
	}

	/**
	 * Opens a tab with the collection's documents and reads their first page.
	 */
	public CollectionQueryView openCollection(Connection connection, String dbName, String collName)
	{
		CTabItem tab = new CTabItem(tabFolder, SWT.CLOSE);
		tab.setText(dbName + "." + collName);
		tab.setToolTipText(connection.getShortString() + " / " + dbName + " / " + collName);
		tab.setData(connection);
		CollectionQueryView view = new CollectionQueryView(tabFolder, this, connection, dbName, collName);
		tab.setControl(view);
		tab.addDisposeListener(e -> view.dispose());
		tabFolder.setSelection(tab);
		// The first page is read only after the tab is in place and selected.
		view.runQuery();
		return view;
	}

	/**
	 * Opens a tab with the users of the database and the roles they hold.
	 */
	private void openUsers(Connection connection, String dbName)
	{
		CTabItem tab = new CTabItem(tabFolder, SWT.CLOSE);
		tab.setText("Users: " + dbName);
		tab.setToolTipText(connection.getShortString() + " / " + dbName);
		tab.setData(connection);
		UserManagementView view = new UserManagementView(tabFolder, connection, dbName);
		tab.setControl(view);
		tab.addDisposeListener(e -> view.dispose());
		tabFolder.setSelection(tab);
	}

	/**
	 * Opens an IntelliShell tab on the database.
	 */
	public IntelliShellView openIntelliShell(Connection connection, String dbName)
	{
		CTabItem tab = new CTabItem(tabFolder, SWT.CLOSE);
		tab.setText("IntelliShell: " + dbName);
		tab.setToolTipText(connection.getShortString() + " / " + dbName);
		tab.setData(connection);
		IntelliShellView view = new IntelliShellView(tabFolder, this, connection, dbName);
		tab.setControl(view);
		tab.addDisposeListener(e -> view.dispose());
		tabFolder.setSelection(tab);
		return view;
	}

	/**
	 * Asks for a collection of an open connection and opens a tab comparing the collection with
	 * it.
	 */
	private void compareWith(Connection connection, String dbName, String collName)
	{
		SyncTargetDialog dialog = new SyncTargetDialog(shell, dbName + "." + collName, getOpenConnections(connection));
		if (dialog.open() != Window.OK) return;
		CTabItem tab = new CTabItem(tabFolder, SWT.CLOSE);
		// For example comparing "orders" with "orders_copy" gives "Compare: orders / orders_copy".
		tab.setText("Compare: " + collName + " / " + dialog.getCollectionName());
		tab.setData(connection);
		SyncViewContainer view = new SyncViewContainer(tabFolder, docsViewController, connection, dbName, collName, dialog.getConnection(),
					dialog.getDatabaseName(), dialog.getCollectionName());
		tab.setControl(view);
		tab.addDisposeListener(e -> view.dispose());
		tabFolder.setSelection(tab);
	}

	private void disconnect(TreeItem connectionItem)
	{
		Connection connection = getConnection(connectionItem);
		// Every screen tab opened from this window carries its connection as data and is closed
		// before the connection; operation tabs carry no data and stay open.
		for (CTabItem tab : tabFolder.getItems())
		{
			if (tab.getData() == connection) tab.dispose();
		}
		setStatus("Disconnected from " + connectionItem.getText());
		connectionItem.dispose();
		connectionManager.closeConnection(connection);
	}

	private void closeAllConnections()
	{
		// Only connections still in the tree are closed here; disconnected ones were closed by
		// disconnect.
		for (TreeItem item : tree.getItems())
		{
			connectionManager.closeConnection(getConnection(item));
		}
	}

	/**
	 * Counts ancestors: 0 for a connection, 1 for a database, 2 for a collection or for a
	 * placeholder under a database.
	 */
	private static int getDepth(TreeItem item)
	{
		int depth = 0;
		for (TreeItem parent = item.getParentItem(); parent != null; parent = parent.getParentItem())
		{
			depth++;
		}
		return depth;
	}

	/**
	 * Walks up to the top-level item, whose data is the connection.
	 */
	private static Connection getConnection(TreeItem item)
	{
		while (item.getParentItem() != null)
		{
			item = item.getParentItem();
		}
		return (Connection) item.getData();
	}

	private static String getDatabase(TreeItem item)
	{
		int depth = getDepth(item);
		// A database item holds its own name, and a collection's parent holds it, so "orders"
		// under "shop" gives "shop".
		return depth == 0 ? null : (String) (depth == 1 ? item : item.getParentItem()).getData();
	}

	private static String getCollection(TreeItem item)
	{
		// A placeholder at depth 2 has no data and so gives null, which makes it count as no
		// collection.
		return getDepth(item) == 2 ? (String) item.getData() : null;
	}

	public DBValueConverter createDBValueConverter()
	{
		return new MongoConverter();
	}

	public ConnectionManager getConnectionManager()
	{
		return connectionManager;
	}

	/**
	 * Each call makes a new controller for the same tab folder.
	 */
	public BackgroundOperationController getBackgroundOperationController()
	{
		return new BackgroundOperationController(tabFolder);
	}

	public DocsViewControllerMongo getDocsViewController()
	{
		return docsViewController;
	}

	public DocsTableViewComparator createColComparator()
	{
		return new DocsTableViewComparatorMongo();
	}
}
