/*
 * Holds one query's outcome: the query, projection and sort it ran with, both as objects and as
 * text, the documents read so far in a DocsContainer, and the state of the cursor that can supply
 * more. Readers append with addDocument and move the cursor index forward as they go. Only the
 * counters of processed and skipped documents are guarded by the object's lock, so they can be
 * bumped from several threads; every other field is read and written without synchronization.
 */
package t3.utils;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import t3.utils.document.Document;

/**
 * The documents a query gave, with what was asked and how the reading went.
 */
public class QueryResult {
	/**
	 * Says which kind of request produced the result; it is FIND unless the four-argument
	 * constructor or setType says otherwise.
	 */
	public enum Type {
		FIND,
		FIND_ONE,
		EXPLAIN_RESULT
	}

	/**
	 * The documents of a result, in order, under a name.
	 */
	public static class DocsContainer {
		/**
		 * Empty rather than null until setName is called.
		 */
		private String name = "";
		private final List<Document> documents = new ArrayList<>();

		public void setName(String name) {
			this.name = name;
		}

		public int size() {
			return documents.size();
		}

		/**
		 * Gives the list itself, not a copy, so documents added through QueryResult.addDocument
		 * show up here and a caller's changes change the container.
		 */
		public List<Document> getDocuments() {
			return documents;
		}

		public Document getDocument(int index) {
			return documents.get(index);
		}

		/**
		 * Null on an empty container, where getDocument(0) would throw IndexOutOfBoundsException
		 * instead.
		 */
		public Document getFirst() {
			return documents.isEmpty() ? null : documents.get(0);
		}
	}

	protected final Object query;
	protected final Object projection;
	protected final Object sort;
	protected Type type;
	/**
	 * Created with the result and never replaced, so a container obtained once keeps seeing later
	 * additions.
	 */
	protected final DocsContainer docsContainer = new DocsContainer();
	protected Object cursor;
	protected boolean isCursorExhausted;
	/**
	 * Starts at zero and is only ever raised, by one per increaseCursorDocIndex call.
	 */
	protected int cursorDocIndex;
	protected int taskId;
	protected Duration duration;
	protected int pageStartIndex;
	protected int firstDocIndex;
	protected long totalCount;
	protected String serverDescription;
	protected String database;
	protected String collection;
	protected int skip;
	protected int limit;
	protected String queryString;
	protected String projectionString;
	protected String sortString;
	protected String warning;
	protected int documentsProcessed;
	protected int documentsSkipped;

	public QueryResult(Object query, Object projection, Object sort) {
		// The three-argument form always means a plain find.
		this(query, projection, sort, Type.FIND);
	}

	public QueryResult(Object query, Object projection, Object sort, Type type) {
		this.query = query;
		this.projection = projection;
		this.sort = sort;
		this.type = type;
	}

	public void setType(Type type) {
		this.type = type;
	}

	public DocsContainer getDocsContainer() {
		return docsContainer;
	}

	public void addDocument(Document document) {
		// Appends straight to the container's private list, so documents keep the order in which
		// they were added.
		docsContainer.documents.add(document);
	}

	/**
	 * The open cursor the documents came from, or null once it is closed.
	 */
	public void setCursor(Object cursor) {
		this.cursor = cursor;
	}

	public Object getCursor() {
		return cursor;
	}

	public void setCursorExhausted(boolean isCursorExhausted) {
		this.isCursorExhausted = isCursorExhausted;
	}

	public void increaseCursorDocIndex() {
		cursorDocIndex++;
	}

	public void setTaskId(int taskId) {
		this.taskId = taskId;
	}

	public Duration getDuration() {
		return duration;
	}

	public void setDuration(Duration duration) {
		this.duration = duration;
	}

	public int getPageStartIndex() {
		return pageStartIndex;
	}

	public void setPageStartIndex(int pageStartIndex) {
		this.pageStartIndex = pageStartIndex;
	}

	public int getFirstDocIndex() {
		return firstDocIndex;
	}

	public void setFirstDocIndex(int firstDocIndex) {
		this.firstDocIndex = firstDocIndex;
	}

	public void setTotalCount(long totalCount) {
		this.totalCount = totalCount;
	}

	public String getServerDescription() {
		return serverDescription;
	}

	public void setServerDescription(String serverDescription) {
		this.serverDescription = serverDescription;
	}

	public String getDatabase() {
		return database;
	}

	public void setDatabase(String database) {
		this.database = database;
	}

	public String getCollection() {
		return collection;
	}

	public void setCollection(String collection) {
		this.collection = collection;
	}

	public void setSkip(int skip) {
		this.skip = skip;
	}

	public void setLimit(int limit) {
		this.limit = limit;
	}

	public void setQueryString(String queryString) {
		this.queryString = queryString;
	}

	public void setProjectionString(String projectionString) {
		this.projectionString = projectionString;
	}

	public void setSortString(String sortString) {
		this.sortString = sortString;
	}

	public String getWarning() {
		return warning;
	}

	public void setWarning(String warning) {
		this.warning = warning;
	}

	// The counters are synchronized: bulk insertion threads count skipped documents while the
	// reading thread counts processed ones.
	public synchronized int getDocumentsProcessed() {
		return documentsProcessed;
	}

	/**
	 * Overwrites the processed count only; the skipped count is left as it is.
	 */
	public synchronized void setDocsProcessed(int documentsProcessed) {
		this.documentsProcessed = documentsProcessed;
	}

	public synchronized void documentProcessed() {
		documentsProcessed++;
	}

	public synchronized int getDocumentsSkipped() {
		return documentsSkipped;
	}

	public synchronized void documentSkipped() {
		documentsSkipped++;
	}

	/**
	 * Zeroes both counters under one lock, so no synchronized reader sees one reset and the other
	 * not.
	 */
	public synchronized void resetStats() {
		documentsProcessed = 0;
		documentsSkipped = 0;
	}
}
