package t3.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;

class MongoUtilsTest {

    @Test
    void namesIndexLikeTheServer() {
        assertEquals("a_1_b.c_-1_t_text", MongoUtils.genIndexName(new BasicDBObject("a", 1).append("b.c", -1).append("t", "text")));
    }

    @Test
    void readsAndRemovesEmbeddedFieldByPath() {
        BasicDBList items = new BasicDBList();
        items.add(new BasicDBObject("x", 1));
        items.add(new BasicDBObject("x", 2).append("y", 3));
        BasicDBObject doc = new BasicDBObject("a", new BasicDBObject("items", items));

        assertEquals(2, MongoUtils.getEmbeddedField(doc, "a.items.1.x"));
        assertNull(MongoUtils.getEmbeddedField(doc, "a.items.first.x"));

        MongoUtils.removeEmbeddedField(doc, "a.items.1.x");
        assertEquals(new BasicDBObject("y", 3), items.get(1));
        MongoUtils.removeEmbeddedField(doc, "a.items.0");
        assertEquals(1, items.size());
    }
}
