/*
 * Checks that JsonValidatorFromFile reads a file of concatenated shell-style JSON documents,
 * counts the valid ones and, when parsing fails, throws and reports the failing character position
 * in its error message. Each test writes its input to a fresh temporary file, validates it,
 * inspects the count or the message, then disposes the validator.
 */
package t3.utils.mongodb.importexport;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class JsonValidatorFromFileTest
{
	@TempDir
	Path dir;

	/**
	 * The text is written as UTF-8, so the non-ASCII character in the first test takes two bytes
	 * and byte offsets differ from character offsets.
	 */
	private JsonValidatorFromFile validator(String content) throws Exception
	{
		Path file = dir.resolve("docs.json");
		Files.write(file, content.getBytes(StandardCharsets.UTF_8));
		return new JsonValidatorFromFile(file.toString());
	}

	/**
	 * Takes the first "position N" in the error message; if there is none, the assertion prints
	 * the whole message.
	 */
	private static long errorPosition(JsonValidator validator)
	{
		Matcher m = Pattern.compile("position (\\d+)").matcher(validator.getErrorMsg());
		assertTrue(m.find(), validator.getErrorMsg());
		return Long.parseLong(m.group(1));
	}

	@Test
	void countsDocumentsAcrossChunks() throws Exception
	{
		// about 150 KB: documents span the 64 KiB chunk boundaries
		StringBuilder sb = new StringBuilder("{\n  \"_id\" : ObjectId(\"5f1d7c3e2a9b4c0012345678\"),\n  \"when\" : ISODate(\"2020-07-26T12:00:00Z\")\n}\n");
		// The loop starts at 1 because the first document is already in the builder, so there are
		// 1 + 2999 = 3000 documents.
		for (int i = 1; i < 3000; i++)
			sb.append("{\"_id\":").append(i).append(",\"name\":\"n\u00e4me ").append(i).append("\",\"x\":[1,2,3]}\n");
		JsonValidatorFromFile v = validator(sb.toString());
		v.validate();
		assertEquals(3000, v.getValidatedCount());
		assertEquals(v.targetCount, v.progressCount);
		v.dispose();
	}

	@Test
	void reportsBrokenDocumentWithPosition() throws Exception
	{
		// the second document (characters 8 to 20) lacks a comma
		JsonValidatorFromFile v = validator("{\"a\":1}\n{\"b\":2 \"c\":3}\n{\"d\":4}\n");
		assertThrows(Exception.class, v::validate);
		long pos = errorPosition(v);
		// The first document is 7 characters plus a newline, so the second runs from index 8 to
		// 20; one past its end is also accepted. Only the first document counts as validated.
		assertTrue(pos >= 8 && pos <= 21, v.getErrorMsg());
		assertEquals(1, v.getValidatedCount());
		v.dispose();
	}

	@Test
	void reportsTruncatedLastDocument() throws Exception
	{
		JsonValidatorFromFile v = validator("{\"a\":1}\n{\"b\":{\"c\":2}\n");
		assertThrows(Exception.class, v::validate);
		// The first document and its newline take 8 characters, so the error cannot lie before the
		// start of the unterminated second document.
		assertTrue(errorPosition(v) >= 8, v.getErrorMsg());
		v.dispose();
	}
}
