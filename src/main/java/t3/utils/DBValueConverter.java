/*
 * Declares the conversions a database back end supplies between driver values, document-model
 * fields and text; the one-argument convertValueToString delegates to the two-argument form
 * without a binary-data description.
 */
package t3.utils;

import t3.utils.document.Field;
import t3.utils.document.FieldType;

/**
 * Database-specific conversions between driver values, the document model and text.
 */
public interface DBValueConverter {
	FieldType[] getEditableTypes();

	Object defaultFieldValue(FieldType type);

	String convertToDisplayString(Field field);

	String convertValueToString(Object object, boolean addBinDataDescription);

	default String convertValueToString(Object object) {
		return convertValueToString(object, false);
	}

	Object convertFieldValueToDBValue(Field field);

	DBValueSerializer getJsonSerializer();
}
