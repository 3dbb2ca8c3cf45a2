/*
 * Drives the read side of the collection tab: queries typed in the query bar, paging buttons,
 * count and explain, copying the tree selection by shortcut, and refreshing. Each result is read
 * from the documents shown in the tree. As _id equals n in the fixture's 120 documents, expected
 * pages follow from plain ranges, and the first page 0 to 49 shows a page holds 50.
 */
package t3.utils.docsview.mongodb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.jupiter.api.Test;

import com.mongodb.BasicDBObject;

import t3.utils.document.Document;
import t3.utils.document.Field;

/**
 * Reading a collection in its tab: the query bar, paging, count, explain, copying and refreshing.
 */
class CollectionQueryViewTest extends CollectionTabFixture
{
	/**
	 * Boxed as Objects so the list compares equal to ids().
	 */
	private static List<Object> range(int from, int to)
	{
		return IntStream.range(from, to).boxed().collect(Collectors.toList());
	}

	@Test
	void queryProjectionSortSkipAndLimitGiveThePage()
	{
		assertEquals(range(0, 50), ids());
		// n from 119 down to 10, skip 5 drops 119 to 115, and limit 20 leaves 114 down to 95.
		run("{n: {$gte: 10}}", "{name: 1}", "{n: -1}", "5", "20");
		assertEquals(IntStream.iterate(114, i -> i - 1).limit(20).boxed().collect(Collectors.toList()), ids());
		// The projection keeps _id beside name.
		assertEquals(List.of("_id", "name"), page().get(0).getFields().stream().map(Field::getName).collect(Collectors.toList()));
	}

	@Test
	void aMalformedQueryShowsTheErrorAndTheFieldItIsIn()
	{
		// The query lacks its closing brace; the message names the bar field and the position.
		run("{n: {$gte: 10}", "", "", "", "");
		assertTrue(dialogs.get(0).contains("The Query is not valid JSON (line 1, column"), dialogs.toString());
		run("{}", "{name: }", "", "", "");
		assertTrue(dialogs.get(1).contains("The Projection is not valid JSON"), dialogs.toString());
		run("{}", "", "{n: -}", "", "");
		assertTrue(dialogs.get(2).contains("The Sort is not valid JSON"), dialogs.toString());
		// Each malformed part brings exactly one message.
		assertEquals(3, dialogs.size());
	}

	private void page(String button)
	{
		press(tab, button);
		idle();
	}

	@Test
	void pagesForwardBackAndToTheLastPage()
	{
		Button next = find(tab, Button.class).stream().filter(b -> "Next page".equals(b.getToolTipText())).findFirst().get();
		page("Next page");
		assertEquals(range(50, 100), ids());
		// The name shows the 1-based position in the result, 51 for _id 50.
		assertEquals("(51) {_id : 50}", page().get(0).getName());
		page("Next page");
		assertEquals(range(100, 120), ids());
		// On the last page "Next page" is disabled.
		assertFalse(next.getEnabled());
		page("Previous page");
		assertEquals(range(50, 100), ids());
		page("Last page");
		assertEquals(range(100, 120), ids());
		page("First page");
		assertEquals(range(0, 50), ids());

		// before the end is read, the last page is read from the server
		run("{}", "", "", "", "");
		page("Last page");
		// The last 50 of 120 results are _id 70 to 119.
		assertEquals(range(70, 120), ids());
		assertEquals("(71) {_id : 70}", page().get(0).getName());
		assertFalse(next.getEnabled());
		page("Previous page");
		assertEquals(range(20, 70), ids());
		page("Next page");
		assertEquals(range(70, 120), ids());

		// with a limit, the last page ends at the limit
		run("{}", "", "", "10", "65");
		page("Last page");
		// Skip 10 and limit 65 give _id 10 to 74, whose last 50 are 25 to 74.
		assertEquals(range(25, 75), ids());
	}

	@Test
	void countsAndExplainsTheQuery()
	{
		tab.txtQuery.setText("{n: {$lt: 30}}");
		press(tab, "Count");
		assertEquals("The query matches 30 document(s).", nextDialog(0));
		tab.txtSkip.setText("5");
		tab.txtLimit.setText("10");
		press(tab, "Count");
		// Skip 5 and limit 10 cap the 30 matches at 10.
		assertEquals("The query matches 10 document(s).", nextDialog(1));

		press(tab, "Explain");
		idle();
		// The plan is shown as a single document.
		assertEquals(1, page().size());
		Field planner = page().get(0).getField("queryPlanner");
		assertEquals("shop.items", planner.getField("namespace").getValue());
	}

	private String copy(int stateMask)
	{
		Event e = new Event();
		e.keyCode = 'c';
		e.stateMask = stateMask;
		// A KeyDown of 'c' with the modifiers on the tree control makes the tab fill the
		// clipboard.
		tree().getControl().notifyListeners(SWT.KeyDown, e);
		Clipboard clipboard = new Clipboard(display);
		try
		{
			return (String) clipboard.getContents(TextTransfer.getInstance());
		}
		finally
		{
			clipboard.dispose();
		}
	}

	@Test
	void copiesTheSelectedValueFieldOrDocumentsInEachFormat()
	{
		tree().setSelection(new StructuredSelection(field(0, "name")));
		// MOD1 copies the bare value, SHIFT|ALT the value as JSON, MOD1|ALT the field as key and
		// value, SHIFT|MOD1 the whole document.
		assertEquals("item0", copy(SWT.MOD1));
		assertEquals("\"item0\"", copy(SWT.SHIFT | SWT.ALT));
		assertEquals("\"name\" : \"item0\"", copy(SWT.MOD1 | SWT.ALT).trim());
		String doc = copy(SWT.SHIFT | SWT.MOD1);
		assertTrue(doc.contains("\"_id\" : 0") && doc.contains("\"sub\"") && !doc.contains("item1"), doc);

		tree().setSelection(new StructuredSelection(List.of(field(1, "sub.x"), field(2, "tags"))));
		String items = copy(SWT.MOD1);
		assertTrue(items.contains("\"x\" : 1") && items.contains("\"tags\" : [") && !items.contains("item1"), items);
		// With two fields from documents 1 and 2 selected, SHIFT|MOD1 copies both documents and no
		// others.
		String docs = copy(SWT.SHIFT | SWT.MOD1);
		assertTrue(docs.contains("\"item1\"") && docs.contains("\"item2\"") && !docs.contains("item3"), docs);
	}

	@Test
	void refreshesADocumentAndShowsIndexProperties()
	{
		items.updateOne(new BasicDBObject("_id", 3), new BasicDBObject("$set", new BasicDBObject("name", "changed")));
		// The name was changed outside the tab; Refresh Document reads document 3 again.
		menu(field(3, "_id").getParent(), "Refresh Document");
		waitFor(() -> "changed".equals(field(3, "name").getValue()));
		assertEquals("(4) {_id : 3}", field(3, "_id").getParent().getName());

		// the tree's menu of a collection lists its indexes
		items.createIndex(new BasicDBObject("name", 1));
		// Connecting again fills the main window's tree with this connection.
		app.connect(connection.getConnectionInfo());
		Tree tree = find(app.getShell(), Tree.class).get(0);
		waitFor(() -> tree.getItemCount() == 1);
		TreeItem shop = Arrays.stream(tree.getItem(0).getItems()).filter(i -> i.getText().equals("shop")).findFirst().orElseThrow();
		Event expand = new Event();
		expand.item = shop;
		// Expand is sent by hand so the database node loads its collections.
		tree.notifyListeners(SWT.Expand, expand);
		waitFor(() -> shop.getItem(0).getData() != null);
		tree.setSelection(shop.getItem(0));
		// Show builds the menu items for the selected collection.
		tree.getMenu().notifyListeners(SWT.Show, new Event());
		Menu indexes = Arrays.stream(tree.getMenu().getItems()).filter(i -> i.getText().equals("Index Properties")).findFirst().orElseThrow().getMenu();
		// The collection now has two indexes, _id and the new name_1 at position 1.
		waitFor(() -> indexes.getItemCount() == 2);
		indexes.getItem(1).notifyListeners(SWT.Selection, new Event());
		Tree props = find((Composite) find(app.getShell(), CTabFolder.class).get(0).getSelection().getControl(), Tree.class).get(0);
		waitFor(() -> props.getItemCount() == 1);
		Document index = (Document) props.getItem(0).getData();
		assertEquals("(1) {index properties}", index.getName());
		assertEquals("name_1", index.getField("name").getValue());
	}
}
