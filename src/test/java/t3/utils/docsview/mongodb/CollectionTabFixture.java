package t3.utils.docsview.mongodb;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;

import com.mongodb.MongoClient;
import com.mongodb.client.MongoCollection;

import stubs.mongod.StandInMongod;
import t3.utils.collectionview.CollectionViewerApp;
import t3.utils.connman.Connection;
import t3.utils.connman.ConnectionManager;
import t3.utils.connman.mongodb.ConnectionManagerMongo;
import t3.utils.docsview.DocsView;
import t3.utils.document.Document;
import t3.utils.document.Field;
import t3.utils.mongodb.MongoConverter;

/**
 * The collection tab of shop.items on the stand-in server, opened by the main window. The
 * collection holds 120 documents {_id: i, n: i, name: "item<i>", tags: ["a", "b", "c"], sub: {x: i}},
 * the even ones also {opt: i}. Message dialogs are answered with their first button (OK, Yes) and
 * their text is kept in {@link #dialogs}.
 */
abstract class CollectionTabFixture
{
	protected StandInMongod mongod;
	protected MongoClient client;
	protected MongoCollection<org.bson.Document> items;
	protected Display display;
	protected CollectionViewerApp app;
	protected Connection connection;
	protected CollectionQueryView tab;
	protected final List<String> dialogs = new ArrayList<>();
	private boolean isOpen;

	@BeforeEach
	void open() throws Exception
	{
		mongod = new StandInMongod();
		int port = mongod.start(0).getPort();
		client = new MongoClient("127.0.0.1", port);
		items = client.getDatabase("shop").getCollection("items");
		List<org.bson.Document> docs = new ArrayList<>();
		for (int i = 0; i < 120; i++)
		{
			org.bson.Document doc = new org.bson.Document("_id", i).append("n", i).append("name", "item" + i).append("tags", List.of("a", "b", "c"))
						.append("sub", new org.bson.Document("x", i));
			if (i % 2 == 0) doc.append("opt", i);
			docs.add(doc);
		}
		items.insertMany(docs);

		display = Display.getDefault();
		ConnectionManager connectionManager = new ConnectionManagerMongo();
		app = new CollectionViewerApp(display, connectionManager);
		connection = connectionManager.openConnection(connectionManager.getConnector().fromUri("mongodb://127.0.0.1:" + port), null, null);
		app.open();
		tab = app.openCollection(connection, "shop", "items");
		isOpen = true;
		display.timerExec(50, this::answerDialogs);
		idle();
	}

	@AfterEach
	void close()
	{
		isOpen = false;
		app.getShell().dispose();
		client.close();
		mongod.stop();
	}

	private void answerDialogs()
	{
		if (!isOpen) return;
		for (Shell shell : display.getShells())
		{
			if (shell.isVisible() && shell.getData() instanceof MessageDialog)
			{
				List<String> texts = new ArrayList<>();
				collect(shell, Label.class, texts);
				dialogs.add(String.join(" ", texts).trim());
				shell.getDefaultButton().notifyListeners(SWT.Selection, null);
			}
		}
		display.timerExec(50, this::answerDialogs);
	}

	private static void collect(Composite parent, Class<? extends Control> type, List<String> texts)
	{
		for (Control c : parent.getChildren())
		{
			if (type.isInstance(c)) texts.add(c instanceof Label ? ((Label) c).getText() : ((Text) c).getText());
			if (c instanceof Composite) collect((Composite) c, type, texts);
		}
	}

	/**
	 * The controls of the type under parent, in the order they were made.
	 */
	@SuppressWarnings("unchecked")
	protected static <T extends Control> List<T> find(Composite parent, Class<T> type)
	{
		List<T> found = new ArrayList<>();
		for (Control c : parent.getChildren())
		{
			if (type.isInstance(c)) found.add((T) c);
			if (c instanceof Composite) found.addAll(find((Composite) c, type));
		}
		return found;
	}

	/**
	 * Presses the button with the text or tooltip.
	 */
	protected static void press(Composite parent, String text)
	{
		for (Button b : find(parent, Button.class))
		{
			if (text.equals(b.getText()) || text.equals(b.getToolTipText()))
			{
				if ((b.getStyle() & SWT.RADIO) != 0) b.setSelection(true);
				b.notifyListeners(SWT.Selection, null);
				return;
			}
		}
		throw new AssertionError("no button " + text);
	}

	protected void waitFor(BooleanSupplier condition)
	{
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean())
		{
			assertTrue(System.currentTimeMillis() < end, () -> "timed out; dialogs shown: " + dialogs);
			if (!display.readAndDispatch()) display.sleep();
		}
	}

	/**
	 * Waits until the tab's operation has ended.
	 */
	protected void idle()
	{
		Button cancel = find(tab, Button.class).stream().filter(b -> b.getText().equals("Cancel")).findFirst().get();
		do
		{
			waitFor(() -> !cancel.getVisible());
			// callbacks of writes that have just ended may start a read
			long end = System.currentTimeMillis() + 100;
			while (System.currentTimeMillis() < end)
			{
				if (!display.readAndDispatch()) Thread.onSpinWait();
			}
		}
		while (cancel.getVisible());
	}

	/**
	 * Runs a query from the query bar and waits for its first page.
	 */
	protected void run(String query, String projection, String sort, String skip, String limit)
	{
		tab.txtQuery.setText(query);
		tab.txtProjection.setText(projection);
		tab.txtSort.setText(sort);
		tab.txtSkip.setText(skip);
		tab.txtLimit.setText(limit);
		tab.runQuery();
		idle();
	}

	protected TreeViewer tree()
	{
		return find(tab, DocsView.class).get(0).getDocsTreeView().getTreeViewer();
	}

	/**
	 * The documents of the page shown.
	 */
	protected List<Document> page()
	{
		List<Document> docs = new ArrayList<>();
		for (TreeItem item : tree().getTree().getItems())
		{
			docs.add((Document) item.getData());
		}
		return docs;
	}

	protected List<Object> ids()
	{
		MongoConverter converter = new MongoConverter();
		return page().stream().map(d -> d.getRawIdValue(converter)).collect(Collectors.toList());
	}

	/**
	 * The field at the dotted path in the shown document with this _id.
	 */
	protected Field field(Object id, String path)
	{
		MongoConverter converter = new MongoConverter();
		Field f = page().stream().filter(d -> id.equals(d.getRawIdValue(converter))).findFirst().orElseThrow();
		for (String name : path.split("\\."))
		{
			f = f.getField(name);
		}
		return f;
	}

	/**
	 * Edits the field's key (column 0) or value (column 1) in place, as typed and confirmed
	 * with Enter.
	 */
	protected void editCell(Field field, int column, String text)
	{
		tree().expandAll();
		tree().editElement(field, column);
		Text editor = find(tree().getTree(), Text.class).stream().filter(Text::isVisible).findFirst().orElseThrow();
		editor.setText(text);
		Event e = new Event();
		e.character = '\r';
		editor.notifyListeners(SWT.KeyDown, e);
		editor.notifyListeners(SWT.DefaultSelection, new Event());
	}

	/**
	 * Picks the item of the tree's popup menu, for the tree's selection.
	 */
	protected void menu(Field selected, String text)
	{
		tree().setSelection(new StructuredSelection(selected));
		Menu menu = tree().getTree().getMenu();
		menu.notifyListeners(SWT.Show, new Event());
		for (MenuItem item : menu.getItems())
		{
			if (item.getText().startsWith(text))
			{
				item.notifyListeners(SWT.Selection, new Event());
				return;
			}
		}
		throw new AssertionError("no menu item " + text);
	}

	protected org.bson.Document stored(Object id)
	{
		return items.find(new org.bson.Document("_id", id)).first();
	}

	/**
	 * Waits for the next message dialog and gives its text.
	 */
	protected String nextDialog(int countBefore)
	{
		waitFor(() -> dialogs.size() > countBefore);
		return dialogs.get(countBefore);
	}
}
