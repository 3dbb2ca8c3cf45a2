package t3.utils.docsview;

/**
 * Which documents a write from the documents view applies to.
 */
public enum MultiWriteOption
{
	CURRENT_DOCUMENT,
	RESULT_SET,
	RESULT_SET_WITH_FIELD_PRESENT,
	ALL_DOCUMENTS,
	ALL_DOCUMENTS_WITH_FIELD_PRESENT
}
