package t3.utils.mongodb.query;

import com.mongodb.BasicDBObject;
import com.mongodb.DB;
import com.mongodb.DBCollection;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;
import com.mongodb.MongoClient;
import com.mongodb.MongoException;
import com.mongodb.MongoInterruptedException;
import com.mongodb.MongoSocketException;

import java.time.Duration;
import java.time.Instant;

import org.pmw.tinylog.Logger;

import t3.utils.QueryResult;
import t3.utils.docsview.BackgroundWorker;
import t3.utils.document.Document;
import t3.utils.mongodb.MongoConverter;
import t3.utils.mongodb.QueryResultMongo;

/**
 * Base class for worker objects that ({@link Runnable}) compile query statement and execute it.
 * The result of retrieved documents is stored in the {@link QueryResultMongo} object which is returned
 * by calling {@link #getResult()} method. 
 */
public class DocumentRetriever implements Runnable, BackgroundWorker {
	/**
	 * Batch size hint to MongoDB server.
	 */
	private final static int BATCH_SIZE = 1000;

	/**
	 * {@link MongoClient} object that will execute query.
	 */
	protected final MongoClient client;
	/**
	 * Description of the server on which the query would be executed.
	 */
	protected final String serverDescription;
	protected final String dbName;
	protected final String collName;
	/**
	 * Field expression used as query criteria (query filter).
	 */
	protected final DBObject query;
	/**
	 * Field expression used as field projection statement.
	 */
	protected final DBObject projection;
	/**
	 * Field expression used as sort field definition.
	 */
	protected final DBObject sort;
	/**
	 * Number of documents to skip before the results start.
	 */
	protected int skip = 0;
	/**
	 * Number of documents to return in the result. If limit is zero,
	 * all documents are returned.
	 */
	protected int limit = 0;

	/**
	 * Beginning number in the result set of documents. This value is displayed
	 * to the user as first document's number.
	 */
	protected int countFrom = 0;

	/**
	 * {@link Callbacks} interface instance.
	 */
	protected Callbacks callbacks;
	
	/**
	 * Number of documents to be retrieved from the server. 
	 */
	protected volatile long progressTarget = 0;
	
	/**
	 * Number of documents processed so far.
	 */
	protected volatile long progressCount = 0;

	/**
	 * {@link DBCursor} object created by {@link DBCollection#find(DBObject, DBObject)}
	 * in the {@link #run()} method.
	 * 
	 * If cursor is provided through the constructor, the {@link DocumentRetriever} will not attempt its creation
	 * and will use cursor as it is. Note that is responsibility of the caller to correctly initialize the cursor object
	 * that will be passed to the document retriever, i.e. to create it by calling {@link DBCollection#find(DBObject, DBObject)} method
	 * with proper query and projection expressions. 
	 */
	protected DBCursor dbCursor = null;
	
	/**
	 * {@link QueryResult} object instance that is returned after all records are fetched
	 * from underlying MongoDB server. 
	 */
	protected QueryResult result;
	
	/**
	 * Indicates whether background thread has already started.
	 */
	protected volatile boolean hasStarted = false;
	
	/**
	 * Indicates that load process has already finished.
	 */
	protected volatile boolean hasFinished = false;
	
	/**
	 * Whether this retriever will actually retrieve the results and push them to {@link QueryResult}
	 * instance. If this flag is true, retrieved documents will be added to the given {@link QueryResult}
	 * object. Note that in case flag {@link #isConvertSourceDBObject} is enabled, document will be converted
	 * by it, but by setting this flag to false, no document will actually be added to the underlying
	 * collection.
	 * 
	 */
	protected boolean isGenerateResultSet = true;
	
	/**
	 * If set to true, the object retriever will parse each retrieved object to
	 * {@link Document} object instance.
	 */
	protected boolean isConvertSourceDBObject = true;
	
	/**
	 * Bit mask passed to DBCursor.addOption in run(). Zero adds no options, and it is ignored when
	 * a cursor was supplied.
	 */
	protected int cursorOptions = 0;
	
	/**
	 * Whether total number of documents in the queries collection should be determined before
	 * batch of documents is retrieved.
	 */
	protected boolean isDetermineCollectionCount = false;
	
	/**
	 * {@link MongoConverter} object instance that is used for conversions of primary
	 * serialization format to custom serialization rules. Default rules are used on creation.
	 */
	protected MongoConverter mongoConverter = new MongoConverter();

	/**
	 * Listener interface that is called during document load process is in
	 * progress or when the process finished or failed with error.
	 */
	public interface Callbacks {
		/**
		 * Called in case query was executed successfully and
		 * returned result documents.
		 * @param result {@link QueryResult} object with data and metadata for results.
		 */
		void queryCompleted(QueryResult result);
		
		/**
		 * Called by document retriever object in case document load process was aborted.
		 * @param result {@link QueryResultMongo} object with loaded documents and parameters.
		 */
		void queryAborted(QueryResult result);
		/**
		 * Called by document retriever object in case document load process failed
		 * with exception.
		 * @param result {@link QueryResultMongo} object with failed results.
		 * @param errorMessage error message.
		 * @param isConnectionError whether connection error caused the  retrieval process to fail.
		 */
		void queryFailed(QueryResult result, String errorMessage, boolean isConnectionError);
		
		/**
		 * Called to update status message on the status bar.
		 * @param statusMessage status message to be displayed.
		 * @param statusLineIndex index of status bar.
		 */
		default void updateStatus(String statusMessage, int statusLineIndex) {};
	}
	
	/**
	 * Creates new {@link DocumentRetriever} object.
	 * 
	 * @param client
	 *            {@link MongoClient} object that should query MongoDB.
	 * @param serverDescription
	 * @param dbName
	 *            database name.
	 * @param collName
	 *            collection name.
	 * @param query
	 *            {@link BasicDBObject} object with query conditions.
	 * @param projection
	 *            {@link BasicDBObject} object with base document's
	 *            projection criteria.
	 * @param sort
	 *            {@link BasicDBObject} object with sort criteria.
	 * @param skip
	 *            skip statement of base query.
	 * @param limit
	 *            limit statement of base query.
	 * @param countFrom
	 *            Number to use for first document (for display purposes).
	 * @param callbacks
	 *            {@link Callbacks} interface objects.
	 */
	public DocumentRetriever(MongoClient client, String serverDescription, String dbName, String collName, BasicDBObject query, BasicDBObject projection, BasicDBObject sort, int skip, int limit, int countFrom, DocumentRetriever.Callbacks callbacks) {
		this.client = client;
		this.serverDescription = serverDescription;
		this.dbName = dbName;
		this.collName = collName;
		this.query = query;
		this.projection = projection;
		this.sort = sort;
		this.skip = skip;
		this.limit = limit;
		this.countFrom = countFrom;

		this.callbacks = callbacks;

		this.result = new QueryResultMongo(query, projection, sort);
		this.result.setSkip(skip);
		this.result.setLimit(limit);
		this.result.setDatabase(dbName);
		this.result.setCollection(collName);
		this.result.setServerDescription(serverDescription);
	}

	/**
	 * Creates new {@link DocumentRetriever} object with given result callbacks and
	 * {@link DBCursor} instance already applied over existing collection.
	 * <p/>
	 * Query expression is determined by cursor's {@link DBCursor#getQuery()}
	 * method.
	 * <p/>
	 * {@link #dbCursor} object is passed in the constructor to use. If it is nonNull,
	 * runner thread will not attempt to create cursor object with
	 * {@link DBCollection#find(DBObject, DBObject)} method.
	 * 
	 * @param client
	 *            {@link MongoClient} object that should query MongoDB.
	 * @param serverDescription
	 * @param dbName
	 *            database name.
	 * @param collName
	 *            collection name.
	 * @param dbCursor
	 *            {@link DBCursor} instance to be used.
	 * @param callbacks
	 *            {@link Callbacks} instance.
	 */
	public DocumentRetriever(MongoClient client, String serverDescription, String dbName, String collName, DBCursor dbCursor, Callbacks callbacks) {
		this.client = client;
		this.dbCursor = dbCursor;
		
		// A supplied cursor already carries query, skip, projection and limit, so they are read
		// back from it. Sort is not read back and stays null.
		if (dbCursor != null) {
			query = dbCursor.getQuery();
			skip = getSkip(dbCursor);
			projection = dbCursor.getKeysWanted();
			limit = dbCursor.getLimit();
		} else {
			// Without a cursor, skip and limit stay 0, and run() builds a cursor with an empty
			// query, which matches every document.
			query = new BasicDBObject();
			projection = new BasicDBObject();
		}
		this.serverDescription = serverDescription;
		
		this.dbName = dbName;
		this.collName = collName;
		this.sort = null;
		this.countFrom = 0;

		this.callbacks = callbacks;

		this.result = new QueryResultMongo(query, projection, sort);
		this.result.setSkip(skip);
		this.result.setLimit(limit);
		this.result.setDatabase(dbName);
		this.result.setCollection(collName);
		this.result.setServerDescription(serverDescription);
	}
	
	/**
	 * Creates new {@link DocumentRetriever} object.
	 * 
	 * @param client
	 *            {@link MongoClient} object that should query MongoDB.
	 * @param serverDescription
	 * @param dbName
	 *            database name.
	 * @param collName
	 *            collection name.
	 * @param query
	 *            {@link BasicDBObject} object with query conditions.
	 * @param projection
	 *            {@link BasicDBObject} object with base document's
	 *            projection criteria.
	 * @param sort
	 *            {@link BasicDBObject} object with sort criteria.
	 * @param callbacks
	 *            {@link Callbacks} interface objects.
	 */
	protected DocumentRetriever(MongoClient client, String serverDescription, String dbName, String collName, BasicDBObject query, BasicDBObject projection, BasicDBObject sort, Callbacks callbacks) {
		this.client = client;
		this.serverDescription = serverDescription;
		this.dbName = dbName;
		this.collName = collName;
		this.query = query;
		this.projection = projection;
		this.sort = sort;
		this.callbacks = callbacks;

		// skip and limit keep their default 0 here, meaning no skip and no limit.
		this.result = new QueryResultMongo(query, projection, sort);
		this.result.setSkip(0);
		this.result.setLimit(0);
		this.result.setDatabase(dbName);
		this.result.setCollection(collName);
		this.result.setServerDescription(serverDescription);
	}
	
	/**
	 * Sets result callbacks for this runner.
	 * @param callbacks {@link Callbacks} instance to use.
	 */
	public void setCallbacks(Callbacks callbacks) {
		this.callbacks = callbacks;
	}
	
	/**
	 * Returns {@link QueryResult} object with retrieved docs.
	 * @return {@link QueryResult} object with retrieved docs.
	 */
	public QueryResult getResult() {
		return result;
	}
	
	/**
	 * Worker body. It reports the outcome through callbacks: queryCompleted via completed(),
	 * queryAborted, or queryFailed.
	 */
	@Override
	public void run() {
		DBCollection collection;
		boolean interrupted = false;
		int docCount = countFrom;
		// A one-element array lets apply, finalizeApply and dispose hand back an error message
		// along with their boolean result.
		String[] refErrMsg = new String[1];
		
		hasStarted = true;
		// cancel() sets hasFinished to request a stop. The loop checks it before each document.
		hasFinished = false;
		progressCount = 0;
				
		Instant start = Instant.now();
		
		// Catch order matters: MongoSocketException and MongoInterruptedException extend
		// MongoException, so they must be caught before it.
		try {
			// A cursor is built only when none was supplied. A supplied cursor is used as it is,
			// with its own skip, limit and sort, and its limit becomes progressTarget (0 when it
			// has none).
			if (dbCursor == null) {
				DB db = client.getDB(dbName);
				
				collection = db.getCollection(collName);
	
				dbCursor = collection.find(query, projection);
	
				result.setSkip(skip);
				
				// apply skip if needed
				if (skip > 0)
					dbCursor = dbCursor.skip(skip);
	
				if (cursorOptions != 0) {
					Logger.debug("Adding cursor options: " + cursorOptions);
					dbCursor.addOption(cursorOptions);
				}
				
				if (sort instanceof BasicDBObject && ((BasicDBObject)sort).size() > 0)
					dbCursor = dbCursor.sort(sort);
				else
					dbCursor = dbCursor.sort(sort);
				
				// progressTarget is the expected document count: the limit when one is set,
				// otherwise the server count if requested, else Integer.MAX_VALUE so no extra
				// count query is sent.
				if (limit > 0) {
					dbCursor = dbCursor.limit(limit);
					
					progressTarget = limit;
				} else {
					if (isDetermineCollectionCount)
						progressTarget = dbCursor.size(); // with the skip applied
					else // don't force querying the server
						progressTarget = Integer.MAX_VALUE;
				}
			} else // progress target is the limit size of the page
				progressTarget = limit;
			
			// Only a hint for how many documents the server returns per round trip. It does not
			// cap the total.
			dbCursor.batchSize(BATCH_SIZE);
			
			// The result keeps the open cursor until it is exhausted, at which point it is set to
			// null below.
			result.setCursor(dbCursor);
			
			while (true) {
				// An interrupt or cancel() ends the loop as an abort. The cursor stays open in the
				// result.
				if (Thread.currentThread().isInterrupted() || hasFinished) {
					interrupted = true;
					break;
				}
				
				// Exhaustion is checked before checkDone, so a page that ends exactly at the last
				// document is marked exhausted and its cursor closed.
				if (!dbCursor.hasNext()) {
					closeCursor();
					result.setCursor(null);
					result.setCursorExhausted(true);
					break;
				}
				
				// Page limit reached with documents still pending, so the cursor stays open in the
				// result.
				if (checkDone()) {
					if (!dbCursor.hasNext()) {
						closeCursor();
						result.setCursor(null);
					}
					
					break;
				}
				
				DBObject rawDbObj = dbCursor.next();
				result.increaseCursorDocIndex();
				
				docCount++;
				
				Document document;
				
				// Do we need to parse document to object instance?
				if (isConvertSourceDBObject) {
					// Conversion runs even when isGenerateResultSet is false, so apply() still
					// receives a Document.
					document = MongoConverter.convertToDocument(rawDbObj, "");
					
					if (isGenerateResultSet) // should we put document in the final resultset?
						result.addDocument(document);
					// Numbering continues from countFrom. For example, countFrom 20 names the
					// first document "(21) {_id : ...}".
					document.setName("(" + String.valueOf(docCount) + ") {_id : " + mongoConverter.convertToDisplayString(document.getIdField()) + "}");
				} else {
					document = null;
				}

				// A false return stops the retrieval and reports refErrMsg[0]. This document is
				// then not counted as processed.
				if (!apply(document, rawDbObj, refErrMsg)) {
					callbacks.queryFailed(result, refErrMsg[0], false);
					return;
				}

				result.documentProcessed();
				progressCount++;
			}
			
			// we're done here
			if (!finalizeApply(refErrMsg)) {
				callbacks.queryFailed(result, refErrMsg[0], false);
				return;
			}
		} catch (MongoSocketException ex) {
			String errMsg = "[" + result.getDatabase() + "." + result.getCollection() + "@" + result.getServerDescription() + "] Connection error!\n" + ex.getMessage();
			
			callbacks.queryFailed(result, errMsg, true);
			return;
		} catch (MongoInterruptedException ex) {
			// An interrupt during a server call is reported as an abort, the same as cancel().
			interrupted = true;
		} catch (MongoException ex) {
			String errMsg = "[" + result.getDatabase() + "." + result.getCollection() + "@" + result.getServerDescription() + "] Database error!\n" + ex.getMessage();
			
			callbacks.queryFailed(result, errMsg, false);
			return;
		} catch (IllegalStateException ex) {
			String errMsg = "[" + result.getDatabase() + "." + result.getCollection() + "@" + result.getServerDescription() + "] : Connection was closed!";
			
			callbacks.queryFailed(result, errMsg, true);
			return;
		} catch(Exception ex) {
			String errMsg = "[" + result.getDatabase() + "." + result.getCollection() + "@" + result.getServerDescription() + "] : An error occurred while retrieving documents!\n\n" + ex.getMessage();
			
			callbacks.queryFailed(result, errMsg, false);
			return;
		} finally {
			// Runs on every exit path. The total is the number of processed documents, cast from
			// long to int.
			result.setTotalCount((int)progressCount);

			Logger.debug("DocumentRetriever finished");
			// Set here so hasFinished() becomes true however run() exits.
			hasFinished = true;
			
			// A false dispose() reports queryFailed and skips the abort or completion callback
			// below.
			if (!dispose(refErrMsg)) {
				callbacks.queryFailed(result, refErrMsg[0], false);
				return;
			}
		}
		

		// Aborted runs do not record a duration.
		if (interrupted)
			// we're done here
			callbacks.queryAborted(result);
		else {
			result.setDuration(Duration.between(start, Instant.now()));
			completed();
		}
	}
	
	/**
	 * Checks whether this process should stop here.
	 * @return true in order to end this document retrieval process.
	 */
	protected boolean checkDone() {
		// finish if needed
		return false;
	}
	
	/**
	 * Closes cursor instance.
	 */
	protected void closeCursor() {
		// Close errors are ignored. The field is nulled either way, so repeated calls do nothing.
		if (dbCursor != null) {
			try {
				Logger.debug("Closing DocumentRetriever cursor");
				dbCursor.close();
			} catch(Exception ex) {}
			
			dbCursor = null;
		}
	}
	
	/**
	 * Hook called only after a run that was neither aborted nor failed.
	 */
	protected void completed() {
		callbacks.queryCompleted(result);
	}
	
	/**
	 * Hook called once per document. document is null when isConvertSourceDBObject is false.
	 * Return false with a message in refErrMsg[0] to fail the run.
	 */
	protected boolean apply(Document document, DBObject rawDbObj, String[] refErrMsg) {
		
		// mark as ok
		return true;
	}
	
	/**
	 * Called after the loop exits, including a stop by cancel(), but not after an exception.
	 */
	protected boolean finalizeApply(String[] refErrMsg) {
		// mark as ok
		return true;
	}
	
	/**
	 * Called from finally on every exit path, after hasFinished has been set.
	 */
	protected boolean dispose(String[] refErrMsg) {
		// mark as ok
		return true;
	}
	
	/**
	 * Checks whether background thread has already started (and maybe finished).
	 * @return if background thread has already started.
	 */
	public boolean hasStarted() {
		return hasStarted;
	}
	
	public boolean hasFinished() {
		return hasFinished;
	}
	
	/**
	 * Only requests a stop. The loop notices it before the next document, and a server call
	 * already under way is not interrupted.
	 */
	public void cancel() {
		hasFinished = true;
	}
	
	/**
	 * The progress fields are volatile, so another thread polling them sees the worker's updates.
	 */
	public long getProgressTarget() {
		return progressTarget;
	}
	
	public long getProgressCount() {
		return progressCount;
	}

	/**
	 * The driver's DBCursor has no getSkip(), so the skip is read from the cursor's find options.
	 */
	public static int getSkip(DBCursor cursor) {
		try {
			java.lang.reflect.Field findOptions = DBCursor.class.getDeclaredField("findOptions");
			findOptions.setAccessible(true);
			return ((com.mongodb.client.model.DBCollectionFindOptions) findOptions.get(cursor)).getSkip();
		} catch (ReflectiveOperationException ex) {
			throw new IllegalStateException("Cannot read the skip of the cursor", ex);
		}
	}
}
