package t3.utils.schemascanner;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import t3.utils.connman.Connection;
import t3.utils.document.ArrayField;
import t3.utils.document.Document;
import t3.utils.document.Field;
import t3.utils.document.FieldType;
import t3.utils.document.ObjectField;

/**
 * Works out the schema of a collection from a sample of its documents: for each field path, the
 * types seen there, in how many of the documents and in which share of them.
 * <p>
 * The schema is a Document with one field per path, in the order the paths were first met. Each
 * holds one field per type name (e.g. "String", "Int32") with "count" (documents in which the
 * path had that type) and "share" (that count as a percentage of the documents scanned).
 * Embedded documents are followed ("a.b"); array elements are followed as "a[]" and "a[].b"
 * unless arrays are ignored.
 */
public abstract class SchemaScanner {

    public interface Callback {
        void schemaScanDone(Document schema, boolean errorOccurred);
    }

    public static final String ARRAY_ELEMENT_SUFFIX = "[]";
    public static final String COUNT_FIELD = "count";
    public static final String SHARE_FIELD = "share";

    /**
     * True once the current scan has delivered its result.
     */
    protected volatile boolean isDone = false;

    /**
     * Reads up to numDocs documents of the collection and hands their schema to the callback.
     */
    public abstract void readAndScanDocuments(Connection connection, String databaseName, String collectionName,
                                              int numDocs, boolean isIgnoreArrayElements, Callback callback);

    public Document scan(List<Document> documents, boolean ignoreArrays) {
        // path -> type name -> number of documents
        Map<String, Map<String, Integer>> counts = new LinkedHashMap<>();
        for (Document doc : documents) {
            Set<String> seen = new LinkedHashSet<>();
            collect(doc, "", ignoreArrays, seen);
            for (String pathAndType : seen) {
                int sep = pathAndType.lastIndexOf('\n');
                counts.computeIfAbsent(pathAndType.substring(0, sep), k -> new LinkedHashMap<>())
                      .merge(pathAndType.substring(sep + 1), 1, Integer::sum);
            }
        }

        Document schema = new Document("schema", null);
        int total = documents.size();
        counts.forEach((path, types) -> {
            ObjectField pathField = new ObjectField(path);
            types.forEach((type, count) -> {
                ObjectField typeField = new ObjectField(type);
                typeField.addField(new Field(COUNT_FIELD, FieldType.NUMBER_INT, count));
                typeField.addField(new Field(SHARE_FIELD, FieldType.NUMBER, 100.0 * count / total));
                pathField.addField(typeField);
            });
            schema.addField(pathField);
        });
        return schema;
    }

    /**
     * Adds "path\ntype" for every field below parent to seen; parentPath is "" at the top.
     */
    private void collect(Field parent, String parentPath, boolean ignoreArrays, Set<String> seen) {
        List<Field> children = parent instanceof ObjectField ? ((ObjectField) parent).getFields()
                             : parent instanceof ArrayField ? ((ArrayField) parent).getElements()
                             : new ArrayList<>();
        for (Field child : children) {
            String path = parent instanceof ArrayField ? parentPath + ARRAY_ELEMENT_SUFFIX
                        : parentPath.isEmpty() ? child.getName() : parentPath + "." + child.getName();
            seen.add(path + "\n" + child.getType());
            if (child instanceof ObjectField || (child instanceof ArrayField && !ignoreArrays)) {
                collect(child, path, ignoreArrays, seen);
            }
        }
    }
}
