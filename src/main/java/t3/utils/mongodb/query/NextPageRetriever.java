package t3.utils.mongodb.query;

import com.mongodb.DBCursor;
import com.mongodb.MongoClient;

/**
 * Loads new docs over existing cursor.
 */
public class NextPageRetriever extends DocumentRetriever {
	protected int nDocsToLoad;

	/**
	 * Page and first-document indexes come from the caller, because the supplied cursor does not
	 * carry them.
	 */
	public NextPageRetriever(MongoClient client, String serverDescription, String dbName, String collName, DBCursor dbCursor, int pageStartIndex, int firstDocIndex, int nDocsToLoad, Callbacks callbacks) {
		super(client, serverDescription, dbName, collName, dbCursor, callbacks);
		
		this.nDocsToLoad = nDocsToLoad;

		result.setPageStartIndex(pageStartIndex);
		result.setFirstDocIndex(firstDocIndex);
		countFrom = firstDocIndex;
	}
	
	/**
	 * Stops after nDocsToLoad documents and leaves the cursor open in the result.
	 */
	@Override
	protected boolean checkDone() {
		// check if we've reached desired number of docs per page
		return (progressCount >= nDocsToLoad);
	}
}
