package t3.utils.docsview;

/**
 * What is copied to the clipboard from a selected field.
 */
public enum CopyFormat
{
	/** The value as plain text. */
	VALUE_AS_TEXT,
	/** The value as JSON, without the field name. */
	VALUE,
	/** The field as JSON, name and value. */
	FIELD
}
