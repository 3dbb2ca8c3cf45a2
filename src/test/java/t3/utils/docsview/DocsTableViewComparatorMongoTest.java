/*
 * Checks that the Mongo comparator orders a column first by a rank of the value's BSON type and
 * then by value within that rank, with the three number kinds sharing one rank. row() adds cases
 * to the shared list, and sorted() orders a copy of that list for one SWT direction and returns
 * the row names.
 */
package t3.utils.docsview;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.mongodb.DBRef;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.bson.types.ObjectId;
import org.eclipse.swt.SWT;
import org.junit.jupiter.api.Test;

import t3.utils.docsview.DocsTableViewComparator.ColumnType;
import t3.utils.docsview.DocsTableViewComparator.SortInfo;
import t3.utils.document.Document;
import t3.utils.document.Field;
import t3.utils.document.FieldType;

class DocsTableViewComparatorMongoTest {

    private final List<Document> rows = new ArrayList<>();

    /** A row named after its case whose column "v" holds the value, or lacks it when type is null. */
    private void row(String name, FieldType type, Object value) {
        Document doc = new Document(name, "_id");
        if (type != null) {
            doc.addField(new Field("v", type, value));
        }
        rows.add(doc);
    }

    /**
     * Each call builds a fresh comparator and sorts a copy, so both directions start from the same
     * insertion order; the returned names show the order.
     */
    private List<String> sorted(int direction) {
        DocsTableViewComparatorMongo comparator = new DocsTableViewComparatorMongo();
        comparator.setSortInfo(new SortInfo(direction, ColumnType.FIELD, "v", Collections.emptyList()));
        List<Document> copy = new ArrayList<>(rows);
        // compare gets null for the viewer and works only from the two documents and the sort info
        // on column "v".
        copy.sort((a, b) -> comparator.compare(null, a, b));
        List<String> names = new ArrayList<>();
        copy.forEach(doc -> names.add(doc.getName()));
        return names;
    }

    @Test
    void columnSortsByTypeRankThenByValueAcrossNumberKinds() {
        row("ref2", FieldType.DBREF, new DBRef("db", "c", 2));
        row("true", FieldType.BOOLEAN, true);
        row("b", FieldType.STRING, "b");
        row("long3", FieldType.NUMBER_LONG, 3L);
        row("date", FieldType.DATE, new Date(0));
        // This row has no "v" field at all, which is different from the explicit NULL row further
        // down.
        row("missing", null, null);
        row("int2", FieldType.NUMBER_INT, 2);
        row("oid", FieldType.OBJECT_ID, new ObjectId());
        row("ref1", FieldType.DBREF, new DBRef("db", "c", 1));
        row("a", FieldType.STRING, "a");
        row("null", FieldType.NULL, null);
        row("double1.5", FieldType.NUMBER, 1.5);

        // A missing field comes before null, then the numbers by value whatever their kind (1.5
        // double < 2 int < 3 long). Strings, ObjectId, boolean and date follow, and DBRefs come
        // last, ordered by their id (1 before 2).
        List<String> ascending = List.of("missing", "null", "double1.5", "int2", "long3", "a", "b", "oid", "true", "date", "ref1", "ref2");
        // Here SWT.DOWN gives the ascending order.
        assertEquals(ascending, sorted(SWT.DOWN));

        // SWT.UP must give the exact reverse, so the missing-before-null rule flips as well.
        List<String> descending = new ArrayList<>(ascending);
        Collections.reverse(descending);
        assertEquals(descending, sorted(SWT.UP));
    }
}
