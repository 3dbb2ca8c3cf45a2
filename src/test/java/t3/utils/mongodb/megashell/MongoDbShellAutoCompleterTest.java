/*
 * Checks MongoDbShellAutoCompleter's proposals after "db.", after a collection name and inside a
 * find query, using a shell environment built by hand and a real driver connected to an in-memory
 * MongoDB server. Field-key proposals come from the documents stored in the collection, so the
 * test inserts one before asking.
 */
package t3.utils.mongodb.megashell;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mongodb.BasicDBObject;
import com.mongodb.MongoClient;
import com.mongodb.ServerAddress;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.contentassist.ICompletionProposal;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import t3.utils.EnvironmentElement;

class MongoDbShellAutoCompleterTest {

    /**
     * JUnit creates a new instance for each test, so every test gets its own bound server and
     * client, and both are shut down afterwards.
     */
    private final MongoServer server = new MongoServer(new MemoryBackend());
    private final MongoClient client = new MongoClient(new ServerAddress(server.bind()));

    @AfterEach
    void stop() {
        client.close();
        server.shutdownNow();
    }

    /**
     * Proposals are computed with the cursor at the end of the code, and their display strings are
     * trimmed for comparison.
     */
    private static List<String> complete(MongoDbAutoCompleter completer, String code) {
        return Arrays.stream(completer.computeCompletionProposals(code, code.length()))
                .map(ICompletionProposal::getDisplayString).map(String::trim).collect(Collectors.toList());
    }

    /**
     * Applies only the first proposal to a JFace document holding the code and returns the text
     * that results.
     */
    private static String apply(MongoDbAutoCompleter completer, String code) {
        Document document = new Document(code);
        completer.computeCompletionProposals(code, code.length())[0].apply(document);
        return document.get();
    }

    @Test
    void completesDatabaseCollectionAndFieldKeys() {
        client.getDB("shop").getCollection("orders").insert(
                new BasicDBObject("item", "pen").append("qty", new BasicDBObject("boxes", 2)));
        // The environment as captured from the shell.
        Map<String, List<EnvironmentElement>> environment = new HashMap<>();
        // Environment keys are dotted paths: "root" lists the globals and "root.db" lists the
        // members of db.
        environment.put("root", new ArrayList<>(List.of(new EnvironmentElement("db", "object", ""))));
        environment.put("root.db", new ArrayList<>(List.of(
                new EnvironmentElement("orders", "collection", ""),
                new EnvironmentElement("order-lines", "collection", ""),
                new EnvironmentElement("getCollectionNames", "function", ""))));
        // The last supplier gives the current database name, which is used to find the collection
        // whose fields are offered.
        MongoDbShellAutoCompleter completer = new MongoDbShellAutoCompleter(() -> environment, client, () -> "shop");

        // db.: collections first, then the shell's functions with their known signatures.
        assertEquals(List.of("order-lines", "orders", "getCollectionNames()"), complete(completer, "db."));
        // The first proposal for "ord" is "order-lines", and because its name has a hyphen it is
        // inserted with bracket access in place of the dot.
        assertEquals("db[\"order-lines\"]", apply(completer, "db.ord"));
        // db.c.: collection methods.
        List<String> methods = complete(completer, "db.orders.fi");
        assertTrue(methods.contains("find(<criteria> [opt], <projection> [opt])") && methods.contains("findOne(<criteria> [opt], <projection> [opt])"), methods.toString());
        // Applying a method proposal inserts its name and the opening parenthesis only.
        assertEquals("db.orders.find(", apply(completer, "db.orders.fi"));
        // Field keys from the collection's documents inside find({.
        assertEquals("db.orders.find({item", apply(completer, "db.orders.find({it"));
        // The nested document yields the dotted key qty.boxes alongside qty, and only keys
        // starting with the typed q are offered.
        assertEquals(List.of("qty", "qty.boxes"), complete(completer, "db.orders.find({a: 1, q"));
        // A key typed inside quotes is completed within those quotes, and the closing quote is
        // added.
        assertEquals("db.orders.find({\"qty.boxes\"", apply(completer, "db.orders.find({\"qty.b"));
    }
}
