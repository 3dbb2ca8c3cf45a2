/*
 * Checks JsonParserMongoDB on shell-syntax documents and on mongoexport's extended JSON. parse
 * reads one whole document and returns a driver type for each shell constructor, and passing true
 * as a second argument also converts $-prefixed wrapper objects. parseNextDocument reads documents
 * one at a time from a longer text, filling an object the caller supplies and returning where to
 * continue. Errors surface as JsonParseException with offset, line and column, and the legacy UUID
 * test checks the byte order each UUID helper applies.
 */
package t3.utils.mongodb.json;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.DBRef;

import java.util.Date;
import java.util.regex.Pattern;

import org.bson.BsonUndefined;
import org.bson.types.BSONTimestamp;
import org.bson.types.Binary;
import org.bson.types.CodeWScope;
import org.bson.types.MinKey;
import org.bson.types.ObjectId;
import org.junit.jupiter.api.Test;

import t3.utils.json.JsonParseException;
import t3.utils.mongodb.MongoConverter;
import t3.utils.mongodb.UUIDHelpers;
import t3.utils.mongodb.json.parser.JsonParserMongoDB;

class JsonParserMongoDBTest {
	/**
	 * The parseNextDocument test makes several calls on this one instance.
	 */
	private final JsonParserMongoDB parser = new JsonParserMongoDB();

	@Test
	void parsesShellTypes() throws Exception {
		// The input mixes comments, a single-quoted key, unquoted keys and a trailing comma, and
		// all of them are accepted.
		BasicDBObject doc = parser.parse("// a query\n{_id: ObjectId(\"5f1d7a3e8b2c4a0012345678\"), 'd': ISODate(\"2020-01-31T12:00:00.000Z\"),\n"
				+ " l: NumberLong(\"9000000000\"), i: NumberInt(7), n: 5, big: 3000000000, f: 2.5, s: \"a\\\"b\\n\",\n"
				+ " bin: BinData(0, \"AQID\"), u: UUID(\"0123456789abcdef0123456789abcdef\"), ts: Timestamp(100, 2),\n"
				+ " re: /a\\/b/i, ref: DBRef(\"coll\", ObjectId(\"5f1d7a3e8b2c4a0012345678\"), \"db\"), /* c */ min: MinKey,\n"
				+ " cws: CodeWScope(function () { return 1; }),"
				+ " arr: [1, [true, null], {x: {y: undefined}}],}");
		ObjectId id = new ObjectId("5f1d7a3e8b2c4a0012345678");
		assertEquals(id, doc.get("_id"));
		assertEquals(new Date(1580472000000L), doc.get("d"));
		assertEquals(9000000000L, doc.get("l"));
		assertEquals(7, doc.get("i"));
		assertEquals(5, doc.get("n"));
		// A plain integer becomes Integer when it fits in an int and Long otherwise, and
		// 3000000000 exceeds the int maximum of 2147483647.
		assertEquals(3000000000L, doc.get("big"));
		assertEquals(2.5, doc.get("f"));
		assertEquals("a\"b\n", doc.get("s"));
		assertArrayEquals(new byte[] {1, 2, 3}, ((Binary) doc.get("bin")).getData());
		Binary uuid = (Binary) doc.get("u");
		// UUID(...) yields a binary of subtype 4 whose bytes follow the hex text in order, so the
		// first byte is 0x01.
		assertEquals(4, uuid.getType());
		assertEquals(0x01, uuid.getData()[0]);
		assertEquals(new BSONTimestamp(100, 2), doc.get("ts"));
		Pattern re = (Pattern) doc.get("re");
		// The escaped slash is unescaped in the stored pattern, and the i flag maps to
		// CASE_INSENSITIVE.
		assertEquals("a/b", re.pattern());
		assertEquals(Pattern.CASE_INSENSITIVE, re.flags());
		// The shell's DBRef takes collection, id and database, while the driver's constructor
		// takes database, collection and id.
		assertEquals(new DBRef("db", "coll", id), doc.get("ref"));
		assertTrue(doc.get("min") instanceof MinKey);
		// Given only a function, CodeWScope gets an empty scope.
		assertEquals(new BasicDBObject(), ((CodeWScope) doc.get("cws")).getScope());
		BasicDBList arr = (BasicDBList) doc.get("arr");
		assertEquals(1, arr.get(0));
		assertEquals(true, ((BasicDBList) arr.get(1)).get(0));
		assertTrue(((BasicDBObject) ((BasicDBObject) arr.get(2)).get("x")).get("y") instanceof BsonUndefined);
	}

	@Test
	void badInputThrowsWithPosition() {
		JsonParseException ex = assertThrows(JsonParseException.class, () -> parser.parse("{a: 1,\n b: xyz}"));
		assertEquals(11, ex.getErrPos());
		assertEquals(2, ex.getLine());
		assertEquals(5, ex.getColumn());
		// Trailing text, a mismatched bracket, a missing comma and an ObjectId with too few hex
		// digits are all rejected.
		assertThrows(JsonParseException.class, () -> parser.parse("{a: 1} x"));
		assertThrows(JsonParseException.class, () -> parser.parse("{a: [1, 2}"));
		assertThrows(JsonParseException.class, () -> parser.parse("{a: 1 b: 2}"));
		assertThrows(JsonParseException.class, () -> parser.parse("{a: ObjectId(\"123\")}"));
		// a leading character that is not '{' is an error, not skipped
		assertThrows(JsonParseException.class, () -> parser.parse("x"));
		assertThrows(JsonParseException.class, () -> parser.parse("x{a: 1}"));
	}

	@Test
	void parseNextDocumentReadsOneDocumentAtATime() throws Exception {
		String text = "{a: 1}\n{b: [2]}  {c: {d: 3}}\n";
		BasicDBObject doc = new BasicDBObject();
		// Each call replaces the contents of doc with the next document and returns the offset at
		// which the following call should start.
		int offset = parser.parseNextDocument(text, doc, 0, false);
		assertEquals(new BasicDBObject("a", 1), doc);
		offset = parser.parseNextDocument(text, doc, offset, false);
		assertEquals(2, ((BasicDBList) doc.get("b")).get(0));
		offset = parser.parseNextDocument(text, doc, offset, false);
		assertEquals(new BasicDBObject("c", new BasicDBObject("d", 3)), doc);
		// Trailing whitespace is consumed, so after the last document the offset equals the text
		// length, and a further call returns -1.
		assertEquals(text.length(), offset);
		assertEquals(-1, parser.parseNextDocument(text, doc, offset, false));
		// a document cut off at the end of the text asks for more text
		assertEquals(-1, parser.parseNextDocument("{a: 1}\n{b: [2", doc, 7, false));
		// an array of documents, read as the importer does: each rest of the text starts at a separator
		String array = "[{a: 1},\n{b: 2}\n]\n";
		// The first call starts on the array's opening bracket and stops after the first document,
		// so the remaining text begins with the comma.
		offset = parser.parseNextDocument(array, doc, 0, false);
		assertEquals(new BasicDBObject("a", 1), doc);
		parser.parseNextDocument(array.substring(offset), doc, 0, false);
		assertEquals(new BasicDBObject("b", 2), doc);
	}

	@Test
	void convertsMongoexportWrappers() throws Exception {
		// With true, each $ wrapper becomes the driver type it names; $date accepts both an ISO
		// string and a nested $numberLong of milliseconds, and the hex $type "05" becomes binary
		// subtype 5.
		BasicDBObject doc = parser.parse("{\"_id\":{\"$oid\":\"5f1d7a3e8b2c4a0012345678\"},\"d\":{\"$date\":\"2020-01-31T12:00:00.000Z\"},"
				+ "\"dl\":{\"$date\":{\"$numberLong\":\"-1000\"}},\"l\":{\"$numberLong\":\"42\"},\"b\":{\"$binary\":\"AQID\",\"$type\":\"05\"},"
				+ "\"t\":{\"$timestamp\":{\"t\":100,\"i\":2}},\"r\":{\"$regex\":\"^a\",\"$options\":\"im\"},"
				+ "\"ref\":{\"$ref\":\"c\",\"$id\":{\"$oid\":\"5f1d7a3e8b2c4a0012345678\"},\"$db\":\"d\"},\"k\":[{\"$minKey\":1},{\"$undefined\":true}],"
				+ "\"plain\":{\"$other\":1}}", true);
		ObjectId id = new ObjectId("5f1d7a3e8b2c4a0012345678");
		assertEquals(id, doc.get("_id"));
		assertEquals(new Date(1580472000000L), doc.get("d"));
		assertEquals(new Date(-1000L), doc.get("dl"));
		assertEquals(42L, doc.get("l"));
		assertEquals(new Binary((byte) 5, new byte[] {1, 2, 3}), doc.get("b"));
		assertEquals(new BSONTimestamp(100, 2), doc.get("t"));
		// The options "im" map to CASE_INSENSITIVE and MULTILINE.
		assertEquals(Pattern.CASE_INSENSITIVE | Pattern.MULTILINE, ((Pattern) doc.get("r")).flags());
		assertEquals(new DBRef("d", "c", id), doc.get("ref"));
		assertTrue(((BasicDBList) doc.get("k")).get(0) instanceof MinKey);
		assertTrue(((BasicDBList) doc.get("k")).get(1) instanceof BsonUndefined);
		// An object whose only key is an unknown $ name stays a plain document.
		assertEquals(new BasicDBObject("$other", 1), doc.get("plain"));
	}

	@Test
	void legacyUuidsUseTheirDriversByteOrder() throws Exception {
		String text = "00112233-4455-6677-8899-aabbccddeeff";
		BasicDBObject doc = parser.parse("{j: JUUID(\"" + text + "\"), c: CSUUID(\"" + text + "\"), p: PYUUID(\"" + text.replace("-", "") + "\")}");
		// JUUID reverses the bytes within each 8-byte half of the text, CSUUID reverses only the
		// first three groups, and PYUUID keeps the bytes in text order.
		assertEquals("77665544-3322-1100-ffee-ddccbbaa9988", UUIDHelpers.toString(((Binary) doc.get("j")).getData()));
		assertEquals("33221100-5544-7766-8899-aabbccddeeff", UUIDHelpers.toString(((Binary) doc.get("c")).getData()));
		assertEquals(text, UUIDHelpers.toString(((Binary) doc.get("p")).getData()));
		// Legacy UUIDs use binary subtype 3.
		assertEquals(3, ((Binary) doc.get("j")).getType());
		// a legacy UUID shows as the text it was written with in the Java order
		assertEquals(text, new MongoConverter().convertValueToString(doc.get("j")));
	}
}
