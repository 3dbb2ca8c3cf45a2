package t3.dataman.gui.megashell;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mongodb.BasicDBObject;
import com.mongodb.MongoClient;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.mongod.StandInMongod;
import t3.utils.collectionview.CollectionViewerApp;
import t3.utils.connman.Connection;
import t3.utils.connman.ConnectionInfo;
import t3.utils.connman.QueuedProgressTracker;
import t3.utils.connman.ServerDescription.DBServerDescription;
import t3.utils.connman.mongodb.ConnectionManagerMongo;
import t3.utils.connman.mongodb.MongoDBConnector;
import t3.utils.docsview.mongodb.LiveCursorView;
import t3.utils.document.Document;
import t3.utils.properties.AppProperties;

/**
 * The IntelliShell tab against the stand-in server and the stand-in mongo shell (stubs/mongo, after npm ci).
 */
class IntelliShellViewTest {

    private static final String SHELL_SETTING = "ShellExecutablePath";

    private static StandInMongod mongod;
    private static int port;
    private static String savedShellPath;
    private static Display display;
    private static CollectionViewerApp app;

    @BeforeAll
    static void start() {
        mongod = new StandInMongod().createUser("admin", "secret");
        port = mongod.start(0).getPort();
        try (MongoClient client = new MongoClient("127.0.0.1", port)) {
            for (int a = 1; a <= 3; a++) {
                client.getDB("shop").getCollection("c").insert(new BasicDBObject("_id", a).append("a", a));
            }
        }
        savedShellPath = AppProperties.INSTANCE.getShellExecutablePath();
        AppProperties.INSTANCE.setProperty(SHELL_SETTING, new File("stubs/mongo/mongo").getAbsolutePath());
        display = Display.getDefault();
        app = new CollectionViewerApp(display, new ConnectionManagerMongo());
        app.open();
    }

    @AfterAll
    static void stop() {
        AppProperties.INSTANCE.setProperty(SHELL_SETTING, savedShellPath);
        app.getShell().dispose();
        mongod.stop();
    }

    @AfterEach
    void closeTabs() {
        IntelliShellView view = find(app.getShell(), IntelliShellView.class);
        if (view != null) Arrays.stream(((CTabFolder) view.getParent()).getItems()).forEach(CTabItem::dispose);
    }

    private static Connection connect(String password) throws Exception {
        ConnectionInfo info = new ConnectionInfo();
        info.setServerDescriptionList(new ArrayList<>(List.of(new DBServerDescription("127.0.0.1", port))));
        info.setAuthenticationMode(ConnectionInfo.AUTHENTICATION_MODES.NORMAL);
        info.setUserName("admin");
        info.setUserPassword(password.toCharArray(), true);
        info.setUserDB("admin");
        return new MongoDBConnector().connect(info, new QueuedProgressTracker(), null);
    }

    private static IntelliShellView openReady(IntelliShellView view) {
        waitFor(() -> view.lblStatus.getText().contains("db: shop"));
        return view;
    }

    private static void run(IntelliShellView view, Runnable action) {
        action.run();
        waitFor(() -> view.btnRunAll.isEnabled());
    }

    @Test
    void opensOnADatabaseSignedInWithStatus() {
        app.connect(app.getConnectionManager().getConnector().fromUri("mongodb://admin:secret@127.0.0.1:" + port + "/admin"));
        Tree tree = find(app.getShell(), Tree.class);
        waitFor(() -> tree.getItemCount() == 1 && tree.getItem(0).getItemCount() > 0);
        tree.setSelection(Arrays.stream(tree.getItem(0).getItems()).filter(i -> i.getText().equals("shop")).findFirst().orElseThrow());
        Menu menu = tree.getMenu();
        menu.notifyListeners(SWT.Show, new Event());
        Arrays.stream(menu.getItems()).filter(i -> i.getText().equals("Open IntelliShell")).findFirst().orElseThrow()
                .notifyListeners(SWT.Selection, new Event());
        IntelliShellView view = openReady(find(app.getShell(), IntelliShellView.class));
        String output = view.txtOutput.getText();
        assertTrue(output.contains("MongoDB shell version") && output.contains("authenticated"), output);
        String status = view.lblStatus.getText();
        assertTrue(status.matches("\\S+  mongod 5\\.0\\.0  db: shop  users: admin@admin"), status);
    }

    @Test
    void startFailuresAreExplained() throws Exception {
        IntelliShellView view = app.openIntelliShell(wrongPassword(), "shop");
        waitFor(() -> view.txtOutput.getText().contains("The mongo shell has ended."));
        assertTrue(view.txtOutput.getText().contains("Authentication Failed.\n\nError: Authentication failed."), view.txtOutput.getText());
        assertEquals("Not connected", view.lblStatus.getText());

        AppProperties.INSTANCE.setProperty(SHELL_SETTING, "");
        try {
            IntelliShellView unset = app.openIntelliShell(connect("secret"), "shop");
            assertTrue(unset.txtOutput.getText().startsWith("No mongo shell executable is configured."), unset.txtOutput.getText());
        } finally {
            AppProperties.INSTANCE.setProperty(SHELL_SETTING, new File("stubs/mongo/mongo").getAbsolutePath());
        }
    }

    private static Connection wrongPassword() throws Exception {
        Connection connection = connect("secret");
        connection.getConnectionInfo().setUserPassword("wrong".toCharArray(), true);
        return connection;
    }

    @Test
    void runsAScriptInOrder() throws Exception {
        IntelliShellView view = openReady(app.openIntelliShell(connect("secret"), "shop"));
        view.editor.getDocument().set("db.c.insert({_id: 4, a: 4})\n"
                + "db.c.find({a: {$gt: 1}}).sort({a: -1})\n"
                + "db.c.aggregate([{$group: {_id: 'all', total: {$sum: '$a'}}}])\n"
                + "db.c.insert({a: 1}))\n"
                + "use other\n");
        run(view, view::runAll);

        String output = view.txtOutput.getText();
        List<Integer> order = List.of(output.indexOf("> db.c.insert({_id"), output.indexOf("> db.c.find"),
                output.indexOf("> db.c.aggregate"), output.indexOf("E QUERY"), output.indexOf("switched to db other"));
        assertFalse(order.contains(-1), output);
        assertEquals(order.stream().sorted().collect(Collectors.toList()), order, output);
        assertTrue(view.lblStatus.getText().contains("db: other"), view.lblStatus.getText());

        List<CTabItem> tabs = Arrays.asList(view.outputFolder.getItems());
        IntelliShellDocsView found = (IntelliShellDocsView) tabs.stream().filter(t -> t.getText().endsWith(" c")).findFirst().orElseThrow().getControl();
        waitFor(() -> rootDocuments(found).size() == 3);
        assertEquals(List.of(4, 3, 2), rootDocuments(found).stream().map(d -> d.getField("a").getValue()).collect(Collectors.toList()));

        Control aggregated = tabs.stream().filter(t -> t.getText().endsWith("Aggregate")).findFirst().orElseThrow().getControl();
        assertInstanceOf(LiveCursorView.class, aggregated);
        waitFor(() -> rootDocuments((Composite) aggregated).size() == 1);
        assertEquals(10, ((Number) rootDocuments((Composite) aggregated).get(0).getField("total").getValue()).intValue());
    }

    @Test
    void runsTheStatementAtTheCursor() throws Exception {
        IntelliShellView view = openReady(app.openIntelliShell(connect("secret"), "shop"));
        view.editor.getDocument().set("print('one')\nprint('two') \nprint('three')");
        view.editor.getSourceViewer().getTextWidget().setCaretOffset("print('one')\nprint('two') ".length());
        run(view, view::runStatement);
        String output = view.txtOutput.getText();
        assertTrue(output.contains("> print('two')\ntwo\n"), output);
        assertFalse(output.contains("one\n") || output.contains("three\n"), output);
    }

    private static List<Document> rootDocuments(Composite view) {
        Tree tree = find(view, Tree.class);
        return Arrays.stream(tree.getItems()).map(TreeItem::getData).map(Document.class::cast).collect(Collectors.toList());
    }

    private static <T extends Control> T find(Composite parent, Class<T> type) {
        for (Control control : parent.getChildren()) {
            if (type.isInstance(control)) return type.cast(control);
            T found = control instanceof Composite ? find((Composite) control, type) : null;
            if (found != null) return found;
        }
        return null;
    }

    private static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < end, "timed out");
            if (!display.readAndDispatch()) {
                display.timerExec(100, () -> { });
                display.sleep();
            }
        }
    }
}
