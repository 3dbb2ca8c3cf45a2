package t3.utils.collectionview;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.bson.Document;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.mongodb.MongoClient;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;
import t3.utils.connman.ConnectionManager;
import t3.utils.connman.mongodb.MongoDBConnector;

class CollectionViewerAppTest
{
	private MongoServer server;
	private Display display;
	private CollectionViewerApp app;

	@BeforeEach
	void start()
	{
		server = new MongoServer(new MemoryBackend());
		InetSocketAddress address = server.bind();
		try (MongoClient client = new MongoClient("127.0.0.1", address.getPort()))
		{
			client.getDatabase("shop").getCollection("orders").insertOne(new Document("item", "tea"));
		}
		display = Display.getDefault();
		ConnectionManager connectionManager = new ConnectionManager()
		{
			{
				connector = new MongoDBConnector();
			}
		};
		app = new CollectionViewerApp(display, connectionManager);
		app.open();
		app.connect(connectionManager.getConnector().fromUri("mongodb://127.0.0.1:" + address.getPort()));
	}

	@AfterEach
	void stop()
	{
		app.getShell().dispose();
		server.shutdownNow();
	}

	@Test
	void connectingListsTheDatabasesAndTheirCollections()
	{
		Tree tree = (Tree) find(app.getShell().getChildren(), Tree.class);
		waitFor(() -> tree.getItemCount() == 1 && tree.getItem(0).getItemCount() > 0);
		TreeItem connection = tree.getItem(0);
		TreeItem shop = Arrays.stream(connection.getItems()).filter(i -> i.getText().equals("shop")).findFirst().orElseThrow();

		Event expand = new Event();
		expand.item = shop;
		tree.notifyListeners(SWT.Expand, expand);
		waitFor(() -> shop.getItemCount() > 0 && shop.getItem(0).getData() != null);
		List<String> collections = Arrays.stream(shop.getItems()).map(TreeItem::getText).collect(Collectors.toList());
		assertEquals(List.of("orders"), collections);
	}

	private static Control find(Control[] controls, Class<?> type)
	{
		for (Control control : controls)
		{
			if (type.isInstance(control)) return control;
			if (control instanceof org.eclipse.swt.widgets.Composite)
			{
				Control found = find(((org.eclipse.swt.widgets.Composite) control).getChildren(), type);
				if (found != null) return found;
			}
		}
		return null;
	}

	private void waitFor(BooleanSupplier condition)
	{
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean())
		{
			assertTrue(System.currentTimeMillis() < end, "timed out");
			if (!display.readAndDispatch()) display.timerExec(50, () -> {});
			display.readAndDispatch();
		}
	}
}
