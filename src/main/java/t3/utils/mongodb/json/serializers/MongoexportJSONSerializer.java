/*
 * Keeps the parent's traversal of Fields, documents and arrays, and swaps three hooks: the
 * formatter, a bare ":" separator, and writeScalar. writeScalar writes each BSON type as a
 * "$"-keyed wrapper object instead of the shell's constructor syntax. Plain JSON scalars still go
 * through writeJsonScalar. Nested values, such as a scope document or a DBRef id, go back through
 * writeValue and so get the same wrappers.
 */
package t3.utils.mongodb.json.serializers;

import com.google.common.io.BaseEncoding;
import com.mongodb.DBRef;

import java.util.Date;
import java.util.regex.Pattern;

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
import t3.utils.datetime.Formatters;
import t3.utils.mongodb.json.formatters.Formatter;
import t3.utils.mongodb.json.formatters.JSONFormatters;

/**
 * Writes values on one line in the mongoexport JSON form, with the BSON types as wrapper objects
 * ($oid, $date, $numberLong, $binary, ...). This is the inverse of MongoexportFormatConverter, so
 * JsonParserMongoDB.parse(text, true) reads the text back.
 */
public class MongoexportJSONSerializer extends MongoShellJSONSerializer {
	public MongoexportJSONSerializer(DBValueConverter converter) {
		super(converter);
	}

	@Override
	protected Formatter createFormatter() {
		// Replaces the parent's pretty-print formatter; the new lines and indents that writeObject
		// and writeArray insert come from this formatter.
		return JSONFormatters.createDefaultFormatter();
	}

	@Override
	protected String getKeySeparator() {
		// Also used inside every wrapper below, so MongoSimpleMultilineJSONSerializer, which
		// returns " : ", gets spaced wrappers as well.
		return ":";
	}

	@Override
	protected void writeScalar(StringBuilder sb, Formatter formatter, Object value) {
		if (writeJsonScalar(sb, value)) {
			return;
		}
		String sep = getKeySeparator();
		if (value instanceof Long) {
			// The number is quoted, for example {"$numberLong":"42"}.
			sb.append("{\"$numberLong\"").append(sep).append('"').append(value).append("\"}");
		}
		else if (value instanceof ObjectId) {
			sb.append("{\"$oid\"").append(sep).append('"').append(((ObjectId) value).toHexString()).append("\"}");
		}
		else if (value instanceof Date) {
			sb.append("{\"$date\"").append(sep).append('"').append(Formatters.getIsoUTCFormatter().print(((Date) value).getTime())).append("\"}");
		}
		else if (value instanceof BSONTimestamp) {
			BSONTimestamp ts = (BSONTimestamp) value;
			// For example, {"$timestamp":{"t":1500000000,"i":1}}, with the seconds under t and the
			// increment under i.
			sb.append("{\"$timestamp\"").append(sep).append("{\"t\"").append(sep).append(ts.getTime())
					.append(",\"i\"").append(sep).append(ts.getInc()).append("}}");
		}
		else if (value instanceof Binary) {
			// Unlike the shell form, 16-byte UUIDs get no special case here; they come out as
			// $binary with their subtype.
			writeBinary(sb, ((Binary) value).getType(), ((Binary) value).getData());
		}
		else if (value instanceof byte[]) {
			writeBinary(sb, (byte) 0, (byte[]) value);
		}
		else if (value instanceof CodeWScope) {
			// Tested before Code because CodeWScope extends it; the code becomes a quoted string
			// and the scope becomes a nested object.
			sb.append("{\"$code\"").append(sep);
			writeString(sb, ((CodeWScope) value).getCode());
			sb.append(",\"$scope\"").append(sep);
			writeObject(sb, formatter, ((CodeWScope) value).getScope());
			sb.append('}');
		}
		else if (value instanceof Code) {
			sb.append("{\"$code\"").append(sep);
			writeString(sb, ((Code) value).getCode());
			sb.append('}');
		}
		else if (value instanceof Pattern) {
			sb.append("{\"$regex\"").append(sep);
			writeString(sb, ((Pattern) value).pattern());
			// The pattern is stored as a quoted string, so slashes need no escaping; the options
			// use the same letters as the shell form.
			sb.append(",\"$options\"").append(sep).append('"').append(getRegexOptions((Pattern) value)).append("\"}");
		}
		else if (value instanceof MinKey) {
			sb.append("{\"$minKey\"").append(sep).append("1}");
		}
		else if (value instanceof MaxKey) {
			sb.append("{\"$maxKey\"").append(sep).append("1}");
		}
		else if (value instanceof BsonUndefined) {
			sb.append("{\"$undefined\"").append(sep).append("true}");
		}
		else if (value instanceof Symbol) {
			// Written as a plain JSON string, with no wrapper.
			writeString(sb, ((Symbol) value).getSymbol());
		}
		else if (value instanceof DBRef) {
			DBRef dbRef = (DBRef) value;
			sb.append("{\"$ref\"").append(sep);
			writeString(sb, dbRef.getCollectionName());
			sb.append(",\"$id\"").append(sep);
			// Goes through writeValue, so an ObjectId id is written as {"$oid":"..."}.
			writeValue(sb, formatter, dbRef.getId());
			if (dbRef.getDatabaseName() != null) {
				sb.append(",\"$db\"").append(sep);
				writeString(sb, dbRef.getDatabaseName());
			}
			sb.append('}');
		}
		else {
			writeString(sb, value.toString());
		}
	}

	protected void writeBinary(StringBuilder sb, byte type, byte[] data) {
		String sep = getKeySeparator();
		// The subtype is written as two hex digits: 4 gives "04" and 0x80 gives "80"; without the
		// mask, a negative byte would format as "ffffff80".
		sb.append("{\"$binary\"").append(sep).append('"').append(BaseEncoding.base64().encode(data))
				.append("\",\"$type\"").append(sep).append('"').append(String.format("%02x", type & 0xFF)).append("\"}");
	}
}
