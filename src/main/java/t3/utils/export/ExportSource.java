package t3.utils.export;

/**
 * Which documents an export takes.
 */
public enum ExportSource
{
	/** The whole current result: the documents already read plus the rest of the live cursor. */
	CURRENT_RESULT,
	/** Only the documents selected in the view. */
	SELECTED_DOCS
}
