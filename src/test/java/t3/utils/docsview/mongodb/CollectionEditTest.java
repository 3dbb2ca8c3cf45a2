/*
 * Drives the collection tab through its write methods, in-place cell edits, dialog editors and
 * popup menu, then reads the collection back through the driver to see what was stored. Writes
 * finish asynchronously, so each check first polls with waitFor, or with write for the message a
 * write shows, and idle waits for the page read that follows. The setup adds one document holding
 * a value of each BSON type and reruns the query, so the shown page holds _id 0 to 3 plus 'types'.
 * Expected scope counts come from this page of five and the 121 documents in all.
 */
package t3.utils.docsview.mongodb;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;
import java.util.List;

import org.bson.BsonBinary;
import org.bson.BsonDocument;
import org.bson.types.Binary;
import org.bson.types.Code;
import org.bson.types.CodeWScope;
import org.bson.types.ObjectId;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.FileTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.google.common.io.BaseEncoding;
import com.mongodb.BasicDBObject;
import com.mongodb.DBRef;

import t3.utils.docsview.MultiWriteOption;
import t3.utils.docsview.editors.DialogEditor;
import t3.utils.docsview.mongodb.editors.inplace.ComplexInPlaceBinaryEditor;
import t3.utils.document.ArrayField;
import t3.utils.document.Document;
import t3.utils.document.Field;
import t3.utils.document.FieldType;
import t3.utils.document.ObjectField;
import t3.utils.mongodb.MongoConverter;

/**
 * Editing a collection in its tab: values in place and in the dialog editors, and the writes of
 * the popup menu in their scopes. The page shows the documents with n < 4 and one of each type.
 */
class CollectionEditTest extends CollectionTabFixture
{
	/**
	 * Used both as the 'oid' value and as the id inside the DBRef, so the ref dialog can be
	 * checked against its hex text.
	 */
	private static final ObjectId OID = new ObjectId("5f0000000000000000000001");

	@BeforeEach
	void showPage()
	{
		// Inserted with n -1 so that the page query n < 4 picks it up next to _id 0 to 3.
		client.getDB("shop").getCollection("items").insert(new BasicDBObject("_id", "types").append("n", -1).append("s", "text").append("i", 5)
					.append("l", 5L).append("d", 1.5).append("b", true).append("dt", new Date(0)).append("oid", OID).append("code", new Code("f()"))
					.append("ref", new DBRef("other", OID))
					.append("bin", new Binary(new byte[] { 1, 2, 3 })));
		// Runs the query again so the page includes the new document.
		run("{n: {$lt: 4}}", "", "", "", "");
	}

	@Test
	void editsValuesInPlaceWithTheEditorOfTheirType()
	{
		// Column 1 is the value, so each text is parsed by the in-place editor of the field's
		// current type.
		editCell(field("types", "s"), 1, "new text");
		editCell(field("types", "i"), 1, "42");
		editCell(field("types", "l"), 1, "9000000000");
		editCell(field("types", "d"), 1, "2.25");
		editCell(field("types", "b"), 1, "false");
		editCell(field("types", "dt"), 1, "2020-01-02T03:04:05Z");
		editCell(field("types", "oid"), 1, "5f0000000000000000000002");
		// Only the last edit is awaited; the other values are then checked in a single read.
		waitFor(() -> new ObjectId("5f0000000000000000000002").equals(stored("types").get("oid")));
		org.bson.Document doc = stored("types");
		assertEquals("new text", doc.get("s"));
		assertEquals(42, doc.get("i"));
		assertEquals(9000000000L, doc.get("l"));
		assertEquals(2.25, doc.get("d"));
		assertEquals(false, doc.get("b"));
		// 1577934245000 is the epoch milliseconds of 2020-01-02T03:04:05Z, so the typed date text
		// is read as UTC.
		assertEquals(new Date(1577934245000L), doc.get("dt"));
		// The field in the tree is updated as well, to the Integer 42.
		assertEquals(42, field("types", "i").getValue());
		// Successful in-place edits show no message dialog.
		assertTrue(dialogs.isEmpty(), dialogs.toString());
	}

	@Test
	void changesAValueTypeAndKeepsTheOldValueWhenTheNewOneIsRefused()
	{
		// Passing a new type stores the text as a string, and the tree field takes that type.
		tab.setValue(field("types", "i"), FieldType.STRING, "42", MultiWriteOption.CURRENT_DOCUMENT);
		waitFor(() -> "42".equals(stored("types").get("i")));
		assertEquals(FieldType.STRING, field("types", "i").getType());

		// text that doesn't fit an Int64 is not taken
		editCell(field("types", "l"), 1, "12x");
		// This later write is awaited so that the refused edit has had time to run before 'l' is
		// checked for its old 5L.
		tab.setValue(field("types", "b"), FieldType.BOOLEAN, false, MultiWriteOption.CURRENT_DOCUMENT);
		waitFor(() -> Boolean.FALSE.equals(stored("types").get("b")));
		assertEquals(5L, stored("types").get("l"));
		assertEquals(5L, field("types", "l").getValue());

		// the document is gone: the write fails and the cell shows its old value and type again
		items.deleteOne(new org.bson.Document("_id", "types"));
		Field d = field("types", "d");
		tab.setValue(d, FieldType.STRING, "x", MultiWriteOption.CURRENT_DOCUMENT);
		// No dialog came before in this test, so the first one is the failure message.
		assertTrue(nextDialog(0).contains("No documents updated"), dialogs.toString());
		assertEquals(1.5, d.getValue());
		assertEquals(FieldType.NUMBER, d.getType());

		// RESULT_SET writes to the shown page's documents; with 'types' deleted, four remain (_id
		// 0 to 3) and all get name 'same'.
		assertTrue(write(() -> tab.setValue(field(0, "name"), FieldType.STRING, "same", MultiWriteOption.RESULT_SET)).contains("in 4 documents"), dialogs.toString());
		assertEquals(4, items.countDocuments(new BasicDBObject("name", "same")));
	}

	@Test
	void aValueDialogShowsTheEditorOfEachNewType()
	{
		// Index 0 is the type the dialog opens with; the loop tries each of the others.
		FieldType[] types = { FieldType.NUMBER_INT, FieldType.NUMBER_LONG, FieldType.NUMBER, FieldType.STRING, FieldType.BINARY, FieldType.REGEX };
		FieldValueDialog dialog = new FieldValueDialog(app.getShell(), "Edit Value", app.getDocsViewController().getCellEditorProvider())
					.withValue(types, FieldType.NUMBER_INT, 5);
		// Without this, open would block until the dialog closes and the test could not drive it.
		dialog.setBlockOnOpen(false);
		dialog.open();
		Combo type = find(dialog.getShell(), Combo.class).get(0);
		Label value = find(dialog.getShell(), Label.class).stream().filter(l -> l.getText().equals("Value:")).findFirst().orElseThrow();
		// The composite holding the value editor is the sibling created right after the "Value:"
		// label.
		Composite holder = (Composite) value.getParent().getChildren()[List.of(value.getParent().getChildren()).indexOf(value) + 1];
		for (int i = 1; i < types.length; i++)
		{
			type.select(i);
			// select does not fire Selection, so the event is sent by hand to make the dialog swap
			// in the new type's editor.
			type.notifyListeners(SWT.Selection, new Event());
			// A laid-out editor has a nonzero height; the message names the type that failed.
			assertTrue(holder.getChildren()[0].getSize().y > 0, type.getText());
		}
		dialog.close();
	}

	@Test
	void editingADocumentAsJsonKeepsTheSubtypeAndBytesOfUuids()
	{
		// The same 16 bytes are stored twice, once under binary subtype 4 and once under subtype
		// 3.
		byte[] bytes = BaseEncoding.base16().lowerCase().decode("0123456789abcdef0123456789abcdef");
		client.getDB("shop").getCollection("items").insert(new BasicDBObject("_id", "uuids").append("n", -2)
					.append("u4", new Binary((byte) 4, bytes)).append("u3", new Binary((byte) 3, bytes)));
		// Narrows the page to this document alone.
		run("{n: -2}", "", "", "", "");
		Document doc = (Document) field("uuids", "u4").getParent();
		String json = new MongoConverter().getJsonSerializer().serialize(doc).text;
		// Subtype 4 is written as UUID with the bytes as grouped hex, subtype 3 as JUUID.
		assertTrue(json.contains("UUID(\"01234567-89ab-cdef-0123-456789abcdef\")") && json.contains("JUUID("), json);
		// Only n changes, so the checks below show that parsing the JSON back keeps both subtypes
		// and their bytes.
		tab.updateDocument(doc, json.replace("\"n\" : -2", "\"n\" : -3"));
		waitFor(() -> Integer.valueOf(-3).equals(stored("uuids").get("n")));
		// Read as BsonDocument so the binaries come back as BsonBinary with their subtype and raw
		// bytes.
		BsonDocument stored = client.getDatabase("shop").getCollection("items", BsonDocument.class).find(new BasicDBObject("_id", "uuids")).first();
		assertEquals(new BsonBinary((byte) 4, bytes), stored.getBinary("u4"));
		assertEquals(new BsonBinary((byte) 3, bytes), stored.getBinary("u3"));
	}

	/**
	 * Opens the provider's dialog editor of the type with the value, without waiting for it to
	 * close.
	 */
	private DialogEditor<?> openDialog(FieldType type, Object value)
	{
		// The provider picks the dialog editor by field type.
		DialogEditor<?> dialog = app.getDocsViewController().getCellEditorProvider().createDialogEditor(type, app.getShell());
		dialog.setBlockOnOpen(false);
		// Content is set before open so the controls start with the value.
		dialog.setContent(value);
		dialog.open();
		return dialog;
	}

	@Test
	void editsCodeCodeWithScopeAndDBRefInTheirDialogs()
	{
		DialogEditor<?> code = openDialog(FieldType.CODE, field("types", "code").getValue());
		assertEquals("f()", find(code.getShell(), StyledText.class).get(0).getText());
		find(code.getShell(), StyledText.class).get(0).setText("h()");
		press(code.getShell(), "OK");
		tab.updateFieldValue(field("types", "code"), FieldType.CODE, code.getContent());

		// the stand-in server stores no code with scope (BSON type 0x0F), so this one is not written
		DialogEditor<?> cws = openDialog(FieldType.CODE_WITH_SCOPE, new CodeWScope("g()", new BasicDBObject("a", 0)));
		// The second StyledText holds the scope; text that does not parse as JSON brings a message
		// and leaves the dialog open.
		List<StyledText> texts = find(cws.getShell(), StyledText.class);
		texts.get(1).setText("{a: }");
		press(cws.getShell(), "OK");
		assertTrue(nextDialog(0).contains("Scope seems not to be a valid JSON"), dialogs.toString());
		assertFalse(cws.getShell().isDisposed());
		texts.get(1).setText("{a: 1}");
		press(cws.getShell(), "OK");
		// Only the dialog's result is checked here; nothing is written.
		assertEquals(new CodeWScope("g()", new BasicDBObject("a", 1)), cws.getContent());

		DialogEditor<?> ref = openDialog(FieldType.DBREF, field("types", "ref").getValue());
		// The texts are the collection, the id and the database, in that order.
		List<Text> refTexts = find(ref.getShell(), Text.class);
		assertEquals(OID.toHexString(), refTexts.get(1).getText());
		refTexts.get(0).setText("people");
		refTexts.get(2).setText("shop");
		press(ref.getShell(), "OK");
		tab.updateFieldValue(field("types", "ref"), FieldType.DBREF, ref.getContent());

		// The DBRef write is the last one, so its database name appearing means both writes have
		// been stored.
		waitFor(() -> stored("types").get("ref", DBRef.class).getDatabaseName() != null);
		org.bson.Document doc = stored("types");
		assertEquals(new Code("h()"), doc.get("code"));
		// The arguments are database, collection and id.
		assertEquals(new DBRef("shop", "people", OID), doc.get("ref"));
	}

	@Test
	void editsBinaryBySubtypeHexBase64AndFiles(@TempDir Path dir) throws Exception
	{
		DialogEditor<?> dialog = openDialog(FieldType.BINARY, field("types", "bin").getValue());
		Shell shell = dialog.getShell();
		Combo subtype = find(shell, Combo.class).get(0);
		// The ninth entry of the combo is the subtype that shows as 0x80 in the content below.
		subtype.select(8);
		subtype.notifyListeners(SWT.Selection, null);
		// The data text starts in hex, so bytes 1, 2, 3 read as "010203".
		Text data = find(find(shell, ComplexInPlaceBinaryEditor.class).get(0), Text.class).get(0);
		assertEquals("010203", data.getText());
		List<Button> radios = find(shell, Button.class).stream().filter(b -> (b.getStyle() & SWT.RADIO) != 0).toList();
		// setSelection fires no event, so the radios are switched by hand and Selection is sent to
		// redisplay the data as base64.
		radios.get(1).setSelection(true);
		radios.get(0).setSelection(false);
		radios.get(0).notifyListeners(SWT.Selection, null);
		assertEquals("AQID", data.getText());
		press(shell, "Edit in place");
		// Base64 "BAUG" is the bytes 4, 5, 6, kept with the chosen subtype.
		data.setText("BAUG");
		press(shell, "OK");
		assertEquals(new Binary((byte) 0x80, new byte[] { 4, 5, 6 }), dialog.getContent());

		// import by pasting a file, export to a file
		Path in = Files.write(dir.resolve("in.bin"), new byte[] { 7, 8, 9, 10 });
		// Puts a file list on the clipboard through FileTransfer so that "Paste file" reads the
		// file's bytes.
		Clipboard clipboard = new Clipboard(display);
		clipboard.setContents(new Object[] { new String[] { in.toString() } }, new Transfer[] { FileTransfer.getInstance() });
		clipboard.dispose();
		// A fresh dialog on the stored 1, 2, 3 value, as the first dialog's content was never
		// written.
		dialog = openDialog(FieldType.BINARY, field("types", "bin").getValue());
		press(dialog.getShell(), "Paste file");
		assertEquals("Binary data size: 4 bytes", find(dialog.getShell(), org.eclipse.swt.widgets.Label.class).stream()
					.filter(l -> l.getText().startsWith("Binary")).findFirst().get().getText());
		ComplexInPlaceBinaryEditor editor = find(dialog.getShell(), ComplexInPlaceBinaryEditor.class).get(0);
		// exportFile is private, so it is reached by reflection and given the target path
		// directly.
		Method export = ComplexInPlaceBinaryEditor.class.getDeclaredMethod("exportFile", String.class);
		export.setAccessible(true);
		export.invoke(editor, dir.resolve("out.bin").toString());
		assertArrayEquals(new byte[] { 7, 8, 9, 10 }, Files.readAllBytes(dir.resolve("out.bin")));
		press(dialog.getShell(), "OK");
		tab.updateFieldValue(field("types", "bin"), FieldType.BINARY, dialog.getContent());
		// The old value is 3 bytes long, so a length of 4 means the pasted file was stored.
		waitFor(() -> stored("types").get("bin", Binary.class).length() == 4);
		assertArrayEquals(new byte[] { 7, 8, 9, 10 }, stored("types").get("bin", Binary.class).getData());
	}

	private long count(String path)
	{
		// Counts documents where the dotted path exists, whatever its value.
		return items.countDocuments(new BasicDBObject(path, new BasicDBObject("$exists", true)));
	}

	/**
	 * Runs the write and waits for the first message it shows (a summary or a question), and
	 * for the page read anew after it.
	 */
	private String write(Runnable action)
	{
		// Remembering the count makes nextDialog return the message this write shows, not an
		// earlier one.
		int before = dialogs.size();
		action.run();
		String text = nextDialog(before);
		// After the message, the tab reads the page again; idle waits for that read.
		idle();
		return text;
	}

	@Test
	void renamesAFieldInEachScope()
	{
		// CURRENT_DOCUMENT renames in document 1 only.
		tab.renameField(field(1, "name"), "label", MultiWriteOption.CURRENT_DOCUMENT);
		waitFor(() -> field(1, "label") != null);
		assertTrue(stored(1).containsKey("label"));
		// Column 0 is the key, so this renames 's' to 's2'.
		editCell(field("types", "s"), 0, "s2");
		waitFor(() -> stored("types").containsKey("s2"));

		// Document 1 no longer has 'name' and 'types' never had one, so _id 0, 2 and 3 are
		// modified.
		assertTrue(write(() -> tab.renameField(field(0, "name"), "title", MultiWriteOption.RESULT_SET)).contains("3 documents modified"), dialogs.toString());
		assertEquals(3, count("title"));
		// Of the page, only the even _id 0 and 2 have 'opt'.
		assertTrue(write(() -> tab.renameField(field(0, "opt"), "opt2", MultiWriteOption.RESULT_SET_WITH_FIELD_PRESENT)).contains("2 documents modified"),
					dialogs.toString());
		assertEquals(2, count("opt2"));
		// Renames x inside sub in all 120 documents that have it.
		assertTrue(write(() -> tab.renameField(field(0, "sub.x"), "y", MultiWriteOption.ALL_DOCUMENTS_WITH_FIELD_PRESENT)).contains("120 documents modified"),
					dialogs.toString());
		write(() -> tab.renameField(field(0, "tags"), "labels", MultiWriteOption.ALL_DOCUMENTS));
		assertEquals(120, count("sub.y"));
		assertEquals(120, count("labels"));
		// Only document 1 keeps 'label'; the later renames of 'name' went to 'title'.
		assertEquals(1, count("label"));
	}

	@Test
	void addsFieldsValuesAndArrayElementsInEachScope()
	{
		// The document of _id 0 is the parent of its _id field.
		Document doc0 = (Document) field(0, "_id").getParent();
		tab.addField(doc0, "k1", FieldType.STRING, "v", MultiWriteOption.CURRENT_DOCUMENT);
		waitFor(() -> "v".equals(stored(0).get("k1")));
		// Waits for the tree document too, so later writes work on a page that has k1.
		waitFor(() -> doc0.hasField("k1"));
		// All five page documents get the field.
		assertTrue(write(() -> tab.addField(doc0, "k2", FieldType.NUMBER_INT, 7, MultiWriteOption.RESULT_SET)).contains("'k2' added to 5 documents"),
					dialogs.toString());
		write(() -> tab.addField((ObjectField) field(0, "sub"), "k3", FieldType.NUMBER_INT, 7, MultiWriteOption.RESULT_SET_WITH_FIELD_PRESENT));
		write(() -> tab.addField((ObjectField) field(0, "sub"), "k4", FieldType.NUMBER_INT, 7, MultiWriteOption.ALL_DOCUMENTS_WITH_FIELD_PRESENT));
		write(() -> tab.addField((Document) field(0, "_id").getParent(), "k5", FieldType.OBJECT, new BasicDBObject(), MultiWriteOption.ALL_DOCUMENTS));
		// 4 is the page documents with sub ('types' has none), 120 all with sub, 121 every
		// document.
		assertEquals(List.of(4L, 120L, 121L), List.of(count("sub.k3"), count("sub.k4"), count("k5")));

		// The path list names intermediate fields, so p is created as an object holding q.
		tab.addNewValue(field(0, "_id").getParent(), List.of(new Field("p", FieldType.OBJECT)), 0, "q", FieldType.STRING, "deep", MultiWriteOption.CURRENT_DOCUMENT);
		waitFor(() -> stored(0).containsKey("p"));
		assertEquals(new org.bson.Document("q", "deep"), stored(0).get("p"));
		// 'name' is a string in document 1; the fixture answers the question with its first button
		// and the string is replaced by an object.
		assertTrue(write(() -> tab.addNewValue(field(1, "_id").getParent(), List.of(new Field("name", FieldType.OBJECT)), 0, "first", FieldType.STRING, "x",
					MultiWriteOption.CURRENT_DOCUMENT)).contains("'name' is not an object"), dialogs.toString());
		waitFor(() -> new org.bson.Document("first", "x").equals(stored(1).get("name")));
		// Waits for the page to be read again before the next write.
		idle();
		assertTrue(write(() -> tab.addNewValue(field(0, "_id").getParent(), List.of(), 0, "v2", FieldType.BOOLEAN, true, MultiWriteOption.RESULT_SET))
					.contains("in 5 documents"), dialogs.toString());
		// Of the page, only _id 0 and 2 have 'opt'.
		assertTrue(write(() -> tab.addNewValue(field(0, "_id").getParent(), List.of(), 0, "opt", FieldType.NUMBER_INT, -1,
					MultiWriteOption.RESULT_SET_WITH_FIELD_PRESENT)).contains("in 2 documents"), dialogs.toString());
		// The 60 even _ids have 'opt'.
		assertTrue(write(() -> tab.addNewValue(field(0, "_id").getParent(), List.of(), 0, "opt", FieldType.NUMBER_INT, -2,
					MultiWriteOption.ALL_DOCUMENTS_WITH_FIELD_PRESENT)).contains("in 60 documents"), dialogs.toString());
		// ALL_DOCUMENTS reaches all 121, so sub.z exists in every document, 'types' included.
		assertTrue(write(() -> tab.addNewValue(field(0, "sub"), List.of(), 0, "z", FieldType.NUMBER_INT, 1, MultiWriteOption.ALL_DOCUMENTS))
					.contains("in 121 documents"), dialogs.toString());
		assertEquals(List.of(1L, 5L, 60L, 121L), List.of(count("p"), count("v2"), items.countDocuments(new BasicDBObject("opt", -2)), count("sub.z")));

		ArrayField tags = (ArrayField) field(2, "tags");
		// The element is added after the existing a, b, c.
		tab.addElement(tags, FieldType.STRING, "d");
		waitFor(() -> tags.getElements().size() == 4);
		assertEquals(List.of("a", "b", "c", "d"), stored(2).get("tags"));
	}

	@Test
	void removesFieldsAndArrayElements()
	{
		Field name = field(0, "name");
		// With false only document 0 loses the field; with true below, 'opt' leaves every
		// document, as the count of 0 shows.
		tab.removeField(name, false);
		waitFor(() -> !stored(0).containsKey("name"));
		waitFor(() -> field(0, "name") == null);
		assertTrue(write(() -> tab.removeField(field(2, "opt"), true)).contains("'opt' removed from"), dialogs.toString());
		assertEquals(0, count("opt"));

		ArrayField tags = (ArrayField) field(1, "tags");
		// Menu items are matched by prefix.
		menu(tags, "Remove First Element");
		waitFor(() -> tags.getElements().size() == 2);
		menu(tags, "Remove Last Element");
		waitFor(() -> tags.getElements().size() == 1);
		assertEquals(List.of("b"), stored(1).get("tags"));
		// Removing index 1 of a, b, c leaves a, c.
		tab.removeElement((ArrayField) field(3, "tags"), 1);
		waitFor(() -> List.of("a", "c").equals(stored(3).get("tags")));
		// The remaining elements are renamed by position, so "c" is now named "1".
		assertEquals("1", ((ArrayField) field(3, "tags")).getElement(1).getName());
	}

	@Test
	void insertsEditsAndDeletesDocumentsAndUpdatesOrRemovesByQuery()
	{
		// insertDocument returns whether the text parsed; the third, malformed one gives false.
		assertTrue(tab.insertDocument("{_id: 500, name: 'new'}"));
		assertTrue(tab.insertDocument("{name: 'auto'}"));
		assertFalse(tab.insertDocument("{name: }"));
		waitFor(() -> items.countDocuments(new BasicDBObject("name", "auto")) == 1);
		// A document inserted without _id gets an ObjectId.
		assertTrue(items.find(new BasicDBObject("name", "auto")).first().get("_id") instanceof ObjectId);
		assertEquals("new", stored(500).get("name"));
		idle();

		// The text replaces the whole document, so tags, sub and the rest are gone, as the exact
		// match below shows.
		tab.updateDocument((Document) field(2, "_id").getParent(), "{_id: 2, name: 'whole', n: 2}");
		waitFor(() -> "whole".equals(field(2, "name").getValue()));
		assertEquals(new org.bson.Document("_id", 2).append("name", "whole").append("n", 2), stored(2));

		// One confirmation sums up the mixed selection by kind and is answered Yes.
		assertTrue(write(() -> tab.removeItems(List.of(field(0, "_id").getParent(), field(1, "_id").getParent(), field(3, "sub"),
					((ArrayField) field(3, "tags")).getElement(0)))).contains("Remove 2 document(s), 1 field(s), 1 array element(s)?"), dialogs.toString());
		waitFor(() -> stored(1) == null && !stored(3).containsKey("sub"));
		idle();
		assertNull(stored(0));
		assertNull(stored(1));
		assertEquals(List.of("b", "c"), stored(3).get("tags"));
		assertFalse(stored(3).containsKey("sub"));

		// n >= 100 matches _id 100 to 119, 20 documents.
		assertEquals("20 documents updated.", write(() -> tab.updateAll("{n: {$gte: 100}}", "{$set: {big: true}}", false, true)));
		assertEquals(20, count("big"));
		// n >= 110 matches _id 110 to 119.
		assertEquals("10 documents removed.", write(() -> tab.removeAll("{n: {$gte: 110}}")));
		assertEquals(0, items.countDocuments(new BasicDBObject("n", new BasicDBObject("$gte", 110))));
	}
}
