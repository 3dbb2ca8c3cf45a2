package t3.utils.document;

/**
 * The type of a field's value. toString() gives the name shown to the user.
 */
public enum FieldType {
	UNKNOWN("Unknown"),
	NULL("Null"),
	STRING("String"),
	OBJECT("Object"),
	ARRAY("Array"),
	DOCUMENT("Document"),
	NUMBER("Double"),
	NUMBER_INT("Int32"),
	NUMBER_LONG("Int64"),
	OBJECT_ID("ObjectId"),
	BOOLEAN("Boolean"),
	DATE("Date"),
	TIMESTAMP("Timestamp"),
	BINARY("Binary"),
	CODE("Code"),
	CODE_WITH_SCOPE("Code with scope"),
	REGEX("Regular expression"),
	MIN_KEY("MinKey"),
	MAX_KEY("MaxKey"),
	SYMBOL("Symbol"),
	DBREF("DBRef"),
	UNDEFINED("Undefined");

	private final String displayName;

	FieldType(String displayName) {
		this.displayName = displayName;
	}

	@Override
	public String toString() {
		return displayName;
	}
}
