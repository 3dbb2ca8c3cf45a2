package t3.utils.mongodb.json.serializers;

import t3.utils.DBValueConverter;
import t3.utils.mongodb.json.formatters.Formatter;
import t3.utils.mongodb.json.formatters.JSONFormatters;

/**
 * Writes values as indented, multi-line JSON, with the BSON types in the mongoexport wrapper form,
 * so that JsonParserMongoDB.parse(text, true) reads the text back.
 */
public class MongoSimpleMultilineJSONSerializer extends MongoexportJSONSerializer {
	public MongoSimpleMultilineJSONSerializer(DBValueConverter converter) {
		super(converter);
	}

	@Override
	protected Formatter createFormatter() {
		return JSONFormatters.createPrettyPrintFormatter();
	}

	@Override
	protected String getKeySeparator() {
		return " : ";
	}
}
