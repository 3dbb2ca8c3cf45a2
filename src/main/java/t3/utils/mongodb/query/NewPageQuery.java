/*
 * Reads one page of documents. The inherited run loop stops once progressCount reaches the page
 * size, over either a newly built query or a given cursor.
 */
package t3.utils.mongodb.query;

import com.mongodb.BasicDBObject;
import com.mongodb.DBCursor;
import com.mongodb.MongoClient;

/**
 * Loads new page of documents from underlying collection.
 */
public class NewPageQuery extends DocumentRetriever {
	
	/**
	 * Page size that checkDone compares with progressCount, which run resets to zero at each
	 * start.
	 */
	protected int nDocsToRead;
	
	protected int initialPageStartIndex;

	public NewPageQuery(MongoClient client, String serverDescription, String dbName, String collName, BasicDBObject query, BasicDBObject projection, BasicDBObject sort, int skip, int limit, int countFrom, int nDocsToRead, int initialPageStartIndex, DocumentRetriever.Callbacks callbacks) {
		super(client, serverDescription, dbName, collName, query, projection, sort, skip, limit, countFrom, callbacks);
		
		this.nDocsToRead = nDocsToRead;
		
		this.initialPageStartIndex = initialPageStartIndex; 
		this.result.setPageStartIndex(initialPageStartIndex);
		this.result.setFirstDocIndex(initialPageStartIndex);
	}

	public NewPageQuery(MongoClient client, String serverDescription, String dbName, String collName, DBCursor dbCursor, DocumentRetriever.Callbacks callbacks, int pageSize, int initialPageStartIndex) {
		super(client, serverDescription, dbName, collName, dbCursor, callbacks);

		// This constructor takes the page size from pageSize, while skip and limit come from the
		// cursor.
		nDocsToRead = pageSize;
		
		this.initialPageStartIndex = initialPageStartIndex; 
		this.result.setPageStartIndex(initialPageStartIndex);
		this.result.setFirstDocIndex(initialPageStartIndex);
	}
	
	/**
	 * run calls this only after hasNext was true. With a page size of 20, it stops after the 20th
	 * document and leaves the cursor open; with 0, it reads none.
	 */
	@Override
	protected boolean checkDone() {
		// check if we've reached desired number of docs per page
		return (progressCount >= nDocsToRead);
	}
}
