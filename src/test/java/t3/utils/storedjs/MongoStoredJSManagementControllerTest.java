/*
 * Drives MongoStoredJSManagementController on database app through its asynchronous save, list,
 * read, exists, rename and remove calls. Each call goes through call(), which pumps SWT events on
 * the test thread until a success or failure callback has stored its outcome. That lets the
 * helpers save, names and body be used as if they were synchronous. A failure comes back as a
 * Failure record holding the message, and tests compare it by that text.
 */
package t3.utils.storedjs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import org.eclipse.swt.widgets.Display;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.mongodb.MongoClient;

import stubs.mongod.StandInMongod;
import t3.utils.connman.Connection;
import t3.utils.connman.mongodb.MongoDBConnector;

/**
 * The controller is called on the UI thread, where its callbacks run too.
 */
class MongoStoredJSManagementControllerTest {

    /**
     * SUM spans three lines, so reading it back unchanged also shows that its line breaks are
     * kept.
     */
    private static final String SUM = "function (a, b) {\n    return a + b;\n}";
    private static final String TWICE = "function (x) { return 2 * x; }";

    private final StoredJSManagementController controller = new MongoStoredJSManagementController();
    private StandInMongod mongod;
    private Connection connection;
    private Display display;

    @BeforeEach
    void start() throws Exception {
        mongod = new StandInMongod();
        int port = mongod.start(0).getPort();
        MongoDBConnector connector = new MongoDBConnector();
        connection = connector.connect(connector.fromUri("mongodb://127.0.0.1:" + port), null, null);
        display = Display.getDefault();
    }

    @AfterEach
    void stop() {
        ((MongoClient) connection.getClient()).close();
        mongod.stop();
    }

    /** The failure message of a call. */
    private record Failure(String message) {
    }

    /** Runs the call and the UI events until one of its callbacks has run; returns what it got. */
    private Object call(BiConsumer<Consumer<Object>, Consumer<String>> call) {
        AtomicReference<Object> outcome = new AtomicReference<>();
        // Failure messages are wrapped so they cannot be mistaken for a successful String result
        // such as a function body.
        call.accept(outcome::set, errMsg -> outcome.set(new Failure(errMsg)));
        long end = System.currentTimeMillis() + 10000;
        // A null outcome means no callback has run yet, so a success callback that passes null
        // looks the same as none: the loop runs to the 10 second limit and null is returned.
        while (outcome.get() == null && System.currentTimeMillis() < end) {
            // When no event is waiting, the thread sleeps 5 ms instead of calling Display.sleep,
            // which would block until the next event and could overrun the deadline.
            if (!display.readAndDispatch()) {
                try {
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        return outcome.get();
    }

    private Object save(String name, String body) {
        return call((ok, failed) -> controller.asyncSaveFunction(connection, "app", name, body, null, ok::accept, failed));
    }

    private Object names() {
        // The list callback also receives a second value, which is dropped so that only the names
        // reach the outcome.
        return call((ok, failed) -> controller.asyncGetFunctionNameList(connection, "app", (names, readAt) -> ok.accept(names), failed));
    }

    private Object body(String name) {
        return call((ok, failed) -> controller.asyncGetFunctionBody(connection, "app", name, ok::accept, failed));
    }

    @Test
    void savesListsAndReadsFunctions() {
        assertEquals(true, save("sum", SUM));
        assertEquals(true, save("twice", TWICE));
        assertEquals(List.of("sum", "twice"), names());
        assertEquals(SUM, body("sum"));
        assertEquals(Map.of("sum", SUM, "twice", TWICE),
                call((ok, failed) -> controller.asyncGetFunctionBodyList(connection, "app", List.of("sum", "twice", "none"), ok::accept, failed)));
        assertEquals(true, call((ok, failed) -> controller.asyncFunctionExists(connection, "app", "twice", ok::accept, failed)));
        assertEquals(false, call((ok, failed) -> controller.asyncFunctionExists(connection, "app", "thrice", ok::accept, failed)));
    }

    @Test
    void syntaxErrorsAreReportedWithTheirLinesAndNothingIsSaved() {
        StringBuilder body = new StringBuilder("function (a) {\n");
        for (int line = 2; line <= 8; line++) {
            body.append("    a = a + ").append(line).append(";\n");
        }
        body.append("    a = a +* 9;\n    a = a + 10;\n    return a );\n}");
        Object outcome = save("broken", body.toString());
        assertTrue(outcome instanceof Failure && ((Failure) outcome).message().endsWith("Errors detected at line(s): 9, 11"), outcome.toString());
        // Plain statements are rejected even though they are valid script.
        outcome = save("notAFunction", "var x = 1;");
        assertTrue(outcome instanceof Failure && ((Failure) outcome).message().contains("Not a valid function expression"), outcome.toString());
        // Neither failed save left a function behind.
        assertEquals(List.of(), names());
    }

    @Test
    void renamesAndRemovesFunctions() {
        save("sum", SUM);
        save("twice", TWICE);
        save("old", TWICE);
        assertEquals(true, call((ok, failed) -> controller.asyncRenameFunction(connection, "app", "old", "double", null, ok::accept, failed)));
        // double sorts before sum, so the list is ordered by name rather than by when each
        // function was saved.
        assertEquals(List.of("double", "sum", "twice"), names());
        // A taken name is overwritten only when the user agrees.
        assertEquals(false, call((ok, failed) -> controller.asyncRenameFunction(connection, "app", "twice", "sum", () -> false, ok::accept, failed)));
        // The supplier returned false, so the rename reports false and sum keeps its own body
        // instead of twice's.
        assertEquals(SUM, body("sum"));
        // Renaming to its own name keeps the function.
        assertEquals(true, call((ok, failed) -> controller.asyncRenameFunction(connection, "app", "sum", "sum", null, ok::accept, failed)));
        assertEquals(SUM, body("sum"));

        // The removal callback takes no value, so it reports true to end the wait; its outcome is
        // not checked, only the names that remain.
        call((ok, failed) -> controller.asyncRemoveFunctionList(connection, "app", List.of("double", "sum", "none"), () -> ok.accept(true), failed));
        assertEquals(List.of("twice"), names());
    }
}
