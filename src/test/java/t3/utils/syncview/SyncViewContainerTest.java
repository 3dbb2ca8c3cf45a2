/*
 * Drives the compare-and-sync screen end to end. Setup fills shop.a and shop.b, builds a
 * SyncViewContainer on a test shell and waits for its first comparison. Each test then acts as a
 * user would: it selects table rows and tree items, fires menu and button events, and waits for
 * the view or the collections to change. Messages the screen would show are collected instead, so
 * a test can assert that none appeared or read the one that did. Two tests call
 * DocsViewControllerMongo and DocumentsSynchronizer directly, and one opens the screen from
 * CollectionViewerApp.
 */
package t3.utils.syncview;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.mongodb.BasicDBObject;
import com.mongodb.DB;
import com.mongodb.MongoClient;

import stubs.mongod.StandInMongod;
import t3.utils.collectionview.CollectionViewerApp;
import t3.utils.connman.Connection;
import t3.utils.connman.mongodb.ConnectionManagerMongo;
import t3.utils.connman.mongodb.MongoDBConnector;
import t3.utils.document.Document;
import t3.utils.docsview.mongodb.DocsViewControllerMongo;
import t3.utils.docsview.mongodb.editors.CellEditorProviderMongo;
import t3.utils.mongodb.MongoConverter;
import t3.utils.mongodb.dcs.DocumentsSynchronizer;

/**
 * The compare screen against the stand-in server: source shop.a, target shop.b. _id 1 is the
 * same on both sides, 2 and 5 differ, 3 is only in the source and 4 only in the target.
 */
class SyncViewContainerTest {
	private StandInMongod mongod;
	private MongoClient client;
	private DB db;
	private Display display;
	private Shell shell;
	/**
	 * Holds info messages as given and error messages prefixed with "error: ", in the order the
	 * screen reported them.
	 */
	private final List<String> messages = new ArrayList<>();
	private Table table;
	private Tree tree;
	private SyncViewContainer container;
	private Connection connection;
	/**
	 * Counts the container's operationDone calls.
	 */
	private int operationsDone;

	@BeforeEach
	void start() {
		mongod = new StandInMongod();
		int port = mongod.start(0).getPort();
		client = new MongoClient("127.0.0.1", port);
		db = client.getDB("shop");
		// Document 2 differs in price and in the second tags element; document 5 differs in v, and
		// only its target version has w.
		db.getCollection("a").insert(doc(1, "x", 1), doc(2, "name", "tea").append("price", 3).append("tags", Arrays.asList("a", "b")), doc(3, "y", 1), doc(5, "v", 1));
		db.getCollection("b").insert(doc(1, "x", 1), doc(2, "name", "tea").append("price", 4).append("tags", Arrays.asList("a", "c")), doc(4, "z", 1),
				doc(5, "v", 2).append("w", 1));

		MongoDBConnector connector = new MongoDBConnector();
		// The Connection is built around the existing client rather than opened, so the screen and
		// the assertions share one MongoClient.
		connection = new Connection(connector.fromUri("mongodb://127.0.0.1:" + port), client, connector);
		display = Display.getDefault();
		shell = new Shell(display);
		shell.setLayout(new org.eclipse.swt.layout.FillLayout());
		container = new SyncViewContainer(shell, new DocsViewControllerMongo(new CellEditorProviderMongo()), connection, "shop", "a", connection, "shop", "b") {
			@Override
			public void showInfoMessage(String title, String message) {
				messages.add(message);
			}

			@Override
			public void showErrorMessage(String title, String message) {
				messages.add("error: " + message);
			}

			@Override
			public void operationDone() {
				operationsDone++;
				// super is still called, so the container's own handling after an operation still
				// runs.
				super.operationDone();
			}
		};
		shell.open();
		// The first Table and Tree found depth-first inside the container are the document list
		// and the field tree.
		table = (Table) find(container, Table.class);
		tree = (Tree) find(container, Tree.class);
		// Five rows, one for each _id from 1 to 5 across both collections, mean the first
		// comparison has finished.
		waitFor(() -> table.getItemCount() == 5);
	}

	@AfterEach
	void stop() {
		shell.dispose();
		client.close();
		mongod.stop();
	}

	@Test
	void eachKindOfDocumentIsShownAsSuchAndDifferencesAreMarkedByField() {
		assertEquals(Map.of("1", "Same", "2", "Different", "3", "Source only", "4", "Target only", "5", "Different"), statuses());

		// Selecting row 2 fills the tree with its fields: column 1 holds the source value, column
		// 2 the target value and column 3 the status.
		selectRows("2");
		assertEquals("Same", item("name").getText(3));
		assertEquals("3", item("price").getText(1));
		assertEquals("4", item("price").getText(2));
		assertEquals("Different", item("price").getText(3));
		assertEquals("Different", item("tags").getText(3));
		// Array elements are child items named by their index and compared one by one: a equals a,
		// while b differs from c.
		assertEquals("Same", item("tags", "[0]").getText(3));
		assertEquals("Different", item("tags", "[1]").getText(3));

		selectRows("5");
		assertEquals("Target only", item("w").getText(3));
	}

	@Test
	void aFieldAndAnArrayElementAreCopiedEitherWay() {
		selectRows("2");
		tree.setSelection(item("price"));
		clickMenu(tree.getMenu(), "Copy to Target");
		// tags still differs at this point, so row 2 turns Same only after the next copy.
		waitFor(() -> "Same".equals(item("price").getText(3)));
		assertEquals(3, db.getCollection("b").findOne(2).get("price"));

		tree.setSelection(item("tags", "[1]"));
		// Copying the target's element c back to the source removes the last difference in
		// document 2.
		clickMenu(tree.getMenu(), "Copy to Source");
		waitFor(() -> statuses().get("2").equals("Same"));
		assertEquals(Arrays.asList("a", "c"), db.getCollection("a").findOne(2).get("tags"));
		assertEquals(List.of(), messages);
	}

	@Test
	void aFieldAndArrayElementsCopiedWithoutUpdatingTheViewReportNoFailure() {
		DocsViewControllerMongo controller = new DocsViewControllerMongo(new CellEditorProviderMongo());
		operationsDone = 0; // the compare at the start counted one
		// The source document is read straight from the database, so the fields passed below do
		// not come from the screen's tree.
		Document source = MongoConverter.convertToDocument(db.getCollection("a").findOne(2), "");
		// With the last argument false, the view is not the signal of completion, so the test
		// counts operationDone calls instead of watching the tree.
		controller.syncFieldTo(source.getField("price"), SyncLocation.TARGET, 2, connection, "shop", "a", connection, "shop", "b", container, false);
		// Waiting for the first count before the second call keeps the two writes to document 2 in
		// order.
		waitFor(() -> operationsDone == 1);
		// Element 1 of the source tags is b, so afterwards target document 2 equals the source:
		// price 3 and tags a, b.
		controller.syncArrayElementsTo(List.of(source.getField("tags").getField("1")), SyncLocation.TARGET, 2, connection, "shop", "a", connection, "shop", "b", container, false);
		waitFor(() -> operationsDone == 2);
		assertEquals(db.getCollection("a").findOne(2), db.getCollection("b").findOne(2));
		assertEquals(List.of(), messages);
	}

	@Test
	void aChangedDocumentIsCopiedEitherWay() {
		selectRows("2");
		clickMenu(table.getMenu(), "Sync Selected Documents to Target");
		waitFor(() -> statuses().get("2").equals("Same"));
		selectRows("5");
		clickMenu(table.getMenu(), "Sync Selected Documents to Source");
		waitFor(() -> statuses().get("5").equals("Same"));

		assertEquals(db.getCollection("a").findOne(2), db.getCollection("b").findOne(2));
		// Syncing to the source takes the target's version, so source document 5 gains w and its v
		// becomes 2.
		assertEquals(doc(5, "v", 2).append("w", 1), db.getCollection("a").findOne(5));
		assertEquals(List.of(), messages);
	}

	@Test
	void severalDocumentsAreSyncedAtOnceRetainingOrReplacingTheTarget() {
		button("Retain _id (update in place)").setSelection(true);
		selectRows("2", "3", "5");
		clickMenu(table.getMenu(), "Sync Selected Documents to Target");
		waitFor(() -> !messages.isEmpty());
		// All three selected rows count, including source-only document 3, which is now inserted
		// into the target.
		assertEquals(List.of("Synchronized 3 documents from source to target."), messages);
		// Document 4 exists only in the target and was not selected, so it stays.
		assertEquals(Map.of("1", "Same", "2", "Same", "3", "Same", "4", "Target only", "5", "Same"), statuses());

		// all differences again, replacing, with what only the target holds removed once agreed
		button("Retain _id (update in place)").setSelection(false);
		// These writes bypass the screen, so the Compare button is pressed to refresh the
		// statuses.
		db.getCollection("b").update(new BasicDBObject("_id", 2), doc(2, "name", "coffee"));
		db.getCollection("a").update(new BasicDBObject("_id", 5), doc(5, "v", 3));
		button("Compare").notifyListeners(SWT.Selection, new Event());
		waitFor(() -> statuses().get("2").equals("Different") && statuses().get("5").equals("Different"));
		messages.clear();
		// The confirmation is answered by a timer set before the click, because the menu handler
		// may not return until the dialog closes; the timer fires inside that dialog's event loop.
		display.timerExec(100, this::answerYes);
		clickMenu(table.getMenu(), "Sync All Differences to Target");
		// Four rows remain once target-only document 4 has been removed.
		waitFor(() -> !messages.isEmpty() && table.getItemCount() == 4 && !statuses().containsValue("Different"));
		// After the edits only documents 2 and 5 differ, because 1 and 3 are already Same.
		assertEquals(List.of("Synchronized 2 documents from source to target.\nRemoved 1 target-only document"), messages);
		BasicDBObject byId = new BasicDBObject("_id", 1);
		// Sorting both collections by _id makes the two lists comparable element by element.
		assertEquals(db.getCollection("a").find().sort(byId).toArray(), db.getCollection("b").find().sort(byId).toArray());
	}

	@Test
	void aSyncCancelledWhileCopyingRemovesNoTargetDocument() {
		// A one-element array lets the list below reach the synchronizer, which is created only
		// after the list.
		DocumentsSynchronizer[] synchronizer = new DocumentsSynchronizer[1];
		List<SyncPair> pairs = new ArrayList<>(List.of(new SyncPair(2, 2), new SyncPair(5, 5))) {
			@Override
			public java.util.Iterator<SyncPair> iterator() {
				synchronizer[0].cancel(); // the user cancels as the copy begins
				return super.iterator();
			}
		};
		synchronizer[0] = new DocumentsSynchronizer(pairs, List.of(4), SyncLocation.SOURCE, true, connection, "shop", "a", connection, "shop", "b");
		// run is called on the test thread, so the checks below see its final state.
		synchronizer[0].run();
		// Document 4, given in the second argument, is still in the target, and nothing was
		// counted as removed.
		assertEquals(doc(4, "z", 1), db.getCollection("b").findOne(4));
		assertEquals(0, synchronizer[0].getNumRemovedDocs());
	}

	@Test
	void aSourceOnlyDocumentWhoseIdTheTargetGainedMeanwhileIsNotCopied() {
		// The view still shows 3 as Source only, because no comparison ran after this insert.
		db.getCollection("b").insert(doc(3, "y", 2));
		selectRows("3");
		clickMenu(table.getMenu(), "Sync Selected Documents to Target");
		waitFor(() -> !messages.isEmpty());
		// The sync reports an error instead of overwriting, and the target keeps the document
		// inserted above.
		assertTrue(messages.get(0).startsWith("error: 1 document couldn't be synchronized because another document with the same _id"), messages.get(0));
		assertEquals(doc(3, "y", 2), db.getCollection("b").findOne(3));
	}

	@Test
	void theScreenOpensFromACollectionOfTheMainWindowWithTheChosenTarget() {
		ConnectionManagerMongo connectionManager = new ConnectionManagerMongo();
		// The main window gets its own ConnectionManagerMongo and connects by URI to the same
		// server address as the client.
		CollectionViewerApp app = new CollectionViewerApp(display, connectionManager);
		app.open();
		try {
			Tree appTree = (Tree) find(app.getShell(), Tree.class);
			app.connect(connectionManager.getConnector().fromUri("mongodb://" + client.getAddress()));
			// One connection root with children means the database list has been read.
			waitFor(() -> appTree.getItemCount() == 1 && appTree.getItem(0).getItemCount() > 0);
			TreeItem shop = Arrays.stream(appTree.getItem(0).getItems()).filter(i -> i.getText().equals("shop")).findFirst().orElseThrow();
			Event expand = new Event();
			expand.item = shop;
			// The Expand event is sent by hand, and the test then waits until shop's first child
			// holds data before selecting it.
			appTree.notifyListeners(SWT.Expand, expand);
			waitFor(() -> shop.getItem(0).getData() != null);
			appTree.setSelection(shop.getItem(0));
			// The target dialog is handled by a timer set before the menu click, since the click's
			// handler may wait on the dialog.
			display.timerExec(100, () -> chooseTarget(app.getShell(), "shop", "b"));
			clickMenu(appTree.getMenu(), "Compare and Sync With...");
			// The comparison screen is found as any Table in the app shell that holds the five
			// compared rows.
			waitFor(() -> find(app.getShell(), c -> c instanceof Table && ((Table) c).getItemCount() == 5) != null);
		} finally {
			// Disposing the app shell in finally keeps a failed step from leaving the window open.
			app.getShell().dispose();
		}
	}

	/**
	 * Picks the database and then, once its collections are read, the collection in the target
	 * dialog, and presses OK.
	 */
	private void chooseTarget(Shell appShell, String dbName, String collName) {
		for (Shell dialog : display.getShells()) {
			List<Control> combos = new ArrayList<>();
			// The predicate adds each Combo and returns false, so find never stops early and
			// combos collects every Combo in depth-first order.
			find(dialog, c -> c instanceof Combo && !combos.add(c));
			// A dialog is used only if it is visible, is neither test window and has exactly three
			// combos, of which the second lists databases and the third collections.
			if (dialog == shell || dialog == appShell || !dialog.isVisible() || combos.size() != 3) {
				continue;
			}
			Combo cmbDatabase = (Combo) combos.get(1);
			Combo cmbCollection = (Combo) combos.get(2);
			// The first pass picks the database; a later pass, once the collection combo lists
			// collName, picks it and presses OK.
			if (cmbDatabase.getSelectionIndex() < 0) {
				cmbDatabase.select(cmbDatabase.indexOf(dbName));
				cmbDatabase.notifyListeners(SWT.Selection, new Event());
			} else if (cmbCollection.indexOf(collName) >= 0) {
				cmbCollection.select(cmbCollection.indexOf(collName));
				cmbCollection.notifyListeners(SWT.Selection, new Event());
				((Button) find(dialog, c -> c instanceof Button && ((Button) c).getText().equals("OK"))).notifyListeners(SWT.Selection, new Event());
				return;
			}
		}
		// Reached when no dialog is ready yet or its collections have not arrived; it tries again
		// in 100 ms.
		display.timerExec(100, () -> chooseTarget(appShell, dbName, collName));
	}

	private void answerYes() {
		for (Shell dialog : display.getShells()) {
			// Mnemonic ampersands are stripped before matching Yes, and every visible shell except
			// the compare shell is searched.
			Button yes = (dialog != shell && dialog.isVisible()) ? (Button) find(dialog, c -> c instanceof Button && ((Button) c).getText().replace("&", "").equals("Yes")) : null;
			if (yes != null) {
				yes.notifyListeners(SWT.Selection, new Event());
				return;
			}
		}
		// If there is no Yes button yet, the search is retried every 100 ms until the dialog
		// shows.
		display.timerExec(100, this::answerYes);
	}

	private static BasicDBObject doc(int id, String key, Object value) {
		return new BasicDBObject("_id", id).append(key, value);
	}

	private Map<String, String> statuses() {
		Map<String, String> statuses = new java.util.HashMap<>();
		for (TableItem item : table.getItems()) {
			// Keyed by the _id text in column 0, with the status text from column 1 as the value.
			statuses.put(item.getText(0), item.getText(1));
		}
		return statuses;
	}

	private void selectRows(String... ids) {
		List<Integer> indices = new ArrayList<>();
		for (int i = 0; i < table.getItemCount(); i++) {
			if (Arrays.asList(ids).contains(table.getItem(i).getText(0))) {
				indices.add(i);
			}
		}
		// setSelection sends no event, so Selection is fired by hand for the screen to react to
		// the new rows.
		table.setSelection(indices.stream().mapToInt(Integer::intValue).toArray());
		table.notifyListeners(SWT.Selection, new Event());
	}

	private TreeItem item(String... keys) {
		// Each key picks a child among the items found for the previous key, so item("tags",
		// "[1]") is element 1 under tags; a missing key throws NoSuchElementException.
		TreeItem[] items = tree.getItems();
		TreeItem found = null;
		for (String key : keys) {
			found = Arrays.stream(items).filter(i -> i.getText(0).equals(key)).findFirst().orElseThrow();
			items = found.getItems();
		}
		return found;
	}

	private void clickMenu(Menu menu, String text) {
		// Show is fired first so the menu's handler can set which items are enabled before the
		// check.
		menu.notifyListeners(SWT.Show, new Event());
		MenuItem item = Arrays.stream(menu.getItems()).filter(i -> i.getText().equals(text)).findFirst().orElseThrow();
		assertTrue(item.isEnabled(), text);
		item.notifyListeners(SWT.Selection, new Event());
	}

	private Button button(String text) {
		// Only the compare shell is searched, not dialogs or the main window.
		return (Button) find(shell, c -> c instanceof Button && ((Button) c).getText().equals(text));
	}

	private static Control find(Composite parent, Class<?> type) {
		return find(parent, type::isInstance);
	}

	/**
	 * Searches depth-first, each parent before its children, and returns the first match or null.
	 */
	private static Control find(Composite parent, java.util.function.Predicate<Control> test) {
		for (Control control : parent.getChildren()) {
			if (test.test(control)) {
				return control;
			}
			Control found = (control instanceof Composite) ? find((Composite) control, test) : null;
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	private void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		// The deadline is checked only when the loop wakes, because display.sleep returns when an
		// event arrives, so a condition that changes with no event can wait past 20 seconds.
		while (!condition.getAsBoolean()) {
			assertTrue(System.currentTimeMillis() < end, "timed out");
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
	}
}
