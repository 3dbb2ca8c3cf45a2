/*
 * Lists the four layouts an export can write: CSV and three JSON styles.
 */
package t3.utils.export;

public enum ExportFormat {
	CSV,
	JSON_MONGO_SHELL,
	JSON_MONGOEXPORT,
	JSON_SIMPLE_MULTILINE
}
