package t3.utils.export;

/**
 * What an import or a copy into a collection does with a document whose _id already exists in
 * the target collection.
 */
public enum DocumentInsertionMode
{
	/** Stop with an error at the first clash. */
	ABORT,
	/** Keep the existing document and count the incoming one as skipped. */
	SKIP,
	/** Replace the existing document. */
	OVERWRITE_EXISTING,
	/** Insert the incoming document with a new ObjectId when its _id clashes. */
	INSERT_WITH_NEW_ID_ON_CLASH,
	/** Give every incoming document a new ObjectId. */
	ALWAYS_INSERT_WITH_NEW_ID,
	/** Drop the target collection before the import. */
	DROP_EXISTING_COLLECTION
}
