/*
 * Drives each import and export job of the Mongo docs view controller from start to outcome
 * message. Each test then checks the data where it landed: files, the clipboard or other
 * collections on the same server. One StandInMongod server with its 3000 seeded items is started
 * once and shared by every test. Jobs report through a proxy callback; run collects the outcomes
 * from it and pumps the SWT display until the first one arrives.
 */
package t3.utils.mongodb.importexport;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.mongodb.BasicDBObject;
import com.mongodb.DBCollection;
import com.mongodb.DBObject;
import com.mongodb.MongoClient;

import stubs.mongod.StandInMongod;
import t3.utils.connman.Connection;
import t3.utils.connman.mongodb.MongoDBConnector;
import t3.utils.docsview.DocsViewControllerCallback;
import t3.utils.docsview.mongodb.DocsViewControllerMongo;
import t3.utils.document.Document;
import t3.utils.export.CsvOptions;
import t3.utils.export.DocumentInsertionMode;
import t3.utils.export.ExportFormat;
import t3.utils.export.JsonOptions;
import t3.utils.mongodb.MongoConverter;

/**
 * The import and export jobs, started through the docs view controller against the stand-in
 * server. shop.items holds 3000 documents {_id: i, n: i, name: <non-ASCII text>}, about 500 KB
 * of JSON, so files are read in several chunks.
 */
class ImportExportJobsTest
{
	/**
	 * Repeating the text makes each document large, so the whole set spans several chunks; the
	 * index appended later keeps the names distinct.
	 */
	private static final String NAME = "\u20ac\u00e4".repeat(40);

	private static StandInMongod mongod;
	private static MongoClient mongoClient;
	private static Connection connection;
	private static Display display;
	private final DocsViewControllerMongo controller = new DocsViewControllerMongo(null);

	@TempDir
	Path dir;

	@BeforeAll
	static void start() throws Exception
	{
		mongod = new StandInMongod();
		int port = mongod.start(0).getPort();
		MongoDBConnector connector = new MongoDBConnector();
		connection = connector.connect(connector.fromUri("mongodb://127.0.0.1:" + port), null, null);
		mongoClient = (MongoClient) connection.getClient();
		DBCollection items = coll("items");
		for (int i = 0; i < 3000; i++)
			items.insert(new BasicDBObject("_id", i).append("n", i).append("name", NAME + i));
		display = Display.getDefault();
	}

	@AfterAll
	static void stop()
	{
		mongoClient.close();
		mongod.stop();
	}

	private static DBCollection coll(String name)
	{
		return mongoClient.getDB("shop").getCollection(name);
	}

	/**
	 * Lets each test pass one controller call that takes the callback.
	 */
	private interface Job
	{
		void start(DocsViewControllerCallback client) throws Exception;
	}

	/**
	 * Starts the job with a client that runs UI work at once and keeps the outcomes ("done: msg",
	 * "failed: msg"); returns them once the first has arrived and the UI events are handled.
	 */
	private List<String> run(Job job) throws Exception
	{
		List<String> outcomes = new CopyOnWriteArrayList<>();
		// The proxy runs UI work at once on the calling thread, answers true to isCurrentTask, and
		// takes the message of operationDone or operationFailed from args[1]; equals and hashCode
		// get fixed answers.
		job.start((DocsViewControllerCallback) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { DocsViewControllerCallback.class }, (proxy, m, args) -> {
					switch (m.getName())
					{
						case "asyncExecOnUiThread": ((Runnable) args[0]).run(); return null;
						case "isCurrentTask": return true;
						case "isDisposed": case "equals": return false;
						case "hashCode": return 0;
						case "operationDone": outcomes.add("done: " + args[1]); return null;
						case "operationFailed": outcomes.add("failed: " + args[1]); return null;
						default: return null;
					}
				}));
		// Waits up to 30 seconds for the first outcome.
		long end = System.currentTimeMillis() + 30000;
		while (outcomes.isEmpty() && System.currentTimeMillis() < end)
			pump();
		// Pumping 300 ms more lets a late second outcome land, and the tests' checks on
		// one-element lists would then fail.
		for (long idle = System.currentTimeMillis() + 300; System.currentTimeMillis() < idle;)
			pump();
		return outcomes;
	}

	private static void pump() throws InterruptedException
	{
		if (!display.readAndDispatch())
			Thread.sleep(5);
	}

	private static List<DBObject> docs(String collName)
	{
		// Sorting by _id lets two collections be compared element by element.
		return coll(collName).find().sort(new BasicDBObject("_id", 1)).toArray();
	}

	private static String clipboardText()
	{
		Clipboard clipboard = new Clipboard(display);
		try
		{
			return (String) clipboard.getContents(TextTransfer.getInstance());
		}
		finally
		{
			// Disposed in finally, whether or not reading the contents succeeds.
			clipboard.dispose();
		}
	}

	@Test
	void jsonFileExportImportsBackUnchanged() throws Exception
	{
		String file = dir.resolve("items.json").toString();
		assertEquals(List.of("done: 3000 document(s) exported."), run(client -> controller.exportDocumentsToFile(connection, "shop", "items", client, file,
				ExportFormat.JSON_MONGOEXPORT, new JsonOptions(), "", "", "{_id: 1}", 0, 0)));
		// The imported copy must equal the source, non-ASCII names included.
		assertEquals(List.of("done: 3000 documents imported."), run(client -> controller.importDocumentsFromJsonFile(connection, "shop", "fromJson", client, file,
				DocumentInsertionMode.OVERWRITE_EXISTING)));
		assertTrue(docs("items").equals(docs("fromJson")));
	}

	@Test
	void validationCountsTheFileDocuments() throws Exception
	{
		Path file = dir.resolve("v.json");
		// Shell syntax, with unquoted keys and an ObjectId.
		Files.writeString(file, "{a: 1}\n{b: ObjectId(\"5f1d7c3e2a9b4c0012345678\")}\n");
		assertEquals(List.of("done: 2 documents validated"), run(client -> controller.validateJsonFile(file.toString(), client)));
	}

	@Test
	void jsonImportFailsOnCutOffDocumentAndKeepsCollectionWhenFileIsMissing() throws Exception
	{
		// just over one 64 KiB chunk, the last one white space only: no empty document
		StringBuilder text = new StringBuilder();
		int n = 0;
		// Each line is under 30 characters, so the loop stops below 65536; spaces then pad to
		// exactly 65536, and the two trailing newlines form the whole of the next chunk.
		while (text.length() < 65536 - 30)
			text.append("{\"_id\": ").append(n++).append(", \"p\": \"xxxxx\"}\n");
		text.append(" ".repeat(65536 - text.length())).append("\n\n");
		Path file = dir.resolve("chunks.json");
		Files.writeString(file, text);
		assertEquals(List.of("done: " + n + " documents imported."), run(client -> controller.importDocumentsFromJsonFile(connection, "shop", "chunks", client,
				file.toString(), DocumentInsertionMode.OVERWRITE_EXISTING)));
		// Exactly the written lines are stored, with no extra document from the white-space chunk.
		assertEquals(n, coll("chunks").count());

		// The second document lacks its closing brace, so the import reports a parse error with
		// its position.
		Files.writeString(file, "{\"_id\": 1}\n{\"_id\": 2, \"a\": {\"b\": 1}\n");
		List<String> outcomes = run(client -> controller.importDocumentsFromJsonFile(connection, "shop", "cut", client, file.toString(),
				DocumentInsertionMode.OVERWRITE_EXISTING));
		assertTrue(outcomes.size() == 1 && outcomes.get(0).startsWith("failed: JSON parse error at position"), outcomes.toString());

		String missing = dir.resolve("missing.json").toString();
		// The file is missing, and the count afterwards shows that chunks was not dropped despite
		// DROP_EXISTING_COLLECTION.
		outcomes = run(client -> controller.importDocumentsFromJsonFile(connection, "shop", "chunks", client, missing, DocumentInsertionMode.DROP_EXISTING_COLLECTION));
		assertTrue(outcomes.get(0).startsWith("failed:"), outcomes.toString());
		assertEquals(n, coll("chunks").count());
	}

	@Test
	void csvFileExportImportsBackSkippingOrDropping() throws Exception
	{
		String file = dir.resolve("items.csv").toString();
		CsvOptions options = new CsvOptions();
		// The order of selectedFields sets the order of the CSV columns, as the header check
		// shows.
		options.selectedFields = List.of("_id", "name", "n");
		assertEquals(List.of("done: 10 document(s) exported."), run(client -> controller.exportDocumentsToFile(connection, "shop", "items", client, file,
				ExportFormat.CSV, options, "{n: {$lt: 10}}", "", "", 0, 0)));
		assertEquals("_id,name,n", Files.readAllLines(Path.of(file), StandardCharsets.UTF_8).get(0));

		DBCollection target = coll("fromCsv");
		// The document already at _id 3 makes SKIP import 9 and leave it alone.
		target.insert(new BasicDBObject("_id", 3).append("name", "kept"));
		assertEquals(List.of("done: 9 documents imported, 1 skipped."), run(client -> controller.importDocumentsFromCSVFile(file, options, connection, "shop",
				"fromCsv", client, DocumentInsertionMode.SKIP)));
		assertEquals("kept", target.findOne(3).get("name"));
		assertEquals(NAME + 4, target.findOne(4).get("name"));
		// n comes back as the number 4, not the text "4".
		assertEquals(4, target.findOne(4).get("n"));

		// Document 99 is gone after the drop, so exactly the 10 exported documents remain.
		target.insert(new BasicDBObject("_id", 99));
		assertEquals(List.of("done: 10 documents imported."), run(client -> controller.importDocumentsFromCSVFile(file, options, connection, "shop",
				"fromCsv", client, DocumentInsertionMode.DROP_EXISTING_COLLECTION)));
		assertEquals(10, target.count());
		assertEquals(NAME + 3, target.findOne(3).get("name"));

		// A Connection built from the same info with a null second argument makes the import fail
		// with the fixed connect message.
		Connection closed = new Connection(connection.getConnectionInfo(), null, new MongoDBConnector());
		assertEquals(List.of("failed: An error occurred while connecting to target database"), run(client -> controller.importDocumentsFromCSVFile(file, options,
				closed, "shop", "fromCsv", client, DocumentInsertionMode.SKIP)));
	}

	@Test
	void clipboardExportAndImport() throws Exception
	{
		Shell shell = new Shell(display);
		try
		{
			assertEquals(List.of("done: 2 document(s) exported."), run(client -> controller.exportDocumentsToClipboard(connection, "shop", "items", client,
					ExportFormat.JSON_MONGOEXPORT, new JsonOptions(), "{n: {$lt: 2}}", "{name: 0}", "", 0, 0, shell)));
			assertEquals("{\"_id\":0,\"n\":0}\n{\"_id\":1,\"n\":1}\n", clipboardText());

			CsvOptions options = new CsvOptions();
			options.selectedFields = List.of("n");
			// Unix line ends give the plain \n separators checked below.
			options.isUnixLF = true;
			assertEquals(List.of("done: 2 document(s) exported."), run(client -> controller.exportDocumentsToClipboard(connection, "shop", "items", client,
					ExportFormat.CSV, options, "{n: {$gt: 2997}}", "", "", 0, 0, shell)));
			assertEquals("n\n2998\n2999\n", clipboardText());
		}
		finally
		{
			shell.dispose();
		}
		assertEquals(List.of("done: 2 documents imported."), run(client -> controller.importDocumentsFromClipboard(connection, "shop", "fromClipboard",
				"{_id: 1, a: NumberLong(5)}\n{_id: 2}", client, ExportFormat.JSON_MONGO_SHELL, DocumentInsertionMode.OVERWRITE_EXISTING)));
		assertEquals(5L, coll("fromClipboard").findOne(1).get("a"));
	}

	@Test
	void collectionCopyExportAndImport() throws Exception
	{
		// The copy lists both _id_ and n_desc, so the index is carried over with the documents.
		coll("items").createIndex(new BasicDBObject("n", -1), new BasicDBObject("name", "n_desc"));
		assertEquals(List.of("done: 3000 document(s) copied."), run(client -> controller.copyCollection(connection, "shop", "items", client, connection, "shop",
				"copy", DocumentInsertionMode.OVERWRITE_EXISTING, true, null, true)));
		assertTrue(docs("items").equals(docs("copy")));
		assertEquals(List.of("_id_", "n_desc"), coll("copy").getIndexInfo().stream().map(i -> (String) i.get("name")).collect(Collectors.toList()));

		coll("part").insert(new BasicDBObject("_id", 5).append("n", "old"));
		// part already holds _id 5, so 9 documents go across, 1 is skipped and its old value
		// stays.
		assertEquals(List.of("done: 9 document(s) exported, 1 skipped."), run(client -> controller.exportDocumentsToCollection(connection, "shop", "items", client,
				"{n: {$lt: 10}}", "", "", 0, 0, connection, "shop", "part", false, DocumentInsertionMode.SKIP, null, false)));
		assertEquals("old", coll("part").findOne(5).get("n"));

		assertEquals(List.of("done: 3000 documents imported."), run(client -> controller.importDocumentsFromCollection(connection, "shop", "imported", client,
				connection, "shop", "items", DocumentInsertionMode.OVERWRITE_EXISTING, null)));
		assertEquals(3000, coll("imported").count());
	}

	@Test
	void selectedDocumentsWithRestOfCursorAndFailingCursor() throws Exception
	{
		// The first 3 documents as a Document page plus a cursor skipping 3 cover all 3000,
		// written page first and then the cursor, in _id order.
		List<Document> page = new ArrayList<>();
		for (DBObject doc : coll("items").find().sort(new BasicDBObject("_id", 1)).limit(3))
			page.add(MongoConverter.convertToDocument(doc, ""));
		String file = dir.resolve("selected.json").toString();
		assertEquals(List.of("done: 3000 document(s) exported."), run(client -> controller.exportDocumentsToFile(page, client, ExportFormat.JSON_MONGOEXPORT, file,
				coll("items").find().sort(new BasicDBObject("_id", 1)).skip(3), new JsonOptions())));
		List<String> lines = Files.readAllLines(Path.of(file), StandardCharsets.UTF_8);
		assertEquals(3000, lines.size());
		assertTrue(lines.get(2).startsWith("{\"_id\":2,") && lines.get(3).startsWith("{\"_id\":3,"), lines.get(3));

		// the cursor's connection is gone: the export fails, and only fails
		MongoClient other = new MongoClient(mongoClient.getAddress().getHost(), mongoClient.getAddress().getPort());
		com.mongodb.DBCursor cursor = other.getDB("shop").getCollection("items").find().batchSize(2);
		cursor.next();
		other.close();
		// For both CSV and shell JSON, the export must report exactly one outcome, and that
		// outcome is a failure.
		for (ExportFormat format : Arrays.asList(ExportFormat.CSV, ExportFormat.JSON_MONGO_SHELL))
		{
			Object options = format == ExportFormat.CSV ? new CsvOptions() : new JsonOptions();
			List<String> outcomes = run(client -> controller.exportDocumentsToFile(page, client, format, dir.resolve("failed").toString(), cursor, options));
			assertEquals(1, outcomes.size(), outcomes.toString());
			assertTrue(outcomes.get(0).startsWith("failed:"), outcomes.toString());
		}
	}
}
