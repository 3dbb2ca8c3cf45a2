package t3.utils.mongodb.json;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.DBRef;

import java.util.Date;
import java.util.regex.Pattern;

import org.bson.types.BSONTimestamp;
import org.bson.types.Binary;
import org.bson.types.Code;
import org.bson.types.CodeWScope;
import org.bson.types.MaxKey;
import org.bson.types.ObjectId;
import org.junit.jupiter.api.Test;

import t3.utils.SerializationOption;
import t3.utils.document.Document;
import t3.utils.export.ExportFormat;
import t3.utils.mongodb.MongoConverter;
import t3.utils.mongodb.json.parser.JsonParserMongoDB;

class SerializersTest {
	private final MongoConverter converter = new MongoConverter();
	private final JsonParserMongoDB parser = new JsonParserMongoDB();

	private static BasicDBObject sample() {
		ObjectId id = new ObjectId();
		BasicDBList list = new BasicDBList();
		list.add(1);
		list.add(new BasicDBObject("x", new BasicDBList()));
		list.add(new BasicDBObject());
		return new BasicDBObject("_id", id).append("s", "quote \" slash \\ line\n\u0001").append("i", 3).append("d", 3.0)
				.append("neg", -1.5e-7).append("l", 1L << 40).append("b", true).append("nul", null).append("date", new Date(-12345L))
				.append("ts", new BSONTimestamp(1600000000, 7)).append("bin", new Binary((byte) 0, new byte[] {0, -1, 7}))
				.append("uuid", new Binary((byte) 4, new byte[] {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16}))
				.append("md5", new Binary((byte) 5, new byte[] {9, 8}))
				.append("re", Pattern.compile("^a/[b/]c", Pattern.CASE_INSENSITIVE | Pattern.DOTALL))
				.append("code", new Code("function (x) {\n  return \"}\" + x;\n}"))
				.append("scope", new CodeWScope("function () { return y; }", new BasicDBObject("y", 2)))
				.append("ref", new DBRef("db", "coll", id)).append("max", new MaxKey()).append("list", list)
				.append("sub", new BasicDBObject("a", new BasicDBObject("b", "c")));
	}

	@Test
	void shellSerializerReadsBack() throws Exception {
		BasicDBObject doc = sample();
		String text = converter.getJsonSerializer().serialize(doc).text;
		assertTrue(text.contains("ObjectId(\"") && text.contains("NumberLong(1099511627776)"), text);
		assertEquals(doc, parser.parse(text));
	}

	@Test
	void mongoexportSerializerReadsBack() throws Exception {
		BasicDBObject doc = sample();
		doc.remove("code");
		doc.remove("scope");
		doc.append("code", new Code("return 1;")).append("scope", new CodeWScope("return y;", new BasicDBObject("y", 2)));
		String text = converter.getSerializer(ExportFormat.JSON_MONGOEXPORT).serialize(doc).text;
		assertTrue(!text.contains("\n") && text.contains("{\"$oid\":\""), text);
		assertEquals(doc, parser.parse(text, true));
	}

	@Test
	void simpleMultilineSerializerReadsBack() throws Exception {
		BasicDBObject doc = sample();
		String text = converter.getSerializer(ExportFormat.JSON_SIMPLE_MULTILINE).serialize(doc).text;
		assertTrue(text.contains("\n    \"_id\" : {"), text);
		assertEquals(doc, parser.parse(text, true));
	}

	@Test
	void serializesFieldsOfTheDocumentModel() throws Exception {
		Document doc = MongoConverter.convertToDocument(new BasicDBObject("a", new BasicDBList()).append("n", 1L), "(1)");
		assertEquals("\"n\" : NumberLong(1)", converter.getJsonSerializer().serialize(doc.getField("n")).text);
		assertEquals("NumberLong(1)", converter.getJsonSerializer().serialize(doc.getField("n"), SerializationOption.FIELD_VALUE_ONLY).text);
		assertEquals(new BasicDBObject("a", new BasicDBList()).append("n", 1L), parser.parse(converter.getJsonSerializer().serialize(doc).text));
	}
}
