package t3.utils.schemascanner;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.mongodb.BasicDBObject;
import com.mongodb.util.JSON;

import t3.utils.document.Document;
import t3.utils.document.Field;
import t3.utils.document.ObjectField;
import t3.utils.mongodb.MongoConverter;

class SchemaScannerTest {

    private final SchemaScanner scanner = new SchemaScanner() {
        @Override
        public void readAndScanDocuments(t3.utils.connman.Connection c, String db, String coll, int n, boolean ia, Callback cb) {
        }
    };

    private static List<Document> docs(String... json) {
        List<Document> docs = new ArrayList<>();
        for (String s : json) {
            docs.add(MongoConverter.convertToDocument((BasicDBObject) JSON.parse(s), "doc"));
        }
        return docs;
    }

    private static String types(Document schema, String path) {
        ObjectField p = (ObjectField) schema.getField(path);
        if (p == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (Field t : p.getFields()) {
            Field count = ((ObjectField) t).getField("count");
            Field share = ((ObjectField) t).getField("share");
            sb.append(t.getName()).append(' ').append(count.getValue()).append(' ').append(share.getValue()).append(';');
        }
        return sb.toString();
    }

    @Test
    void scansTypesPerPath() {
        List<Document> docs = docs(
            "{ v: 'a', sub: { x: 1 }, tags: ['t', 2, { n: 'm' }] }",
            "{ v: 2, sub: { x: 'b', y: true }, tags: [] }",
            "{ v: 'c', sub: { x: 3 } }",
            "{ v: 'd' }");
        Document schema = scanner.scan(docs, false);
        assertEquals("String 3 75.0;Int32 1 25.0;", types(schema, "v"));
        assertEquals("Object 3 75.0;", types(schema, "sub"));
        assertEquals("Int32 2 50.0;String 1 25.0;", types(schema, "sub.x"));
        assertEquals("Boolean 1 25.0;", types(schema, "sub.y"));
        assertEquals("Array 2 50.0;", types(schema, "tags"));
        // Several elements of one document count once per type.
        assertEquals("String 1 25.0;Int32 1 25.0;Object 1 25.0;", types(schema, "tags[]"));
        assertEquals("String 1 25.0;", types(schema, "tags[].n"));

        Document noArrays = scanner.scan(docs, true);
        assertEquals("Array 2 50.0;", types(noArrays, "tags"));
        assertNull(noArrays.getField("tags[]"));
        assertNull(noArrays.getField("tags[].n"));
        assertEquals(types(schema, "sub.x"), types(noArrays, "sub.x"));
    }
}
