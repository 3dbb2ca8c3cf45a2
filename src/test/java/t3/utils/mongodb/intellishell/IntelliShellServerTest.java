package t3.utils.mongodb.intellishell;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mongodb.BasicDBObject;
import com.mongodb.MongoClient;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.mongod.StandInMongod;
import t3.dataman.gui.megashell.MongoMegaShell;
import t3.dataman.gui.megashell.ShellOutput;
import t3.dataman.gui.megashell.ShellStatus;
import t3.utils.connman.Connection;
import t3.utils.connman.ConnectionInfo;
import t3.utils.connman.QueuedProgressTracker;
import t3.utils.connman.ServerDescription.DBServerDescription;
import t3.utils.connman.mongodb.MongoDBConnector;

/**
 * Drives the stand-in mongo shell (stubs/mongo, after npm ci) against the stand-in server.
 */
class IntelliShellServerTest {

    private static final String SHELL = "stubs/mongo/mongo";

    private static StandInMongod mongod;
    private static Connection connection;
    private static IntelliShellServer server;
    private static ShellOutput preamble;

    private static Connection connect(int port, String password) throws Exception {
        ConnectionInfo info = new ConnectionInfo();
        info.setServerDescriptionList(new ArrayList<>(List.of(new DBServerDescription("127.0.0.1", port))));
        info.setAuthenticationMode(ConnectionInfo.AUTHENTICATION_MODES.NORMAL);
        info.setUserName("admin");
        info.setUserPassword(password.toCharArray(), true);
        info.setUserDB("admin");
        return new MongoDBConnector().connect(info, new QueuedProgressTracker(), null);
    }

    /**
     * Output goes into events as ShellOutput objects and termination as the string "terminated",
     * so one queue can tell them apart; the first ShellOutput is returned, or null after 60
     * seconds. Only the first server created is kept in the shared field, so the failed-login test
     * leaves the shared shell in place.
     */
    private static ShellOutput start(Connection connection, BlockingQueue<Object> events) throws Exception {
        IntelliShellServer shellServer = new IntelliShellServer(connection, "shop",
                output -> { events.add(output); return null; }, () -> events.add("terminated"), SHELL, null);
        if (server == null) {
            server = shellServer;
        }
        return (ShellOutput) events.poll(60, TimeUnit.SECONDS);
    }

    @BeforeAll
    static void startShell() throws Exception {
        mongod = new StandInMongod().createUser("admin", "secret");
        InetSocketAddress address = mongod.start(0);
        // The driver connection also seeds shop.orders with two documents, with n set to 3 and to
        // 4, which the split test matches against.
        connection = connect(address.getPort(), "secret");
        ((MongoClient) connection.getClient()).getDB("shop").getCollection("orders")
                .insert(new BasicDBObject("item", "pen").append("n", 3), new BasicDBObject("item", "ink").append("n", 4));
        // The preamble is the shell's first output, read once here and checked by the start-up
        // test.
        preamble = start(connection, new LinkedBlockingQueue<>());
    }

    @AfterAll
    static void stop() {
        server.destroy();
        mongod.stop();
    }

    /**
     * The callback queues each output part; the loop stops only when the latest part belongs to
     * the last command and nothing else is waiting, and it fails if 30 seconds pass without a
     * part, listing what had arrived.
     */
    private static List<IntelliShellOutputPart> run(String text, boolean passDirectlyToShell) throws InterruptedException {
        BlockingQueue<IntelliShellOutputPart> parts = new LinkedBlockingQueue<>();
        server.execute(new IntelliShellExecuteCommand(text, passDirectlyToShell, part -> { parts.add(part); return null; }));
        List<IntelliShellOutputPart> result = new ArrayList<>();
        IntelliShellOutputPart part;
        do {
            part = parts.poll(30, TimeUnit.SECONDS);
            assertNotNull(part, "no answer after " + result);
            result.add(part);
        } while (!part.getCommand().isLastCommand() || !parts.isEmpty());
        return result;
    }

    @Test
    void startsAuthenticatedShellAndReportsStatus() {
        assertFalse(preamble.isShellProcessFailedToStart(), preamble.getText());
        assertTrue(preamble.getText().contains("authenticated"), preamble.getText());
        ShellStatus status = server.getMegaShell().getShellStatus();
        assertTrue(status.isStatusOk());
        assertEquals("shop", status.getDb());
    }

    @Test
    void refusesWrongPasswordAndEndsTheShell() throws Exception {
        BlockingQueue<Object> events = new LinkedBlockingQueue<>();
        // The driver connection is opened with the right password and only afterwards is the
        // stored password changed, so the failure comes from the shell's login rather than from
        // connecting.
        Connection wrong = connect(connection.getPrimaryServer().getPort(), "secret");
        wrong.getConnectionInfo().setUserPassword("wrong".toCharArray(), true);
        ShellOutput output = start(wrong, events);
        // After the failed start, the server also reports termination through the second callback.
        assertTrue(output.isShellProcessFailedToStart(), output.getText());
        assertEquals("terminated", events.poll(30, TimeUnit.SECONDS));
    }

    @Test
    void runsTextAsItIs() throws Exception {
        // With passDirectlyToShell set, the whole text goes to the shell as one unit and comes
        // back as a single raw output part.
        List<IntelliShellOutputPart> parts = run("var x = 1 + 1; x", true);
        assertEquals(1, parts.size());
        assertEquals("2\n", ((IntelliShellRawShellOutput) parts.get(0)).getText());
    }

    @Test
    void splitsCommandsBetweenDriverAndShell() throws Exception {
        List<IntelliShellOutputPart> parts = run("db.orders.find({n: 3}).sort({item: 1})\ndb.orders.aggregate([{$match: {n: 4}}])\nvar t = 5; db.orders.count()", false);
        // Three lines give four parts, and the last of them carries the count printed by the
        // shell.
        assertEquals(4, parts.size(), parts.toString());

        // The find is not run; it comes back as a live collection holding the parsed call: the
        // collection name, the query document as a driver object, and the chained sort.
        IntelliShellFindCommand find = ((IntelliShellLiveDocumentCollection) parts.get(0)).getFindCommand();
        assertEquals("orders", find.getCollectionMethodCall().getCollectionName());
        assertEquals(new BasicDBObject("n", 3), find.getCollectionMethodCall().getMethodCallChain().get(0).getArgumentValues().get(0));
        assertEquals("sort", find.getCollectionMethodCall().getMethodCallChain().get(1).getMethodName());

        // The aggregate runs through the driver, and its cursor holds only the document whose n is
        // 4.
        com.mongodb.Cursor cursor = ((IntelliShellLiveCursor) parts.get(1)).getCursor();
        assertEquals("ink", cursor.next().get("item"));
        assertFalse(cursor.hasNext());

        IntelliShellProcessText count = (IntelliShellProcessText) parts.get(3);
        // The count runs in the shell, which prints the number of both documents and comes with a
        // timing.
        assertEquals("2\n", count.getText());
        assertNotNull(count.getDuration());
        // The shell's globals are captured for completion, also a name that prefixes a helper's.
        assertTrue(server.getMegaShell().getEnvironment().get("root").stream().anyMatch(e -> e.getName().equals("t")));
    }

    @Test
    void tellsCompleteFromUnbalancedInput() {
        MongoMegaShell shell = server.getMegaShell();
        // A brace inside a string does not count, so this call is balanced; an unclosed
        // parenthesis or a trailing dot makes the input incomplete, while a special command such
        // as use is complete on its own.
        assertTrue(shell.isExecutable("db.orders.find({a: \"}\"})"));
        assertFalse(shell.isExecutable("db.orders.find({a: 1}"));
        assertFalse(shell.isExecutable("db.orders."));
        assertTrue(shell.isExecutable("use shop"));
    }
}
