/*
 * Turns a value, or a document Field, into the text the mongo shell would print for it. serialize
 * converts a Field to its DB value through the converter. writeValue then dispatches by type:
 * lists go to writeArray, BSON objects to writeObject, and everything else to writeScalar,
 * recursing for nested values. One formatter, created per serialize call, carries the indent level
 * through all nested writes of that call. createFormatter, getKeySeparator and writeScalar are
 * protected hooks, and MongoexportJSONSerializer overrides all three to change the layout and the
 * type syntax.
 */
package t3.utils.mongodb.json.serializers;

import com.google.common.io.BaseEncoding;
import com.mongodb.DBRef;

import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

import org.bson.BSONObject;
import org.bson.BsonUndefined;
import org.bson.types.BSONTimestamp;
import org.bson.types.Binary;
import org.bson.types.Code;
import org.bson.types.CodeWScope;
import org.bson.types.MaxKey;
import org.bson.types.MinKey;
import org.bson.types.ObjectId;
import org.bson.types.Symbol;

import t3.utils.DBValueConverter;
import t3.utils.DBValueSerializer;
import t3.utils.SerializationOption;
import t3.utils.datetime.Formatters;
import t3.utils.document.ArrayField;
import t3.utils.document.Document;
import t3.utils.document.Field;
import t3.utils.json.JSONEscapers;
import t3.utils.mongodb.MongoConverter;
import t3.utils.mongodb.UUIDHelpers;
import t3.utils.mongodb.json.formatters.Formatter;
import t3.utils.mongodb.json.formatters.JSONFormatters;

/**
 * Writes values in mongo shell syntax, indented, as the shell prints them: ObjectId("..."),
 * ISODate("..."), NumberLong(...), and so on. JsonParserMongoDB.parse reads the text back.
 */
public class MongoShellJSONSerializer implements DBValueSerializer {
	/**
	 * Used only in serialize, to replace a Field with the value that writeValue dispatches on.
	 */
	protected final DBValueConverter converter;

	public MongoShellJSONSerializer(DBValueConverter converter) {
		this.converter = converter;
	}

	/**
	 * Called once per serialize call; every nested write of that call shares this formatter, whose
	 * indent rises and falls with depth.
	 */
	protected Formatter createFormatter() {
		return JSONFormatters.createPrettyPrintFormatter();
	}

	/**
	 * Written between a key and its value, both for a named Field and for every key inside an
	 * object.
	 */
	protected String getKeySeparator() {
		return " : ";
	}

	@Override
	public Result serialize(Object value) {
		// The default option writes a Field with its name, for example "a" : 5.
		return serialize(value, SerializationOption.FIELD_WITH_NAME);
	}

	/**
	 * A Field is written as "name" : value, unless the option asks for the value only, or the
	 * field is a document or an array element, which have no name of their own.
	 */
	@Override
	public Result serialize(Object value, SerializationOption option) {
		StringBuilder sb = new StringBuilder();
		Formatter formatter = createFormatter();
		if (value instanceof Field) {
			Field field = (Field) value;
			// A Field named "a" holding 5 gives "a" : 5 under an object, but only 5 as an array
			// element, as a Document, or with FIELD_VALUE_ONLY.
			if (option != SerializationOption.FIELD_VALUE_ONLY && !(field instanceof Document)
					&& !(field.getParent() instanceof ArrayField)) {
				writeString(sb, field.getName());
				sb.append(getKeySeparator());
			}
			// From here on, value is the converted DB value, not the Field, so the type checks
			// below see driver types.
			value = converter.convertFieldValueToDBValue(field);
		}
		writeValue(sb, formatter, value);
		Result result = new Result();
		result.text = sb.toString();
		return result;
	}

	protected void writeValue(StringBuilder sb, Formatter formatter, Object value) {
		// List is tested before BSONObject because the driver's BasicDBList is both, and it must
		// be written as an array.
		if (value instanceof List) {
			writeArray(sb, formatter, (List<?>) value);
		}
		else if (value instanceof BSONObject) {
			writeObject(sb, formatter, (BSONObject) value);
		}
		else {
			writeScalar(sb, formatter, value);
		}
	}

	protected void writeObject(StringBuilder sb, Formatter formatter, BSONObject object) {
		// An empty object is written as "{}" with no new line or indent, and the indent level is
		// left untouched.
		if (object.keySet().isEmpty()) {
			sb.append("{}");
			return;
		}
		sb.append('{');
		// The indent is raised before the members so that each key line sits one level deeper, and
		// lowered at the end so that the closing brace lines up with the opening line.
		formatter.increaseIndent();
		boolean isFirst = true;
		for (String key : object.keySet()) {
			// The comma goes before every member but the first, so there is never a trailing
			// comma.
			if (!isFirst) {
				sb.append(',');
			}
			isFirst = false;
			sb.append(formatter.getNewLine()).append(formatter.getIndentString());
			writeString(sb, key);
			sb.append(getKeySeparator());
			writeValue(sb, formatter, object.get(key));
		}
		formatter.decreaseIndent();
		sb.append(formatter.getNewLine()).append(formatter.getIndentString()).append('}');
	}

	protected void writeArray(StringBuilder sb, Formatter formatter, List<?> array) {
		// Handled like objects: "[]" when empty, otherwise one element per indented line,
		// separated by commas.
		if (array.isEmpty()) {
			sb.append("[]");
			return;
		}
		sb.append('[');
		formatter.increaseIndent();
		boolean isFirst = true;
		for (Object element : array) {
			if (!isFirst) {
				sb.append(',');
			}
			isFirst = false;
			sb.append(formatter.getNewLine()).append(formatter.getIndentString());
			writeValue(sb, formatter, element);
		}
		formatter.decreaseIndent();
		sb.append(formatter.getNewLine()).append(formatter.getIndentString()).append(']');
	}

	protected void writeString(StringBuilder sb, String text) {
		// Both keys and string values go through the JavaScript string escaper, so quotes and
		// control characters inside them cannot end the literal.
		sb.append('"').append(JSONEscapers.STRING_ESCAPER_JS_STRING.escape(text)).append('"');
	}

	/**
	 * Values that plain JSON shares with the shell: null, strings, numbers and booleans. Doubles
	 * keep a fraction ("3.0") so that they read back as doubles, not as integers.
	 */
	protected boolean writeJsonScalar(StringBuilder sb, Object value) {
		// Null is handled here because the toString fallback in writeScalar would fail on it.
		if (value == null) {
			sb.append("null");
		}
		else if (value instanceof String) {
			writeString(sb, (String) value);
		}
		else if (value instanceof Double) {
			sb.append(MongoConverter.doubleToDisplayString((Double) value));
		}
		else if (value instanceof Integer || value instanceof Boolean) {
			// Integer and Boolean print as they are (42, true); Long is left to writeScalar so
			// that it keeps its 64-bit wrapper.
			sb.append(value);
		}
		else {
			// False tells the caller to try the BSON-specific types.
			return false;
		}
		return true;
	}

	protected void writeScalar(StringBuilder sb, Formatter formatter, Object value) {
		if (writeJsonScalar(sb, value)) {
			return;
		}
		if (value instanceof Long) {
			// For example, 42L is written as NumberLong(42), so the shell does not read it back as
			// a 32-bit int.
			sb.append("NumberLong(").append(value).append(')');
		}
		else if (value instanceof ObjectId) {
			sb.append("ObjectId(\"").append(((ObjectId) value).toHexString()).append("\")");
		}
		else if (value instanceof Date) {
			// The date's milliseconds are printed in UTC ISO form, whatever the local time zone.
			sb.append("ISODate(\"").append(Formatters.getIsoUTCFormatter().print(((Date) value).getTime())).append("\")");
		}
		else if (value instanceof BSONTimestamp) {
			BSONTimestamp ts = (BSONTimestamp) value;
			// For example, Timestamp(1500000000, 1): the seconds, then the increment.
			sb.append("Timestamp(").append(ts.getTime()).append(", ").append(ts.getInc()).append(')');
		}
		else if (value instanceof Binary) {
			Binary binary = (Binary) value;
			// Only 16-byte values get the UUID forms: subtype 4 as UUID("..."), and subtype 3,
			// after UUIDHelpers.convertBetweenLUUIDandUUID, as JUUID("..."). Any other length
			// falls back to BinData.
			if (binary.getType() == 4 && binary.length() == 16) {
				sb.append("UUID(\"").append(UUIDHelpers.toString(binary.getData())).append("\")");
			}
			else if (binary.getType() == 3 && binary.length() == 16) {
				sb.append("JUUID(\"").append(UUIDHelpers.toString(UUIDHelpers.convertBetweenLUUIDandUUID(binary.getData()))).append("\")");
			}
			else {
				// The mask prints a negative subtype byte such as 0x80 as 128, not -128.
				sb.append("BinData(").append(binary.getType() & 0xFF).append(", \"")
						.append(BaseEncoding.base64().encode(binary.getData())).append("\")");
			}
		}
		else if (value instanceof byte[]) {
			// A bare byte array has no subtype, so it is written as subtype 0.
			sb.append("BinData(0, \"").append(BaseEncoding.base64().encode((byte[]) value)).append("\")");
		}
		else if (value instanceof CodeWScope) {
			// CodeWScope extends Code in the BSON library, so it must be tested first; the code
			// text is appended unquoted, followed by its scope document.
			sb.append("CodeWScope(").append(((CodeWScope) value).getCode()).append(", ");
			writeObject(sb, formatter, ((CodeWScope) value).getScope());
			sb.append(')');
		}
		else if (value instanceof Code) {
			// The code text is written raw, unquoted, so the shell reads it as a function rather
			// than a string.
			sb.append(((Code) value).getCode());
		}
		else if (value instanceof Pattern) {
			Pattern pattern = (Pattern) value;
			// For example, the pattern a/b with CASE_INSENSITIVE becomes /a\/b/i.
			sb.append('/').append(escapeSlashes(pattern.pattern())).append('/').append(getRegexOptions(pattern));
		}
		else if (value instanceof MinKey) {
			sb.append("MinKey");
		}
		else if (value instanceof MaxKey) {
			sb.append("MaxKey");
		}
		else if (value instanceof BsonUndefined) {
			sb.append("undefined");
		}
		else if (value instanceof Symbol) {
			sb.append("Symbol(");
			writeString(sb, ((Symbol) value).getSymbol());
			sb.append(')');
		}
		else if (value instanceof DBRef) {
			DBRef dbRef = (DBRef) value;
			sb.append("DBRef(");
			writeString(sb, dbRef.getCollectionName());
			sb.append(", ");
			// The id goes through writeValue, so an ObjectId id appears as ObjectId("..."); the
			// database name is added only when it is set.
			writeValue(sb, formatter, dbRef.getId());
			if (dbRef.getDatabaseName() != null) {
				sb.append(", ");
				writeString(sb, dbRef.getDatabaseName());
			}
			sb.append(')');
		}
		else {
			// Any other type is written as its toString text in quotes, so it reads back as a
			// string.
			writeString(sb, value.toString());
		}
	}

	/**
	 * Writes each '/' that is not already escaped as "\/", so it does not end the literal.
	 */
	protected static String escapeSlashes(String pattern) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < pattern.length(); i++) {
			char c = pattern.charAt(i);
			// A backslash is copied together with the character after it, so an already escaped
			// "\/" stays as it is, while a bare "a/b" becomes "a\/b". A lone trailing backslash is
			// copied by the else branch.
			if (c == '\\' && i + 1 < pattern.length()) {
				sb.append(c).append(pattern.charAt(++i));
			}
			else {
				sb.append(c == '/' ? "\\/" : String.valueOf(c));
			}
		}
		return sb.toString();
	}

	/**
	 * The option letters of the pattern's flags, as read by JsonParser.parseRegex and
	 * MongoexportFormatConverter.
	 */
	protected static String getRegexOptions(Pattern pattern) {
		// The letters are appended in a fixed order, so CASE_INSENSITIVE | MULTILINE gives "im";
		// flags without a letter here are dropped.
		int flags = pattern.flags();
		StringBuilder sb = new StringBuilder();
		if ((flags & Pattern.CASE_INSENSITIVE) != 0) sb.append('i');
		if ((flags & Pattern.MULTILINE) != 0) sb.append('m');
		if ((flags & Pattern.UNICODE_CASE) != 0) sb.append('u');
		if ((flags & Pattern.CANON_EQ) != 0) sb.append('c');
		if ((flags & Pattern.COMMENTS) != 0) sb.append('x');
		if ((flags & Pattern.DOTALL) != 0) sb.append('s');
		if ((flags & Pattern.UNIX_LINES) != 0) sb.append('d');
		if ((flags & Pattern.LITERAL) != 0) sb.append('t');
		return sb.toString();
	}
}
