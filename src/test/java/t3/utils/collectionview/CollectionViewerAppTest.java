package t3.utils.collectionview;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.bson.Document;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.mongodb.MongoClient;

import stubs.mongod.StandInMongod;
import t3.utils.connman.ConnectionInfo;
import t3.utils.connman.ConnectionManager;
import t3.utils.connman.mongodb.ConnectionManagerMongo;

class CollectionViewerAppTest
{
	private StandInMongod mongod;
	private int port;
	private Display display;
	private ConnectionManager connectionManager;
	private CollectionViewerApp app;
	private Tree tree;

	@BeforeEach
	void start()
	{
		mongod = new StandInMongod().createUser("ann", "secret");
		port = mongod.start(0).getPort();
		try (MongoClient client = new MongoClient("127.0.0.1", port))
		{
			client.getDatabase("shop").getCollection("orders").insertOne(new Document("item", "tea"));
		}
		display = Display.getDefault();
		connectionManager = new ConnectionManagerMongo();
		app = new CollectionViewerApp(display, connectionManager);
		app.open();
		tree = (Tree) find(app.getShell(), Tree.class);
	}

	@AfterEach
	void stop()
	{
		app.getShell().dispose();
		mongod.stop();
	}

	@Test
	void connectingByUriListsTheDatabasesAndTheirCollections()
	{
		TreeItem shop = connectAndExpandShop();
		assertEquals(List.of("orders"), Arrays.stream(shop.getItems()).map(TreeItem::getText).collect(Collectors.toList()));
	}

	@Test
	void aWrongPasswordShowsTheConnectorsMessageAndAddsNoConnection()
	{
		List<String> shown = new ArrayList<>();
		Runnable closeDialog = new Runnable()
		{
			public void run()
			{
				for (Shell shell : display.getShells())
				{
					if (shell != app.getShell() && shell.isVisible())
					{
						collectLabels(shell, shown);
						shell.close();
						return;
					}
				}
				display.timerExec(100, this);
			}
		};
		display.timerExec(100, closeDialog);
		app.connect(connectionManager.getConnector().fromUri("mongodb://ann:wrong@127.0.0.1:" + port + "/admin"));
		waitFor(() -> !shown.isEmpty());

		assertTrue(String.join(" ", shown).toLowerCase().contains("authenticat"), shown.toString());
		assertEquals(0, tree.getItemCount());
		assertFalse(app.getShell().isDisposed());
	}

	@Test
	void theTreesMenuOpensTheServersAnswersAsTabs()
	{
		app.connect(connectionManager.getConnector().fromUri("mongodb://ann:secret@127.0.0.1:" + port + "/admin"));
		waitFor(() -> tree.getItemCount() == 1 && tree.getItem(0).getItemCount() > 0);
		TreeItem connection = tree.getItem(0);
		TreeItem shop = Arrays.stream(connection.getItems()).filter(i -> i.getText().equals("shop")).findFirst().orElseThrow();

		assertEquals("(1) {database statistics}", openScreen(shop, "Database Statistics").getItem(0).getText());
		assertTrue(openScreen(connection, "Current Operations").getItem(0).getText().matches("\\(1\\) \\{\\d+.*\\}"));
	}

	@Test
	void copyCollectionFromTheTreesMenuCopiesIntoTheTypedTargetInTheLastModeOffered()
	{
		TreeItem shop = connectAndExpandShop();
		// the target already holds the document: the last mode offered inserts it anew
		try (MongoClient client = new MongoClient("127.0.0.1", port))
		{
			client.getDatabase("shop").getCollection("copy").insertOne(client.getDatabase("shop").getCollection("orders").find().first());
		}
		List<String> shown = copyCollection(shop.getItem(0), combos ->
		{
			combos.get(1).setText("shop");
			combos.get(2).setText("copy");
			combos.get(3).select(combos.get(3).getItemCount() - 1);
		});

		assertTrue(shown.contains("1 document(s) copied."), shown.toString());
		try (MongoClient client = new MongoClient("127.0.0.1", port))
		{
			assertEquals(2, client.getDatabase("shop").getCollection("copy").countDocuments(new Document("item", "tea")));
		}
	}

	@Test
	void copyCollectionAfterARefusedOkGoesToTheConnectionChosenLast()
	{
		StandInMongod other = new StandInMongod();
		int otherPort = other.start(0).getPort();
		try (MongoClient otherClient = new MongoClient("127.0.0.1", otherPort))
		{
			otherClient.getDatabase("z").getCollection("t").insertOne(new Document());
			TreeItem shop = connectAndExpandShop();
			app.connect(connectionManager.getConnector().fromUri("mongodb://127.0.0.1:" + otherPort));
			waitFor(() -> tree.getItemCount() == 2 && tree.getItem(1).getItemCount() > 0);
			// the first OK, with the names empty, is refused; then the other connection is chosen
			AtomicInteger answers = new AtomicInteger();
			List<String> databasesOffered = new ArrayList<>();
			List<String> shown = copyCollection(shop.getItem(0), combos ->
			{
				if (answers.getAndIncrement() == 0) return;
				combos.get(0).select(1);
				combos.get(0).notifyListeners(SWT.Selection, new Event());
				databasesOffered.addAll(List.of(combos.get(1).getItems()));
				combos.get(1).setText("x");
				combos.get(2).setText("copy");
			});

			assertEquals(List.of("Enter the database.", "1 document(s) copied."), shown.stream().filter(s -> s.endsWith(".")).collect(Collectors.toList()));
			assertEquals(List.of("z"), databasesOffered);
			assertEquals(1, otherClient.getDatabase("x").getCollection("copy").countDocuments());
		}
		finally
		{
			other.stop();
		}
	}

	@Test
	void saveInTheConnectDialogAddsANewNameAndReplacesOnlyTheEntryOfTheSameName(@TempDir Path home) throws Exception
	{
		String userHome = System.setProperty("user.home", home.toString());
		try
		{
			ConnectionManager manager = new ConnectionManagerMongo();
			for (String name : new String[] { "first", "second" })
			{
				ConnectionInfo info = manager.getConnector().fromUri("mongodb://" + name + ":27017");
				info.setName(name);
				manager.saveConnection(info);
			}
			ConnectDialog dialog = new ConnectDialog(app.getShell(), manager);
			dialog.setBlockOnOpen(false);
			dialog.open();
			org.eclipse.swt.widgets.List saved = (org.eclipse.swt.widgets.List) find(dialog.getShell(), org.eclipse.swt.widgets.List.class);
			List<Control> texts = findAll(dialog.getShell(), Text.class);
			Control save = findAll(dialog.getShell(), Button.class).stream().filter(b -> ((Button) b).getText().equals("Save")).findFirst().orElseThrow();

			// the first saved connection is selected, as when the dialog opens
			saved.select(0);
			saved.notifyListeners(SWT.Selection, new Event());
			((Text) texts.get(0)).setText("third");
			((Text) texts.get(1)).setText("mongodb://third:27017");
			save.notifyListeners(SWT.Selection, new Event());
			((Text) texts.get(0)).setText("second");
			((Text) texts.get(1)).setText("mongodb://other:27018");
			save.notifyListeners(SWT.Selection, new Event());
			dialog.close();

			assertEquals(List.of("first:27017", "third:27017", "other:27018"),
						new ConnectionManagerMongo().getSavedConnections().stream().map(ConnectionInfo::toShortString).collect(Collectors.toList()));
			assertEquals("second", manager.getSavedConnections().get(2).getName());
		}
		finally
		{
			System.setProperty("user.home", userHome);
		}
	}

	/**
	 * Connects to the server and returns its database shop, expanded to show its collections.
	 */
	private TreeItem connectAndExpandShop()
	{
		app.connect(connectionManager.getConnector().fromUri("mongodb://ann:secret@127.0.0.1:" + port + "/admin"));
		waitFor(() -> tree.getItemCount() == 1 && tree.getItem(0).getItemCount() > 0);
		TreeItem shop = Arrays.stream(tree.getItem(0).getItems()).filter(i -> i.getText().equals("shop")).findFirst().orElseThrow();
		Event expand = new Event();
		expand.item = shop;
		tree.notifyListeners(SWT.Expand, expand);
		waitFor(() -> shop.getItem(0).getData() != null);
		return shop;
	}

	/**
	 * Picks Copy Collection... for the collection's tree item; each target dialog shown gets its
	 * combos filled and OK, each message is kept and closed. Returns the texts of the messages up
	 * to the one that ends the copy.
	 */
	private List<String> copyCollection(TreeItem collection, Consumer<List<Combo>> fill)
	{
		List<String> shown = new ArrayList<>();
		Runnable answer = new Runnable()
		{
			public void run()
			{
				display.timerExec(100, this);
				for (Shell shell : display.getShells())
				{
					// only the topmost dialog answers: a refused OK opens a message over the target dialog
					if (shell == app.getShell() || !shell.isVisible() || shell.getShells().length > 0) continue;
					List<Combo> combos = findAll(shell, Combo.class).stream().map(Combo.class::cast).collect(Collectors.toList());
					if (combos.isEmpty())
					{
						collectLabels(shell, shown);
						shell.close();
						return;
					}
					fill.accept(combos);
					findAll(shell, Button.class).stream().filter(b -> ((Button) b).getText().equals("OK")).findFirst().orElseThrow()
								.notifyListeners(SWT.Selection, new Event());
					return;
				}
			}
		};
		display.timerExec(100, answer);
		tree.setSelection(collection);
		Menu menu = tree.getMenu();
		menu.notifyListeners(SWT.Show, new Event());
		Arrays.stream(menu.getItems()).filter(i -> i.getText().equals("Copy Collection...")).findFirst().orElseThrow()
					.notifyListeners(SWT.Selection, new Event());
		waitFor(() -> shown.stream().anyMatch(s -> s.endsWith("copied.")));
		display.timerExec(-1, answer);
		return shown;
	}

	private static List<Control> findAll(Composite parent, Class<?> type)
	{
		List<Control> found = new ArrayList<>();
		for (Control control : parent.getChildren())
		{
			if (type.isInstance(control)) found.add(control);
			if (control instanceof Composite) found.addAll(findAll((Composite) control, type));
		}
		return found;
	}

	/**
	 * Picks the menu item for the tree item and returns the tree of the tab it opens, once it
	 * shows a document.
	 */
	private Tree openScreen(TreeItem item, String menuText)
	{
		tree.setSelection(item);
		Menu menu = tree.getMenu();
		menu.notifyListeners(SWT.Show, new Event());
		Arrays.stream(menu.getItems()).filter(i -> i.getText().equals(menuText)).findFirst().orElseThrow()
					.notifyListeners(SWT.Selection, new Event());
		CTabFolder tabs = (CTabFolder) find(app.getShell(), CTabFolder.class);
		Tree docs = (Tree) find((Composite) tabs.getSelection().getControl(), Tree.class);
		waitFor(() -> docs.getItemCount() > 0);
		return docs;
	}

	private static void collectLabels(Composite parent, List<String> texts)
	{
		for (Control control : parent.getChildren())
		{
			if (control instanceof Label) texts.add(((Label) control).getText());
			if (control instanceof Composite) collectLabels((Composite) control, texts);
		}
	}

	private static Control find(Composite parent, Class<?> type)
	{
		for (Control control : parent.getChildren())
		{
			if (type.isInstance(control)) return control;
			Control found = control instanceof Composite ? find((Composite) control, type) : null;
			if (found != null) return found;
		}
		return null;
	}

	private void waitFor(BooleanSupplier condition)
	{
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean())
		{
			assertTrue(System.currentTimeMillis() < end, "timed out");
			if (!display.readAndDispatch()) display.sleep();
		}
	}
}
