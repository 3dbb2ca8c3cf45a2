/*
 * Checks the converter between the driver's BSON objects and the editor's Document model. Round
 * trips must keep nested objects, arrays, nulls and dates equal. Path names address fields through
 * arrays by element index. Values convert between field types, with null for unparseable text, and
 * each BSON type gets its own display text.
 */
package t3.utils.mongodb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.DBRef;

import java.util.Date;
import java.util.regex.Pattern;

import org.bson.BsonUndefined;
import org.bson.types.BSONTimestamp;
import org.bson.types.Binary;
import org.bson.types.Code;
import org.bson.types.MinKey;
import org.bson.types.ObjectId;
import org.bson.types.Symbol;
import org.junit.jupiter.api.Test;

import t3.utils.document.ArrayField;
import t3.utils.document.Document;
import t3.utils.document.Field;
import t3.utils.document.FieldType;

/**
 * Date texts assume the default settings: ISO format in UTC.
 */
class MongoConverterTest {
	/**
	 * Instance used for the non-static methods; convertToDocument and convertToDBObject are called
	 * statically.
	 */
	private final MongoConverter converter = new MongoConverter();

	@Test
	void documentModelRoundTrip() {
		BasicDBList inner = new BasicDBList();
		inner.add(new BasicDBObject("k", "v"));
		inner.add(new BasicDBList());
		BasicDBList list = new BasicDBList();
		list.add(1);
		list.add(inner);
		// Mixes nested objects, a list holding a number and another list (an object plus an empty
		// list), a null value and a date.
		BasicDBObject dbDoc = new BasicDBObject("_id", new ObjectId()).append("a", new BasicDBObject("b", new BasicDBObject("c", 2L)))
				.append("list", list).append("n", null).append("d", new Date(5));
		Document doc = MongoConverter.convertToDocument(dbDoc, "(1)");
		assertEquals(dbDoc, MongoConverter.convertToDBObject(doc));
		assertEquals(dbDoc.get("_id"), doc.getRawIdValue(converter));
		// In list.1.0.k, index 1 of list is the inner list, whose element 0 is the object holding
		// k.
		Field c = doc.getFieldWithPathName("list.1.0.k");
		assertEquals("list.1.0.k", c.getPathName());
		// getDocRoot leads from the nested field back to the top document, which supplies the _id.
		assertEquals(doc, c.getDocRoot());
		assertEquals(dbDoc.get("_id"), c.getRawDocIdValue(converter));
		assertEquals(list, converter.convertFieldValueToDBValue(doc.getField("list")));
	}

	@Test
	void arrayElementsKeepIndexNames() {
		Document doc = MongoConverter.convertToDocument(new BasicDBObject("a", new BasicDBList() {{ add(1); add(2); add(3); }}), "");
		ArrayField a = (ArrayField) doc.getField("a");
		// After the first element is removed, renumbering renames the rest to 0 and 1, so value 2
		// becomes element "0".
		a.removeFirstElement();
		a.renumerateElements();
		assertEquals("a.0", a.getElement("0").getPathName());
		assertEquals(2, a.getElement(0).getValue());
		assertEquals(new BasicDBObject("a", new BasicDBList() {{ add(2); add(3); }}), MongoConverter.convertToDBObject(doc));
	}

	@Test
	void convertsToOtherTypes() {
		assertEquals(12, converter.convertToOtherType(FieldType.STRING, "12", FieldType.NUMBER_INT));
		assertEquals(1.5, converter.convertToOtherType(FieldType.STRING, "1.5", FieldType.NUMBER));
		// Unparseable text yields null instead of an exception.
		assertNull(converter.convertToOtherType(FieldType.STRING, "x", FieldType.NUMBER_LONG));
		assertEquals("12", converter.convertToOtherType(FieldType.NUMBER_INT, 12, FieldType.STRING));
		assertEquals("2.0", converter.convertToOtherType(FieldType.NUMBER, 2.0, FieldType.STRING));
		Date date = new Date(1580472000123L);
		String text = (String) converter.convertToOtherType(FieldType.DATE, date, FieldType.STRING);
		assertEquals("2020-01-31T12:00:00.123Z", text);
		// The text parses back to the same Date, and 13:00 at +01:00 names the same instant as
		// 12:00 UTC.
		assertEquals(date, converter.convertToOtherType(FieldType.STRING, text, FieldType.DATE));
		assertEquals(date, converter.convertToOtherType(FieldType.STRING, "2020-01-31 13:00:00.123 +01:00", FieldType.DATE));
		// Free text that is not a date also yields null.
		assertNull(converter.convertToOtherType(FieldType.STRING, "yesterday", FieldType.DATE));
		ObjectId id = new ObjectId();
		assertEquals(id.toHexString(), converter.convertToOtherType(FieldType.OBJECT_ID, id, FieldType.STRING));
		assertEquals(id, converter.convertToOtherType(FieldType.STRING, id.toHexString(), FieldType.OBJECT_ID));
	}

	/**
	 * Types the field from the value's own class, as it would be for a loaded document.
	 */
	private String display(Object value) {
		return converter.convertToDisplayString(new Field("f", converter.getDatabaseObjectType(value), value));
	}

	@Test
	void displaysEachFieldType() {
		byte[] uuid = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16};
		// Control characters are shown escaped.
		assertEquals("a\\nb\\t", display("a\nb\t"));
		assertEquals("3.0", display(3.0));
		// Large doubles are shown in plain notation, not as an exponent.
		assertEquals("100000000000000000000.0", display(1e20));
		assertEquals("NaN", display(Double.NaN));
		assertEquals("7", display(7));
		assertEquals("7", display(7L));
		assertEquals("true", display(true));
		assertEquals("null", display(null));
		assertEquals("5f1d7a3e8b2c4a0012345678", display(new ObjectId("5f1d7a3e8b2c4a0012345678")));
		assertEquals("1970-01-01T00:00:00.005Z", display(new Date(5)));
		// A timestamp shows its seconds as a date and its increment after #.
		assertEquals("1970-01-01T00:00:10.000Z (#3)", display(new BSONTimestamp(10, 3)));
		// Subtype 4 shows the bytes in order; subtype 3 shows the same bytes in the legacy order,
		// with each 8-byte half reversed.
		assertEquals("01020304-0506-0708-090a-0b0c0d0e0f10 (UUID)", display(new Binary((byte) 4, uuid)));
		assertEquals("08070605-0403-0201-100f-0e0d0c0b0a09 (UUID (legacy))", display(new Binary((byte) 3, uuid)));
		// Other binary subtypes show only their length and subtype name.
		assertEquals("byte[2] (Generic)", display(new Binary((byte) 0, new byte[2])));
		assertEquals("/a/i", display(Pattern.compile("a", Pattern.CASE_INSENSITIVE)));
		// Code shows its text on one line.
		assertEquals("function () {}", display(new Code("function () {\n}")));
		assertEquals("5 @ db.coll", display(new DBRef("db", "coll", 5)));
		// A DBRef without a database shows only the collection.
		assertEquals("5 @ coll", display(new DBRef("coll", 5)));
		assertEquals("MinKey", display(new MinKey()));
		assertEquals("undefined", display(new BsonUndefined()));
		assertEquals("s\\n", display(new Symbol("s\n")));
		Document doc = MongoConverter.convertToDocument(new BasicDBObject("o", new BasicDBObject("a", 1).append("b", 2))
				.append("l", new BasicDBList() {{ add(1); }}), "");
		// Nested objects and arrays show only their size, singular for one element.
		assertEquals("{ 2 fields }", converter.convertToDisplayString(doc.getField("o")));
		assertEquals("[ 1 element ]", converter.convertToDisplayString(doc.getField("l")));
		Field field = new Field("size", FieldType.NUMBER_INT, 2048);
		// A decorator replaces the field's display text.
		field.setDecorator(() -> "2.0 KB");
		assertEquals("2.0 KB", converter.convertToDisplayString(field));
	}
}
