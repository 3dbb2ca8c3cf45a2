package t3.utils.document;

import t3.utils.DBValueConverter;

/**
 * The root of a document tree. Its name is the caption shown for the document; the id field name
 * tells which field identifies it.
 */
public class Document extends ObjectField {
	protected String idFieldName;

	public Document(String name, String idFieldName) {
		super(name, FieldType.DOCUMENT);
		this.idFieldName = idFieldName;
	}

	/**
	 * A document holding the fields of the object, which move to the new document.
	 */
	public Document(ObjectField object) {
		this(object.getName(), "_id");
		for (Field field : object.getFields()) {
			addField(field);
		}
	}

	public void setIdFieldName(String idFieldName) {
		this.idFieldName = idFieldName;
	}

	public Field getIdField() {
		return getField(idFieldName);
	}

	/**
	 * The database value of the id field, or null if the document has none.
	 */
	public Object getRawIdValue(DBValueConverter converter) {
		Field idField = getIdField();
		return idField == null ? null : converter.convertFieldValueToDBValue(idField);
	}
}
