package t3.utils.docsview.mongodb;

import com.google.common.base.Strings;
import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.Cursor;
import com.mongodb.DB;
import com.mongodb.DBCollection;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;
import com.mongodb.MongoClient;
import com.mongodb.MongoException;
import com.mongodb.ReadPreference;
import com.mongodb.Tag;
import com.mongodb.TagSet;
import com.mongodb.WriteConcern;
import com.mongodb.WriteResult;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.math3.util.Pair;
import org.bson.BSONObject;
import org.bson.types.BasicBSONList;
import org.bson.types.ObjectId;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.pmw.tinylog.Logger;

import t3.utils.CurrentOptQuery;
import t3.utils.DBValueSerializer;
import t3.utils.QueryResult;
import t3.utils.SerializationOption;
import t3.utils.StringHelpers;
import t3.utils.TriConsumer;
import t3.utils.Triple;
import t3.utils.connman.Connection;
import t3.utils.connman.ConnectionManager;
import t3.utils.docsview.AsyncUiExecutor;
import t3.utils.docsview.CopyFormat;
import t3.utils.docsview.DocsViewController;
import t3.utils.docsview.DocsViewControllerCallback;
import t3.utils.docsview.MultiWriteOption;
import t3.utils.docsview.editors.CellEditorProvider;
import t3.utils.document.ArrayField;
import t3.utils.document.Document;
import t3.utils.document.Field;
import t3.utils.document.FieldType;
import t3.utils.document.ObjectField;
import t3.utils.export.CsvOptions;
import t3.utils.export.DocumentInsertionMode;
import t3.utils.export.ExportFormat;
import t3.utils.export.JsonOptions;
import t3.utils.json.JsonParseException;
import t3.utils.mongodb.MongoConverter;
import t3.utils.mongodb.QueryResultMongo;
import t3.utils.mongodb.commanddispatcher.CommandDispatcher;
import t3.utils.mongodb.commanddispatcher.UiUpdater;
import t3.utils.mongodb.commanddispatcher.UpdateCommand;
import t3.utils.mongodb.dcs.DocumentsSynchronizer;
import t3.utils.mongodb.importexport.DocumentExporterToCollection;
import t3.utils.mongodb.importexport.DocumentExporterToCsvClipboard;
import t3.utils.mongodb.importexport.DocumentExporterToCsvFile;
import t3.utils.mongodb.importexport.DocumentExporterToJsonClipboard;
import t3.utils.mongodb.importexport.DocumentExporterToJsonFile;
import t3.utils.mongodb.importexport.DocumentImporterFromCSVRunnable;
import t3.utils.mongodb.importexport.DocumentImporterFromClipboard;
import t3.utils.mongodb.importexport.DocumentImporterFromCollection;
import t3.utils.mongodb.importexport.DocumentImporterFromJsonFile;
import t3.utils.mongodb.importexport.JsonValidatorRunnable;
import t3.utils.mongodb.importexport.SelectedDocumentsExporterToCollection;
import t3.utils.mongodb.importexport.SelectedDocumentsExporterToCsvClipboard;
import t3.utils.mongodb.importexport.SelectedDocumentsExporterToCsvFile;
import t3.utils.mongodb.importexport.SelectedDocumentsExporterToJsonClipboard;
import t3.utils.mongodb.importexport.SelectedDocumentsExporterToJsonFile;
import t3.utils.mongodb.json.parser.JsonParserMongoDB;
import t3.utils.mongodb.query.DocumentRetriever;
import t3.utils.mongodb.query.NewPageQuery;
import t3.utils.mongodb.query.NextPageRetriever;
import t3.utils.mongodb.query.OneDocumentRetriever;
import t3.utils.syncview.SyncLocation;
import t3.utils.syncview.SyncPair;
import t3.utils.syncview.SyncViewContainer;
import t3.utils.workbench.shellobjects.ShellMethodCall;

/**
 * Controller for a documents view backed by MongoDB
 */
public class DocsViewControllerMongo extends DocsViewController {

	protected static final boolean THROW_ON_NO_CHANGE = true;

	protected CellEditorProvider cellEditorProvider;

	public DocsViewControllerMongo(CellEditorProvider cellEditorProvider) {
		this.cellEditorProvider = cellEditorProvider;
	}

	/**
	 * Update the field with the new value and update the database.
	 *
	 * @param connection    the connection
	 * @param dbName        the name of the database
	 * @param collName      the name of the collection
	 * @param client        a callback into the UI
	 * @param field         the field to update
	 * @param newFieldType  the type of the new value
	 * @param newFieldValue the new value
	 * @return True if the update started, false otherwise
	 */
	public boolean updateFieldValue(final Connection connection, final String dbName, final String collName, final DocsViewControllerCallback client, final Field field, final FieldType newFieldType, final Object newFieldValue) {

		MongoConverter mongoConverter = new MongoConverter();

		final Object oldFieldValue = field.getValue();
		final FieldType oldFieldType = field.getType();

		// A null value is refused without a write. An unchanged value is skipped so no update is
		// sent.
		if (newFieldValue == null) {
			return false;
		}

		if (newFieldValue.equals(oldFieldValue)) {
			return false;
		}

		// find root and id of document containing the field
		final Document doc = field.getDocRoot();
		if (doc == null) {
			String errMsg = "updateFieldValue: Empty document root!";
			Logger.debug(errMsg + " (" + field.getPathName() + ")");
			client.fieldValueUpdateFailed(field, oldFieldValue, "Internal error");
			return false;
		}
		final Object id = doc.getRawIdValue(mongoConverter);
		if (id == null) {
			Logger.debug("updateFieldValue: No document id was found (" + field.getPathName() + ")");
			client.fieldValueUpdateFailed(field, oldFieldValue, "_id field is currently excluded.");
			return false;
		}

		final BasicDBObject q = new BasicDBObject("_id", id);
		final BasicDBObject u = new BasicDBObject("$set", new BasicDBObject(field.getPathName(), newFieldValue));

		// The view shows the new value before the write finishes; on failure the updater restores
		// oldFieldValue and oldFieldType.
		field.setValue(newFieldValue);
		field.setType(newFieldType);
		client.fieldValueUpdated(field);

		UiUpdater uiUpdater = new UiUpdater() {
			@Override
			public void run() {
				if (client.isDisposed()) {
					return;
				}
				if (!errMsg.isEmpty()) {
					client.showErrorMessage("Failed to set value", this.errMsg);
					field.setValue(oldFieldValue);
					field.setType(oldFieldType);
					client.fieldValueUpdated(field);
				} else if (client instanceof SyncViewContainer) {
					((SyncViewContainer) client).refreshDifferenceForField(field);
				}
				client.operationDone();
			}
		};

		// Single document. Zero matched counts as a failure, so a document removed elsewhere
		// triggers the revert.
		UpdateCommand updateCommand = createUpdateCommand(connection, dbName, collName, q, u, false, true);

		runCommand(updateCommand, client, uiUpdater);
		return true;
	}

	/**
	 * Modify the name of the field and update the database.
	 *
	 * @param connection the connection
	 * @param dbName     the name of the database
	 * @param collName   the name of the collection
	 * @param client     a callback into the UI
	 * @param field      the field to rename
	 * @param newName    the new name of the field
	 * @return True if the update started, false otherwise
	 */
	public boolean updateFieldName(final Connection connection, final String dbName, final String collName, final DocsViewControllerCallback client, final Field field, String newName) {
		String errTitle = "Rename failed";
		String oldName = field.getName();
		// Captured before setName below; after the rename, getPathName returns the new path.
		final String oldPathName = field.getPathName();

		if (oldName.equals(newName)) {
			return false;
		}

		// A '.' would make MongoDB read the new name as a nested path.
		if (newName.indexOf('.') >= 0) {
			client.showErrorMessage(errTitle, "Field names cannot contain a '.'");
			return false;
		}

		final Document doc = field.getDocRoot();
		if (doc == null) {
			Logger.error("rename field: Empty document root!");
			client.fieldNameUpdateFailed(field, oldName, "Internal error");
			return false;
		}
		MongoConverter mongoConverter = new MongoConverter();
		final Object id = doc.getRawIdValue(mongoConverter);
		if (id == null) {
			Logger.error("rename field: No document _id was found");
			client.fieldNameUpdateFailed(field, oldName, "_id field is currently excluded.");
			return false;
		}

		UiUpdater uiUpdater;
		UpdateCommand updateCommand;
		final BasicDBObject q = new BasicDBObject("_id", id);
		// Outside arrays a server-side $rename is used. For a field under an array, the document
		// is read and the value is moved with $unset and $set, because $rename does not work
		// through array elements.
		if (field.getParentArray() == null) {
			// The view is renamed before the write; the updater puts the old name back if the
			// write fails.
			field.setName(newName);
			client.fieldValueUpdated(field);

			uiUpdater = new UiUpdater() {
				@Override
				public void run() {
					if (client.isDisposed()) {
						return;
					}
					if (!errMsg.isEmpty()) {
						client.showErrorMessage(errTitle, this.errMsg);
						field.setName(oldName);
						client.fieldValueUpdated(field);
					} else if (client instanceof SyncViewContainer) {
						((SyncViewContainer) client).refreshDifferenceForField(field);
					}
					client.operationDone();
				}
			};

			final String fieldPath = field.getPathName();
			final BasicDBObject u = new BasicDBObject("$rename", new BasicDBObject(oldPathName, fieldPath));

			// The field check fails the rename if the new path already exists in the stored
			// document, because $rename would otherwise overwrite that field.
			updateCommand = createUpdateCommandWithFieldCheck(connection, dbName, collName, q, u, fieldPath, true);
		} else {
			Field parent = field.getParent();
			if (parent == null) {
				client.showErrorMessage(errTitle, "Could not find parent of field");
				return false;
			}
			// The parent path is taken before the rename, and newPathName after it.
			final List<String> pathToParent = parent.getPathNameAsList();
			field.setName(newName);
			final String newPathName = field.getPathName();
			client.fieldValueUpdated(field);

			uiUpdater = new UiUpdater() {
				@Override
				public void run() {
					if (client.isDisposed()) {
						return;
					}
					if (!errMsg.isEmpty()) {
						client.showErrorMessage(errTitle, this.errMsg);
						client.operationDone();
						// No local revert on this path; after a failure the whole document is
						// reloaded from the database.
						client.refreshDocument(field.getDocRoot());
					} else {
						client.operationDone();
					}
				}
			};

			updateCommand = new UpdateCommand() {
				@Override
				public void run() {
					MongoClient client = (MongoClient) connection.getClient();
					DB db = client.getDB(dbName);
					DBCollection collection = db.getCollection(collName);

					Logger.debug("q=" + q.toString());
					DBObject doc = collection.findOne(q);
					if (doc == null) {
						throw new IllegalArgumentException("Could not find document with id '" + id + "'");
					}

					BSONObject mongoParent = MongoConverter.walkDownMongoPath(doc, pathToParent);
					if (mongoParent == null) {
						throw new IllegalArgumentException("Could not find field to rename in document with id '" + id + "'");
					}

					// The rename is refused before any write if the new name already exists or the
					// old field is gone; the throw leads the updater to reload the document.
					if (mongoParent.containsField(newName)) {
						throw new IllegalArgumentException("A field of the new name already exists");
					}
					if (!mongoParent.containsField(oldName)) {
						throw new IllegalArgumentException("Couldn't find field to rename in document with id '" + id + "'");
					}
					Object mongoFieldValue = mongoParent.get(oldName);

					// The value read above is removed from the old path and then set at the new
					// one; both updates address the same document by _id.
					BasicDBObject uUnset = new BasicDBObject("$unset", new BasicDBObject(oldPathName, ""));
					Logger.debug("u=" + uUnset.toString());
					WriteResult result = collection.update(q, uUnset, false, false, WriteConcern.ACKNOWLEDGED);

					BasicDBObject uSet = new BasicDBObject("$set", new BasicDBObject(newPathName, mongoFieldValue));
					Logger.debug("u=" + uSet.toString());
					result = collection.update(q, uSet, false, false, WriteConcern.ACKNOWLEDGED);
				}
			};
		}

		runCommand(updateCommand, client, uiUpdater);
		return true;
	}

	/**
	 * Retrieve the current document from the database.
	 *
	 * @param connection the connection
	 * @param dbName     the name of the database
	 * @param collName   the name of the collection
	 * @param client     a callback into the UI
	 * @param doc        document to refresh
	 * @return the task id of the current task
	 */
	public int refreshDocument(final Connection connection, final String dbName, final String collName, final DocsViewControllerCallback client, Document doc, Object projection) {

		final MongoConverter mongoConverter = new MongoConverter();
		// Without an _id the document cannot be addressed, so -1 is returned and no task is
		// started.
		final Object id = doc.getRawIdValue(mongoConverter);
		if (id == null) {
			String errMsg = "_id field is currently excluded.";
			client.showErrorMessage("Failed to retrieve document", errMsg);
			Logger.debug("refreshDocument: " + errMsg + " (" + doc.toString());
			return -1;
		}
		final BasicDBObject query = new BasicDBObject("_id", id);
		final int taskId = increaseTaskId();

		DocumentRetriever.Callbacks handler = new DocumentRetriever.Callbacks() {

			@Override
			public void queryCompleted(final QueryResult result) {
				Display.getDefault().asyncExec(new Runnable() {
					@Override
					public void run() {
						// The task is unregistered before the checks, so stale or disposed views
						// still release it; only the current task's result reaches the view.
						removeAssociatedTask(taskId);
						if (client.isDisposed()) {
							return;
						}
						if (!client.isCurrentTask(taskId)) {
							return;
						}
						if (result.getDocsContainer().size() > 0) {
							result.setTaskId(taskId);
							client.documentRefreshed(doc, result.getDocsContainer().getDocuments().get(0));
						} else {
							String errMsg = "Failed to retrieve document with id '" + id.toString() + "'";
							client.showErrorMessage("Failed to retrieve document", errMsg);
						}
						client.operationDone();
					}
				});
			}

			@Override
			public void queryAborted(QueryResult queryResult) {
				Display.getDefault().asyncExec(new Runnable() {
					@Override
					public void run() {
						removeAssociatedTask(taskId);
						if (!client.isCurrentTask(taskId)) {
							return;
						}
						client.operationDone();
					}
				});
			}

			@Override
			public void queryFailed(QueryResult queryResult, final String errMsg, final boolean isBrokenConnection) {
				Display.getDefault().asyncExec(new Runnable() {
					@Override
					public void run() {
						removeAssociatedTask(taskId);
						if (client.isDisposed()) {
							return;
						}
						if (!client.isCurrentTask(taskId)) {
							return;
						}
						client.showErrorMessage("Failed to retrieve documents", errMsg);
						client.operationDone();
					}
				});
			}
		};

		BasicDBObject k = null;
		// Only a BasicDBObject is used as the projection; anything else, including null, reads all
		// fields.
		if (projection instanceof BasicDBObject) {
			k = (BasicDBObject) projection;
		}

		Logger.debug("q=" + query + " k=" + projection);
		DocumentRetriever worker = new DocumentRetriever((MongoClient) connection.getClient(), connection.getShortString(), dbName, collName, query, k, null, 0, 0, 0,
				handler);
		Future<?> task = immediateBackgroundExecutor.submit(worker);
		registerAssociatedTask(taskId, task, worker);
		monitorTask(client, worker, task, taskId);

		return taskId;
	}

	public boolean addDocument(final Connection connection, final String dbName, final String collName, final String json, BiConsumer<String, Document> callback) throws JsonParseException {
		JsonParserMongoDB jsonParser = new JsonParserMongoDB();
		final BasicDBObject dbDoc = jsonParser.parse(json);

		// The _id is created here when absent, so the Document handed to the callback carries the
		// same _id as the stored document.
		if (!dbDoc.containsField("_id")) {
			dbDoc.put("_id", new ObjectId());
		}

		final Document doc = MongoConverter.convertToDocument(dbDoc, "");

		UpdateCommand insertCommand = new UpdateCommand() {
			@Override
			public void run() {
				MongoClient client = (MongoClient) connection.getClient();
				DB db = client.getDB(dbName);
				DBCollection collection = db.getCollection(collName);
				collection.insert(dbDoc, WriteConcern.ACKNOWLEDGED);
			}
		};

		CommandDispatcher.runCommand(insertCommand, errMsg -> {
			callback.accept(errMsg, doc);
		});

		return true;
	}

	/**
	 * Create a handler that receives the results of a query.
	 *
	 * @param client            a callback into the UI
	 * @param taskId            the ID of the current task
	 * @param displayDocsCount  if true, display the current count of selected documents
	 * @return the query handler
	 */
	public DocumentRetriever.Callbacks createQueryHandler(final DocsViewControllerCallback client, final int taskId, final boolean displayDocsCount) {

		// Every callback unregisters the task first, then drops the outcome if a newer task has
		// become current.
		return new DocumentRetriever.Callbacks() {

			@Override
			public void queryCompleted(final QueryResult result) {
				client.asyncExecOnUiThread(new Runnable() {
					@Override
					public void run() {
						removeAssociatedTask(taskId);
						if (!client.isCurrentTask(taskId)) {
							return;
						}
						result.setTaskId(taskId);
						client.showResult(result, displayDocsCount);
						client.operationDone();
					}
				});
			}

			@Override
			public void queryAborted(QueryResult queryResult) {
				client.asyncExecOnUiThread(new Runnable() {
					@Override
					public void run() {
						Logger.debug("Query aborted");
						removeAssociatedTask(taskId);
						if (!client.isCurrentTask(taskId)) {
							return;
						}
						client.operationDone();
					}
				});
			}

			@Override
			public void queryFailed(QueryResult queryResult, final String errMsg, final boolean isBrokenConnection) {
				client.asyncExecOnUiThread(new Runnable() {
					@Override
					public void run() {
						removeAssociatedTask(taskId);
						if (client.isDisposed()) {
							return;
						}
						if (!client.isCurrentTask(taskId)) {
							return;
						}
						client.queryFailed(errMsg);
					}
				});
			}
		};
	}

	/**
	 * Check whether increasing the 'skip' parameter would exceed the maximum allowed value (Integer.MAX_VALUE)
	 *
	 * @param skip     current skip value
	 * @param increase how much to increase skip by
	 * @return the increased skip value
	 */
	private static int safeIncreaseSkip(int skip, int increase) throws IllegalArgumentException {
		// Only non-negative offsets are accepted; the -1 "last page" marker is handled by the
		// callers before reaching here.
		if (increase < 0) {
			throw new IllegalArgumentException("Cant increase skip by a negative value");
		}
		// Tests for overflow without computing the sum. Integer.MAX_VALUE - 100 is 2147483547, so
		// skip 2147483600 increased by 100 throws instead of wrapping to a negative value.
		if (Integer.MAX_VALUE - increase < skip) {
			throw new IllegalArgumentException("Exceeded maximum skip value");
		}
		return skip + increase;
	}

	/**
	 * Prepare a cursor to skip to the end of the result set and return/cache the last <code>pageSize</code> documents.
	 *
	 * @param collection  the DBCollection to run the query against
	 * @param query       a query to filter the result set
	 * @param skip        the current skip value
	 * @param limit       the current limit value
	 * @param nDocsToRead the desired page size
	 */
	private static Triple<Integer, Integer, Integer> prepareSkipToLast(DBCollection collection, DBObject query, int skip, int limit, int nDocsToRead) {
		long count = collection.count(query);
		// Clamped at 0 so a skip past the end gives an empty remainder rather than a negative one.
		// The remainder must also fit an int before the casts below.
		count = Math.max(count - skip, 0);
		if (count > Integer.MAX_VALUE) {
			throw new IllegalArgumentException("Current query returns too many documents (more than " + Integer.MAX_VALUE + "). Cannot skip to the end.\n\nPlease refine your query.");
		}
		int skipToEnd;
		if (limit > 0) {
			// limited query
			skipToEnd = Math.min(limit, (int) count);
		} else {
			// unlimited query:
			skipToEnd = (int) count;
		}
		// Worked example with 1050 matches after skip, no limit and a page of 100: skipToEnd is
		// 950, so the result is (skip+950, 100, 950). With limit 500 it is min(500,1050)=500,
		// minus 100, giving 400. With 30 matches the difference is negative and clamps to 0, so
		// the single page starts at the beginning.
		skipToEnd = Math.max(0, skipToEnd - nDocsToRead);
		skip = safeIncreaseSkip(skip, skipToEnd);
		limit = nDocsToRead;
		// Returns the new skip, the new limit (the page size) and the start index of the last
		// page, counted from the original skip.
		return new Triple<>(skip, limit, skipToEnd);
	}

	/**
	 * Start a new query.
	 *
	 * @param connection           the connection
	 * @param database             the name of the database
	 * @param collection           the name of the collection
	 * @param client               a callback into the UI
	 * @param query                query string (JSON), may be empty
	 * @param projection           projection string (JSON), may be empty
	 * @param sort                 sort string (JSON), may be empty
	 * @param skip                 how many documents to skip in the result set
	 * @param limit                how many documents to include in the result set
	 * @param nDocsToRead          how many documents to read from the beginning of the result set
	 * @param initialPageStartIndex the index to read from
	 * @return the ID of the current task
	 */
	public int startNewQuery(final Connection connection, final String database, final String collection, final DocsViewControllerCallback client, String query, String projection,
			String sort, int skip, int limit, int nDocsToRead, int initialPageStartIndex) throws Exception {

		final int taskId = increaseTaskId();
		DocumentRetriever.Callbacks handler = createQueryHandler(client, taskId, true);

		BasicDBObject q = null;
		JsonParserMongoDB jsonParser = new JsonParserMongoDB();
		try {
			if (!query.trim().isEmpty()) {
				q = jsonParser.parse(query);
			}
		} catch (JsonParseException ex) {
			// The error code tells the caller which input failed: 0 query, 1 projection, 2 sort.
			ex.setErrCode(0);
			throw ex;
		}

		BasicDBObject p = null;
		try {
			if (!projection.trim().isEmpty()) {
				p = jsonParser.parse(projection);
			}
		} catch (JsonParseException ex) {
			ex.setErrCode(1);
			throw ex;
		}

		BasicDBObject s = null;
		try {
			if (!sort.trim().isEmpty()) {
				s = jsonParser.parse(sort);
			}
		} catch (JsonParseException ex) {
			ex.setErrCode(2);
			throw ex;
		}
		// -1 asks for the last page; any other value is an offset from skip.
		if (-1 != initialPageStartIndex) {
			skip = safeIncreaseSkip(skip, initialPageStartIndex);
			if (limit > 0) {
				// limited query:
				limit -= initialPageStartIndex;
				// The limit is shrunk so the end of the window stays fixed. For example skip 0,
				// limit 500, start 200 gives skip 200 and limit 300. A start at or past the limit
				// leaves nothing to read and throws.
				if (limit <= 0) {
					throw new IllegalArgumentException("Exceeded limit");
				}
			}
		} else {
			// skip to end (last page):
			DB db = ((MongoClient) connection.getClient()).getDB(database);
			DBCollection dbCollection = db.getCollection(collection);
			Triple<Integer, Integer, Integer> result = prepareSkipToLast(dbCollection, q, skip, limit, nDocsToRead);
			skip = result.first;
			limit = result.second;
			initialPageStartIndex = result.third;
		}

		Logger.debug(String.format("starting new query (%d , %d): q= %s p=%s s=%s skip=%d limit=%d", initialPageStartIndex, initialPageStartIndex + nDocsToRead - 1, query, projection,
				sort, skip, limit));
		NewPageQuery worker = new NewPageQuery((MongoClient) connection.getClient(), connection.getShortString(), database, collection, q, p, s, skip, limit, initialPageStartIndex, nDocsToRead,
				initialPageStartIndex, handler);
		Future<?> task = immediateBackgroundExecutor.submit(worker);
		registerAssociatedTask(taskId, task, worker);
		monitorTask(client, worker, task, taskId);

		return taskId;
	}

	/**
	 * Start a new query.
	 *
	 * @param connection           the connection
	 * @param database             the name of the database
	 * @param collection           the name of the collection
	 * @param client               a callback into the UI
	 * @param methodCallChain      a list of parsed commands
	 * @param pageSize             how many documents to read from the beginning of the result set
	 * @param initialPageStartIndex the index to read from
	 * @return the ID of the current task
	 */
	public int startNewQuery(final Connection connection, final String database, final String collection, final DocsViewControllerCallback client,
			final List<ShellMethodCall> methodCallChain, int pageSize, int initialPageStartIndex) throws Exception {
		DB db = ((MongoClient) connection.getClient()).getDB(database);
		DBCollection dbColl = db.getCollection(collection);

		DBCursor dbCursor = createFindCursor(methodCallChain, dbColl);
		final int taskId = increaseTaskId();
		DocumentRetriever.Callbacks handler = createQueryHandler(client, taskId, true);

		// Same windowing as the string-based overload, applied directly to the cursor.
		if (-1 != initialPageStartIndex) {
			int skip = DocumentRetriever.getSkip(dbCursor);
			int limit = dbCursor.getLimit();
			skip = safeIncreaseSkip(skip, initialPageStartIndex);
			if (limit > 0) {
				// limited query:
				limit -= initialPageStartIndex;
				if (limit <= 0) {
					throw new IllegalArgumentException("Exceeded limit");
				}
			}
			dbCursor.skip(skip);
			dbCursor.limit(limit);
		} else {
			// Uses the cursor's own query, skip and limit from the method chain.
			Triple<Integer, Integer, Integer> result = prepareSkipToLast(dbColl, dbCursor.getQuery(), DocumentRetriever.getSkip(dbCursor), dbCursor.getLimit(), pageSize);
			dbCursor.skip(result.first);
			dbCursor.limit(result.second);
			initialPageStartIndex = result.third;
		}

		Logger.debug(String.format("starting new query (%d , %d): q=%s p=%s s=%d l=%d", initialPageStartIndex, initialPageStartIndex + pageSize - 1, dbCursor.getQuery(),
				dbCursor.getKeysWanted(), DocumentRetriever.getSkip(dbCursor), dbCursor.getLimit()));
		NewPageQuery worker = new NewPageQuery((MongoClient) connection.getClient(), connection.getShortString(), database, collection, dbCursor, handler, pageSize, initialPageStartIndex);
		Future<?> task = immediateBackgroundExecutor.submit(worker);
		registerAssociatedTask(taskId, task, worker);
		monitorTask(client, worker, task, taskId);

		return taskId;
	}

	/**
	 * Retrieve the next page of documents.
	 *
	 * @param connection     the connection
	 * @param database       the name of the database
	 * @param collection     the name of the collection
	 * @param cursor         the current DBCursor
	 * @param pageStartIndex the current page start position
	 * @param firstDocIndex  the index of the first document to scroll to
	 * @param pageSize       the number of documents to read
	 * @param client         a callback into the UI
	 * @return the current task ID
	 */
	public int retrieveNextPage(final Connection connection, final String database, final String collection, final Object cursor, int pageStartIndex, int firstDocIndex, int pageSize,
			final DocsViewControllerCallback client) {
		// Only a DBCursor can be continued; anything else returns -1 and starts no task.
		if (!(cursor instanceof DBCursor)) {
			return -1;
		}
		DBCursor dbCursor = (DBCursor) cursor;
		final int taskId = increaseTaskId();
		DocumentRetriever.Callbacks handler = createQueryHandler(client, taskId, true);

		Logger.debug(String.format("retrieving next page (%d , %d): q= %s p=%s", firstDocIndex, firstDocIndex + pageSize - 1, dbCursor.getQuery(), dbCursor.getKeysWanted()));
		NextPageRetriever worker = new NextPageRetriever((MongoClient) connection.getClient(), connection.getShortString(), database, collection, dbCursor, pageStartIndex, firstDocIndex,
				pageSize, handler);
		Future<?> task = immediateBackgroundExecutor.submit(worker);
		registerAssociatedTask(taskId, task, worker);
		monitorTask(client, worker, task, taskId);

		return taskId;
	}

	/**
	 * Run a query and return the first result.
	 *
	 * @param connection the connection
	 * @param database   the name of the database
	 * @param collection the name of the collection
	 * @param client     a callback into the UI
	 * @param query      query string
	 * @param projection projection string
	 * @return the ID of the current task
	 */
	public int retrieveOne(final Connection connection, final String database, final String collection, final DocsViewControllerCallback client, String query, String projection)
			throws JsonParseException {
		final int taskId = increaseTaskId();
		DocumentRetriever.Callbacks handler = createQueryHandler(client, taskId, true);

		BasicDBObject q = null;
		JsonParserMongoDB jsonParser = new JsonParserMongoDB();
		try {
			if (!query.trim().isEmpty()) {
				q = jsonParser.parse(query);
			}
		} catch (JsonParseException ex) {
			ex.setErrCode(0);
			throw ex;
		}
		BasicDBObject p = null;
		try {
			if (!projection.trim().isEmpty()) {
				p = jsonParser.parse(projection);
			}
		} catch (JsonParseException ex) {
			ex.setErrCode(1);
			throw ex;
		}

		Logger.debug("q=" + query + " k=" + projection);
		OneDocumentRetriever worker = new OneDocumentRetriever((MongoClient) connection.getClient(), connection.getShortString(), database, collection, q, p, handler);
		Future<?> task = immediateBackgroundExecutor.submit(worker);
		registerAssociatedTask(taskId, task, worker);
		monitorTask(client, worker, task, taskId);

		return taskId;
	}

	/**
	 * Retrieve the current document from the database.
	 *
	 * @param connection the connection
	 * @param database   the name of the database
	 * @param collection the name of the collection
	 * @param client     a callback into the UI
	 * @param id         the ID of the document
	 * @return the ID of the current task
	 */
	public int getDocument(final Connection connection, final String database, final String collection, final DocsViewControllerCallback client, final Object id,
			java.util.function.BiConsumer<Document, String> callback) {
		final int taskId = increaseTaskId();
		DocumentRetriever.Callbacks handler = new DocumentRetriever.Callbacks() {

			@Override
			public void queryCompleted(final QueryResult result) {
				Display.getDefault().asyncExec(() -> {
					removeAssociatedTask(taskId);
					if (!client.isCurrentTask(taskId)) {
						return;
					}
					// The callback receives (document, "") on success, or (null, message) when the
					// document is not found, the query is aborted, or it fails.
					if (result.getDocsContainer().size() == 0) {
						callback.accept(null, "Document wasn't found.");
					} else {
						result.setTaskId(taskId);
						callback.accept(result.getDocsContainer().getDocument(0), "");
					}
				});
			}

			@Override
			public void queryAborted(QueryResult queryResult) {
				Display.getDefault().asyncExec(() -> {
					removeAssociatedTask(taskId);
					if (!client.isCurrentTask(taskId)) {
						return;
					}
					callback.accept(null, "Query aborted");
				});
			}

			@Override
			public void queryFailed(QueryResult queryResult, final String errMsg, final boolean isBrokenConnection) {
				Display.getDefault().asyncExec(() -> {
					removeAssociatedTask(taskId);
					if (!client.isCurrentTask(taskId)) {
						return;
					}
					callback.accept(null, errMsg);
				});
			}
		};

		BasicDBObject q = new BasicDBObject("_id", id);

		Logger.debug("getDoc: q=" + q);
		OneDocumentRetriever worker = new OneDocumentRetriever((MongoClient) connection.getClient(), connection.getShortString(), database, collection, q, null, handler);
		Future<?> task = immediateBackgroundExecutor.submit(worker);
		registerAssociatedTask(taskId, task, worker);
		monitorTask(client, worker, task, taskId);

		return taskId;
	}

	/**
	 * Count the documents that match a query.
	 *
	 * @param connection the connection
	 * @param dbName     the name of the database
	 * @param collName   the name of the collection
	 * @param client     a callback into the UI
	 * @param query      query string
	 * @param skip       how many documents to skip in the result set
	 * @param limit      how many documents to include in the result set
	 * @param callback   a callback to execute when done
	 * @return the current task ID
	 */
	public int getDocumentCount(final Connection connection, final String dbName, final String collName, final AsyncUiExecutor client, final String query, final int skip, final int limit,
			final TriConsumer<Integer, Long, String> callback) throws JsonParseException {
		// must be final for accessing from inner class
		final long[] count = { 0 };

		BasicDBObject q = null;
		JsonParserMongoDB jsonParser = new JsonParserMongoDB();
		try {
			if (!query.trim().isEmpty()) {
				q = jsonParser.parse(query);
			}
		} catch (JsonParseException ex) {
			ex.setErrCode(0);
			throw ex;
		}
		final BasicDBObject filterDoc = q;
		final int taskId = increaseTaskId();
		UpdateCommand countCommand = new UpdateCommand() {
			@Override
			public void run() {
				MongoClient mongoClient = (MongoClient) connection.getClient();
				final DB db = mongoClient.getDB(dbName);
				final DBCollection collection = db.getCollection(collName);

				// With neither skip nor limit positive, the collection count is used. Otherwise
				// the cursor size is used because it applies skip and limit: 1000 matches with
				// skip 950 and limit 100 gives 50.
				if (skip <= 0 && limit <= 0) {
					Logger.debug("Getting count from collection");
					count[0] = collection.count(filterDoc);
				} else {
					Logger.debug("using cursor to count");
					@SuppressWarnings("deprecation")
					DBCursor cursor = collection.find(filterDoc).skip(skip).limit(limit);
					count[0] = cursor.size();
					cursor.close();
				}
			}
		};

		UiUpdater uiUpdater = new UiUpdater() {
			@Override
			public void run() {
				callback.accept(taskId, count[0], errMsg);
			}
		};

		Future<?> task = CommandDispatcher.runCommand(immediateBackgroundExecutor, countCommand, client, uiUpdater);
		registerAssociatedTask(taskId, task, null);

		return taskId;
	}

	/**
	 * Retrieve and display query execution plan.
	 *
	 * @param connection the connection
	 * @param dbName     the name of the database
	 * @param collName   the name of the collection
	 * @param client     a callback into the UI
	 * @param query      query string
	 * @param projection projection string
	 * @param sort       sort string
	 * @param from       how many documents to skip in the result set
	 * @param limit      how many documents to include in the result set
	 * @return the current task ID
	 */
	public int explain(final Connection connection, final String dbName, final String collName, final DocsViewControllerCallback client, String query, String projection, String sort, int from,
			int limit) throws JsonParseException {
		BasicDBObject q = null;
		JsonParserMongoDB jsonParser = new JsonParserMongoDB();
		try {
			if (!query.trim().isEmpty()) {
				q = jsonParser.parse(query);
			}
		} catch (JsonParseException ex) {
			ex.setErrCode(0);
			throw ex;
		}

		BasicDBObject p = null;
		try {
			if (!projection.trim().isEmpty()) {
				p = jsonParser.parse(projection);
			}
		} catch (JsonParseException ex) {
			ex.setErrCode(1);
			throw ex;
		}

		BasicDBObject s = null;
		try {
			if (!sort.trim().isEmpty()) {
				s = jsonParser.parse(sort);
			}
		} catch (JsonParseException ex) {
			ex.setErrCode(2);
			throw ex;
		}

		final BasicDBObject filterDoc = q;
		final BasicDBObject projectionDoc = p;
		final BasicDBObject sortDoc = s;
		// An empty sort object counts as no sort, and the sort string stored in the result is
		// cleared to match.
		if (sortDoc == null || sortDoc.size() == 0) {
			sort = "";
		}

		final int taskId = increaseTaskId();
		final QueryResult result = new QueryResultMongo(q, p, s, QueryResult.Type.EXPLAIN_RESULT);
		result.setServerDescription(connection.getShortString());
		result.setDatabase(dbName);
		result.setCollection(collName);
		result.setSkip(from);
		result.setLimit(limit);
		result.setQueryString(query);
		result.setProjectionString(projection);
		result.setSortString(sort);
		result.setTaskId(taskId);

		UpdateCommand explainCommand = new UpdateCommand() {
			@Override
			public void run() {
				MongoClient mongoClient = (MongoClient) connection.getClient();
				final DB db = mongoClient.getDB(dbName);
				final DBCollection collection = db.getCollection(collName);
				@SuppressWarnings("deprecation")
				DBCursor cursor = collection.find(filterDoc, projectionDoc);
				if (sortDoc != null && sortDoc.size() > 0) {
					cursor = cursor.sort(sortDoc);
				}
				// Only a positive skip or limit is applied; zero or a negative value means none.
				if (from > 0) {
					cursor = cursor.skip(from);
				}
				if (limit > 0) {
					cursor = cursor.limit(limit);
				}

				DBObject explainDBObj = cursor.explain();
				Document explainDoc = MongoConverter.convertToDocument(explainDBObj, "");
				result.addDocument(explainDoc);
			}
		};

		UiUpdater uiUpdater = new UiUpdater() {
			@Override
			public void run() {
				if (client.isDisposed()) {
					return;
				}
				if (!client.isCurrentTask(taskId)) {
					return;
				}
				if (errMsg.isEmpty()) {
					client.showResult(result, false);
				} else {
					client.showErrorMessage("Explain Query", "Couldn't retrieve query explanation:\n\n" + errMsg);
				}
				client.operationDone();
			}
		};

		Future<?> task = CommandDispatcher.runCommand(immediateBackgroundExecutor, explainCommand, client, uiUpdater);
		registerAssociatedTask(taskId, task, null);

		return taskId;
	}

	private String makeErrorMsgForCurrentOp(String errorMsg) {
		return "Could not read current system operations.\n\n" + "Database error:  " + errorMsg + "\n\n"
				+ "Please make sure your user's roles include sufficient " + "privileges to view current operations.";
	}

	public int refreshCurrentOps(final Connection connection, final String dbName, final DocsViewControllerCallback client, final int initialPageStartIndex, final boolean isShowWarnings,
			final CurrentOptQuery opsQuery, final Runnable afterUIUpdate) {
		final String[] warningMsg = { null };
		final QueryResult statsResult = new QueryResultMongo(null, null, null);
		final int taskId = increaseTaskId();
		UpdateCommand opsCommand = new UpdateCommand() {
			@Override
			public void run() {
				final MongoClient mongoClient = (MongoClient) connection.getClient();
				DBObject currentOpsResult = null;
				// Without a filter, {$all: true} asks for every operation. With a filter, its
				// fields go into the command itself.
				BasicDBObject q = (opsQuery == null) ? new BasicDBObject("$all", true) : new BasicDBObject(opsQuery.toMap());
				try {
					if (connection.isVersionOrLater(3, 2)) {
						// 3.2 or later: currentOp command
						BasicDBObject command = new BasicDBObject("currentOp", 1);
						command.putAll((BSONObject) q);
						currentOpsResult = mongoClient.getDB("admin").command(command);
					} else {
						// older servers: query the pseudo collection
						final DB db = mongoClient.getDB(dbName != null ? dbName : mongoClient.getDatabaseNames().get(0));
						final DBCollection sys = db.getCollection("$cmd.sys.inprog");

						currentOpsResult = sys.findOne(q);
					}
				} catch (MongoException ex) {
					// A server error becomes a warning rather than a failure; the result is still
					// shown, empty.
					warningMsg[0] = makeErrorMsgForCurrentOp(ex.getMessage());
				}

				statsResult.setServerDescription(connection.getShortString());
				statsResult.setDatabase(dbName == null ? "" : dbName);
				statsResult.setCollection("Current Operations");
				statsResult.getDocsContainer().setName("Current Operations");
				statsResult.setPageStartIndex(initialPageStartIndex);
				statsResult.setFirstDocIndex(0);
				statsResult.setTaskId(taskId);

				// totalCount is the length of inprog, including entries that are not documents and
				// so are not added below.
				int totalOps = 0;
				if (currentOpsResult != null) {
					if (currentOpsResult.containsField("inprog")) {
						Object inprogValue = currentOpsResult.get("inprog");
						if (inprogValue instanceof BasicBSONList) {
							totalOps += ((BasicBSONList) inprogValue).size();
						}
					}
					statsResult.setTotalCount(totalOps);
					if (currentOpsResult.containsField("inprog")) {
						Object inprogValue = currentOpsResult.get("inprog");
						if (inprogValue instanceof BasicBSONList) {
							BasicBSONList inprog = (BasicBSONList) inprogValue;
							int i = 0;
							for (Object obj : inprog) {
								if (obj instanceof BSONObject) {
									Document op = MongoConverter.convertToDocument((BSONObject) obj, "");
									// opid serves as the id of each operation entry.
									op.setIdFieldName("opid");
									// Names read "(n) {opid desc}". Numbering starts at 1 in list
									// order, and only document entries take a number.
									String opName = "(" + (++i) + ") {" + op.getField("opid");
									if (op.hasField("desc")) {
										opName += " " + op.getField("desc").getValue().toString();
									}
									opName += "}";
									op.setName(opName);
									statsResult.addDocument(op);
								}
							}
						}
					}

					// errmsg is preferred over err when the reply carries both.
					if (currentOpsResult.containsField("errmsg")) {
						warningMsg[0] = makeErrorMsgForCurrentOp(currentOpsResult.get("errmsg").toString());
					} else if (currentOpsResult.containsField("err")) {
						warningMsg[0] = makeErrorMsgForCurrentOp(currentOpsResult.get("err").toString());
					}
				}
			}
		};

		UiUpdater uiUpdater = new UiUpdater() {
			@Override
			public void run() {
				if (client.isDisposed()) {
					return;
				}
				if (!client.isCurrentTask(taskId)) {
					return;
				}
				if (!errMsg.isEmpty()) {
					client.showErrorMessage("Task Monitor", this.errMsg);
				}
				// Warnings are shown only when requested. The result is shown even after an error
				// or a warning, and afterUIUpdate runs last.
				if (warningMsg[0] != null && isShowWarnings) {
					client.showInfoMessage("Task Monitor", warningMsg[0]);
				}
				client.showResult(statsResult, true);
				client.operationDone();
				if (afterUIUpdate != null) {
					afterUIUpdate.run();
				}
			}
		};

		Future<?> task = CommandDispatcher.runCommand(immediateBackgroundExecutor, opsCommand, client, uiUpdater);
		registerAssociatedTask(taskId, task, null);
		return taskId;
	}

	/**
	 * Retrieve the index properties and display them.
	 *
	 * @param connection the connection
	 * @param dbName     the name of the database
	 * @param collName   the name of the collection
	 * @param indexName  the name of the target index
	 * @param client     a callback into the UI
	 * @return True if the operation started
	 */
	public boolean refreshIndexProperties(final Connection connection, final String dbName, final String collName, final String indexName, final DocsViewControllerCallback client) {

		UpdateCommand statesCommand = new UpdateCommand() {
			@SuppressWarnings("deprecation")
			@Override
			public void run() {
				MongoClient mongoClient = (MongoClient) connection.getClient();
				final DB db = mongoClient.getDB(dbName);
				final DBCollection collection = db.getCollection(collName);

				List<DBObject> indexInfos = collection.getIndexInfo();
				QueryResult statsResult = new QueryResultMongo(null, null, null);
				for (DBObject indexInfo : indexInfos) {
					if (indexName.equals(indexInfo.get("name"))) {
						statsResult.setServerDescription(connection.getShortString());
						statsResult.setDatabase(dbName);
						statsResult.setCollection(collName);
						Document statsDoc = MongoConverter.convertToDocument(indexInfo, "");
						statsResult.addDocument(statsDoc);
						statsDoc.setName("(1) {index properties}");
					}
				}
				// On success the result is posted to the UI from inside the command, and the
				// updater below handles only failure. If no index has that name, an empty result
				// is shown.
				client.asyncExecOnUiThread(() -> {
					client.operationDone();
					client.showResult(statsResult, false);
				});
			}
		};

		UiUpdater uiUpdater = new UiUpdater() {
			@Override
			public void run() {
				if (client.isDisposed()) {
					return;
				}
				if (!errMsg.isEmpty()) {
					client.showErrorMessage("Index Properties", this.errMsg);
					client.operationDone();
				}
			}
		};

		runCommand(statesCommand, client, uiUpdater);
		return true;
	}

	/**
	 * Export documents currently selected in the docs editor to a file.
	 *
	 * @param selectedItems  reference to a list of selected objects such as documents, fields, array elements, ...
	 * @param client         a callback into the UI
	 * @param targetFile     the file to write the documents to
	 * @param targetFormat   the format to write the pages with
	 * @param formatOptions  the CSV or JSON formatting options
	 * @return the current task ID
	 */
	@Override
	public int exportSelectedDocumentsToFile(final List<Field> selectedItems, final DocsViewControllerCallback client, final String targetFile, final ExportFormat targetFormat,
			final Object formatOptions) {
		// The selection is reduced to distinct documents, kept in selection order.
		final LinkedHashSet<Document> selectedDocs = extractSelectedDocuments(selectedItems);
		final int taskId = increaseTaskId();
		DocumentRetriever exporter;
		if (targetFormat == ExportFormat.CSV) {
			exporter = new SelectedDocumentsExporterToCsvFile(selectedDocs, null, (CsvOptions) formatOptions, targetFile);
		} else {
			exporter = new SelectedDocumentsExporterToJsonFile(selectedDocs, null, targetFile, targetFormat, (JsonOptions) formatOptions);
		}
		exporter.setCallbacks(createExporterCallbacks(client, taskId));
		Future<?> task = immediateBackgroundExecutor.submit(exporter);
		registerAssociatedTask(taskId, task, exporter);
		monitorTask(client, exporter, task, taskId);
		return taskId;
	}

	/**
	 * Export a list of documents to a file.
	 *
	 * @param docs           a list of Document objects to export
	 * @param client         a callback into the UI
	 * @param targetFormat   the format to write the pages with
	 * @param targetFile     the file to write the documents to
	 * @param cursor         a cursor passed on to the exporter
	 * @param formatOptions  the CSV or JSON formatting options
	 * @return the current task ID
	 */
	@Override
	public int exportDocumentsToFile(final List<Document> docs, final DocsViewControllerCallback client, final ExportFormat targetFormat, final String targetFile, Cursor cursor,
			final Object formatOptions) {
		final int taskId = increaseTaskId();
		DocumentRetriever exporter;
		if (targetFormat == ExportFormat.CSV) {
			exporter = new SelectedDocumentsExporterToCsvFile(docs, cursor, null, (CsvOptions) formatOptions, targetFile);
		} else {
			exporter = new SelectedDocumentsExporterToJsonFile(docs, cursor, null, targetFile, targetFormat, (JsonOptions) formatOptions);
		}
		exporter.setCallbacks(createExporterCallbacks(client, taskId));
		Future<?> task = pooledBackgroundExecutor.submit(exporter);
		registerAssociatedTask(taskId, task, exporter);
		monitorTask(client, exporter, task, taskId);
		return taskId;
	}

	/**
	 * Export all documents that match a query to a file.
	 *
	 * @param connection    the connection
	 * @param database      the name of the database
	 * @param collection    the name of the collection
	 * @param client        a callback into the UI
	 * @param targetFile    the file to write the documents to
	 * @param targetFormat  the format to write the pages with
	 * @param formatOptions the CSV or JSON formatting options
	 * @param query         query string
	 * @param projection    projection string
	 * @param sort          sort string
	 * @param skip          how many documents to skip in the result set
	 * @param limit         how many documents to include in the result set
	 * @return the current task ID
	 */
	public int exportDocumentsToFile(final Connection connection, final String database, final String collection, final DocsViewControllerCallback client, final String targetFile,
			final ExportFormat targetFormat, final Object formatOptions, String query, String projection, String sort, int skip, int limit) throws JsonParseException {
		BasicDBObject q = null;
		BasicDBObject p = null;
		BasicDBObject s = null;
		// errCode is advanced before each parse, so the catch reports which string failed (0
		// query, 1 projection, 2 sort).
		int errCode = 0;
		JsonParserMongoDB jsonParser = new JsonParserMongoDB();
		try {
			errCode = 0;
			if (!query.trim().isEmpty()) {
				q = jsonParser.parse(query);
			}
			errCode = 1;
			if (!projection.trim().isEmpty()) {
				p = jsonParser.parse(projection);
			}
			errCode = 2;
			if (!sort.trim().isEmpty()) {
				s = jsonParser.parse(sort);
			}
		} catch (JsonParseException ex) {
			ex.setErrCode(errCode);
			throw ex;
		}
		final int taskId = increaseTaskId();
		DocumentRetriever exporter;
		if (targetFormat == ExportFormat.CSV) {
			exporter = new DocumentExporterToCsvFile((MongoClient) connection.getClient(), connection.getShortString(), database, collection, q, p, s, skip, limit, null,
					(CsvOptions) formatOptions, targetFile);
		} else {
			exporter = new DocumentExporterToJsonFile((MongoClient) connection.getClient(), connection.getShortString(), database, collection, q, p, s, skip, limit, null, targetFile,
					targetFormat, (JsonOptions) formatOptions);
		}
		exporter.setCallbacks(createExporterCallbacks(client, taskId));
		Future<?> task = pooledBackgroundExecutor.submit(exporter);
		registerAssociatedTask(taskId, task, exporter);
		monitorTask(client, exporter, task, taskId);
		return taskId;
	}

	/**
	 * Create a cursor used to retrieve query results.
	 *
	 * @param connection        the connection
	 * @param database          the name of the database
	 * @param collection        the name of the collection
	 * @param client            a callback into the UI
	 * @param methodCallChain   a list of parsed commands
	 * @param skip              how many documents to skip in the result set
	 * @param limit             how many documents to include in the result set
	 * @return the current DBCursor
	 */
	private DBCursor createFindCursor(Connection connection, String database, String collection, DocsViewControllerCallback client, List<ShellMethodCall> methodCallChain, int skip, int limit)
			throws Exception {
		DB db = ((MongoClient) connection.getClient()).getDB(database);
		DBCollection dbColl = db.getCollection(collection);

		DBCursor cursor = createFindCursor(methodCallChain, dbColl);

		// A skip or limit of 0 or more overrides the chain's value; a negative value keeps the
		// chain's.
		if (skip >= 0) {
			cursor.skip(skip);
		}
		if (limit >= 0) {
			cursor.limit(limit);
		}
		return cursor;
	}

	/**
	 * Export all documents that match a query to a file.
	 *
	 * @param connection      the connection
	 * @param database        the name of the database
	 * @param collection      the name of the collection
	 * @param client          a callback into the UI
	 * @param targetFile      the file to write the documents to
	 * @param targetFormat    the format to write the pages with
	 * @param formatOptions   the CSV or JSON formatting options
	 * @param methodCallChain a list of parsed commands
	 * @param skip            how many documents to skip in the result set
	 * @param limit           how many documents to include in the result set
	 * @return the current task ID
	 */
	public int exportDocumentsToFile(final Connection connection, final String database, final String collection, final DocsViewControllerCallback client, final String targetFile,
			final ExportFormat targetFormat, final Object formatOptions, List<ShellMethodCall> methodCallChain, int skip, int limit) throws Exception {
		DBCursor cursor = createFindCursor(connection, database, collection, client, methodCallChain, skip, limit);

		DocumentRetriever exporter;
		if (targetFormat == ExportFormat.CSV) {
			exporter = new DocumentExporterToCsvFile((MongoClient) connection.getClient(), connection.getShortString(), database, collection, cursor, null, (CsvOptions) formatOptions,
					targetFile);
		} else {
			exporter = new DocumentExporterToJsonFile((MongoClient) connection.getClient(), connection.getShortString(), database, collection, cursor, null, targetFile, targetFormat,
					(JsonOptions) formatOptions);
		}

		// The cursor is built before the task id is taken, so a bad chain throws without using an
		// id.
		final int taskId = increaseTaskId();
		exporter.setCallbacks(createExporterCallbacks(client, taskId));
		Future<?> task = pooledBackgroundExecutor.submit(exporter);
		registerAssociatedTask(taskId, task, exporter);
		monitorTask(client, exporter, task, taskId);
		return taskId;
	}

	/**
	 * Create callbacks for an exporter operation.
	 *
	 * @param client  a callback into the UI
	 * @param taskId  the ID of the current task
	 * @return the exporter callback
	 */
	private DocumentRetriever.Callbacks createExporterCallbacks(final DocsViewControllerCallback client, final int taskId) {
		return createExporterCallbacks(client, taskId, true, false);
	}

	/**
	 * Create callbacks for an exporter operation.
	 *
	 * @param client              a callback into the UI
	 * @param taskId              the ID of the current task
	 * @param showSummaryMessage  if true, display a message when done
	 * @param isCopyOperation     if true, messages speak of copying instead of exporting
	 * @return the exporter callback
	 */
	private DocumentRetriever.Callbacks createExporterCallbacks(final DocsViewControllerCallback client, final int taskId, final boolean showSummaryMessage, final boolean isCopyOperation) {

		return new DocumentRetriever.Callbacks() {

			@Override
			public void queryCompleted(final QueryResult result) {
				client.asyncExecOnUiThread(new Runnable() {
					@Override
					public void run() {
						removeAssociatedTask(taskId);
						if (!client.isCurrentTask(taskId)) {
							return;
						}
						String msg = "";
						// With showSummaryMessage false the message stays empty and no warning is
						// shown.
						if (showSummaryMessage) {
							String warning = result.getWarning();
							if (!Strings.isNullOrEmpty(warning)) {
								client.showInfoMessage("CSV Export", warning);
							}
							// Example: 120 processed and 5 skipped gives "115 document(s)
							// exported, 5 skipped."; with nothing skipped the text ends after
							// "exported.".
							msg = (result.getDocumentsProcessed() - result.getDocumentsSkipped()) + " document(s) " + (isCopyOperation ? "copied" : "exported")
									+ (result.getDocumentsSkipped() == 0 ? "." : (", " + result.getDocumentsSkipped() + " skipped."));
						}
						client.operationDone((isCopyOperation ? "Copy" : "Export") + " Documents", msg);
					}
				});
			}

			@Override
			public void queryAborted(QueryResult queryResult) {
				client.asyncExecOnUiThread(new Runnable() {
					@Override
					public void run() {
						removeAssociatedTask(taskId);
						if (!client.isCurrentTask(taskId)) {
							return;
						}
						client.operationFailed((isCopyOperation ? "Copy" : "Export") + " Documents", (isCopyOperation ? "Copy" : "Export") + " cancelled");
					}
				});
			}

			@Override
			public void queryFailed(QueryResult queryResult, final String errMsg, final boolean isBrokenConnection) {
				client.asyncExecOnUiThread(new Runnable() {
					@Override
					public void run() {
						removeAssociatedTask(taskId);
						if (!client.isCurrentTask(taskId)) {
							return;
						}
						client.operationFailed((isCopyOperation ? "Copy" : "Export") + " Documents", errMsg);
					}
				});
			}

			@Override
			public void updateStatus(final String msg, final int line) {
				client.asyncExecOnUiThread(() -> {
					if (!client.isCurrentTask(taskId)) {
						return;
					}
					client.updateProgress(0L, -1L);
					client.updateStatus(msg, line);
				});
			}

		};
	}

	/**
	 * Create callbacks for an importer operation.
	 *
	 * @param client              a callback into the UI
	 * @param taskId              the ID of the current task
	 * @param showRefreshOption   if true, the refresh option will be shown with the summary message
	 * @return the importer callback
	 */
	private DocumentRetriever.Callbacks createImporterCallbacks(final DocsViewControllerCallback client, final int taskId, final boolean showRefreshOption) {

		return new DocumentRetriever.Callbacks() {

			@Override
			public void queryCompleted(final QueryResult result) {
				client.asyncExecOnUiThread(new Runnable() {
					@Override
					public void run() {
						removeAssociatedTask(taskId);
						if (!client.isCurrentTask(taskId)) {
							return;
						}
						client.operationDone("Import Documents", (result.getDocumentsProcessed() - result.getDocumentsSkipped()) + " documents imported"
								+ (result.getDocumentsSkipped() == 0 ? "." : (", " + result.getDocumentsSkipped() + " skipped.")), showRefreshOption);
						// Without the refresh option the view is refreshed at once; with it,
						// refreshing is left to the option shown with the summary.
						if (!showRefreshOption) {
							client.refresh();
						}
					}
				});
			}

			@Override
			public void queryAborted(QueryResult result) {
				client.asyncExecOnUiThread(new Runnable() {
					@Override
					public void run() {
						removeAssociatedTask(taskId);
						if (!client.isCurrentTask(taskId)) {
							return;
						}
						client.operationFailed("Import Documents", "Import cancelled");
					}
				});
			}

			@Override
			public void queryFailed(QueryResult result, final String errMsg, final boolean isBrokenConnection) {
				client.asyncExecOnUiThread(new Runnable() {
					@Override
					public void run() {
						removeAssociatedTask(taskId);
						if (client.isDisposed()) {
							return;
						}
						if (!client.isCurrentTask(taskId)) {
							return;
						}
						client.operationFailed("Import Documents", errMsg);
					}
				});
			}

			@Override
			public void updateStatus(final String statusMessage, final int statusLineIndex) {
				client.asyncExecOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (!client.isCurrentTask(taskId)) {
							return;
						}
						client.updateStatus(statusMessage, statusLineIndex);
					}
				});
			}
		};
	}

	/**
	 * Export a list of documents to a collection in another connection.
	 *
	 * @param client                 a callback into the UI
	 * @param docs                   a list of Document objects to export
	 * @param cursor                 a cursor passed on to the exporter
	 * @param targetConnection       the connection to write into
	 * @param targetDatabase         the name of the database to write into
	 * @param targetCollection       the name of the collection to write into
	 * @param documentInsertionMode  what to do if the target collection already contains a document with the given id
	 * @param connectionManager      reference to the connection manager
	 * @return the current task ID
	 */
	@Override
	public int exportDocumentsToCollection(final DocsViewControllerCallback client, final List<Document> docs, final Cursor cursor, final Connection targetConnection,
			final String targetDatabase, final String targetCollection, final DocumentInsertionMode documentInsertionMode, final ConnectionManager connectionManager) {
		final int taskId = increaseTaskId();
		SelectedDocumentsExporterToCollection exporter = new SelectedDocumentsExporterToCollection(docs, targetConnection, targetDatabase, targetCollection, true, documentInsertionMode, null,
				connectionManager, cursor);
		exporter.setCallbacks(createExporterCallbacks(client, taskId));
		Future<?> task = pooledBackgroundExecutor.submit(exporter);
		registerAssociatedTask(taskId, task, exporter);
		monitorTask(client, exporter, task, taskId);
		return taskId;
	}

	/**
	 * Export documents that match a query to another collection.
	 *
	 * @param connection             the connection to read from
	 * @param database               the name of the database to read from
	 * @param collection             the name of the collection to read from
	 * @param client                 a callback into the UI
	 * @param query                  query string
	 * @param projection             projection string
	 * @param sort                   sort string
	 * @param skip                   how many documents to skip in the result set
	 * @param limit                  how many documents to include in the result set
	 * @param targetConnection       the connection to write into
	 * @param targetDatabase         the name of the database to write into
	 * @param targetCollection       the name of the collection to write into
	 * @param closeTargetConnection  if true, close the connection when done
	 * @param documentInsertionMode  what to do if the target collection already contains a document with the given id
	 * @param connectionManager      reference to the connection manager
	 * @param isCopyOperation        if true, messages speak of copying instead of exporting
	 * @return the current task ID
	 */
	public int exportDocumentsToCollection(final Connection connection, final String database, final String collection, final DocsViewControllerCallback client, String query, String projection,
			String sort, int skip, int limit, final Connection targetConnection, final String targetDatabase, final String targetCollection, final boolean closeTargetConnection,
			final DocumentInsertionMode documentInsertionMode, final ConnectionManager connectionManager, final boolean isCopyOperation) throws JsonParseException {
		BasicDBObject q = null;
		BasicDBObject p = null;
		BasicDBObject s = null;
		int errCode = 0;
		JsonParserMongoDB jsonParser = new JsonParserMongoDB();
		try {
			errCode = 0;
			if (!query.trim().isEmpty()) {
				q = jsonParser.parse(query);
			}
			errCode = 1;
			if (!projection.trim().isEmpty()) {
				p = jsonParser.parse(projection);
			}
			errCode = 2;
			if (!sort.trim().isEmpty()) {
				s = jsonParser.parse(sort);
			}
		} catch (JsonParseException ex) {
			ex.setErrCode(errCode);
			throw ex;
		}
		final int taskId = increaseTaskId();
		DocumentExporterToCollection exporter = new DocumentExporterToCollection((MongoClient) connection.getClient(), connection.getShortString(), database, collection, q, p, s, skip, limit,
				targetConnection, targetDatabase, targetCollection, closeTargetConnection, documentInsertionMode, null, connectionManager);
		exporter.setCallbacks(createExporterCallbacks(client, taskId, true, isCopyOperation));
		Future<?> task = pooledBackgroundExecutor.submit(exporter);
		registerAssociatedTask(taskId, task, exporter);
		monitorTask(client, exporter, task, taskId);
		return taskId;
	}

	/**
	 * Export all documents that match a query to another collection.
	 *
	 * @param connection             the connection to read from
	 * @param database               the name of the database to read from
	 * @param collection             the name of the collection to read from
	 * @param client                 a callback into the UI
	 * @param methodCallChain        a list of parsed commands
	 * @param skip                   how many documents to skip in the result set
	 * @param limit                  how many documents to include in the result set
	 * @param targetConnection       the connection to write into
	 * @param targetDatabase         the name of the database to write into
	 * @param targetCollection       the name of the collection to write into
	 * @param closeTargetConnection  if true, close the connection when done
	 * @param documentInsertionMode  what to do if the target collection already contains a document with the given id
	 * @param connectionManager      reference to the connection manager
	 * @param isCopyOperation        if true, messages speak of copying instead of exporting
	 * @return the current task ID
	 */
	public int exportDocumentsToCollection(final Connection connection, final String database, final String collection, final DocsViewControllerCallback client,
			final List<ShellMethodCall> methodCallChain, int skip, int limit, final Connection targetConnection, final String targetDatabase, final String targetCollection,
			final boolean closeTargetConnection, final DocumentInsertionMode documentInsertionMode, final ConnectionManager connectionManager, final boolean isCopyOperation) throws Exception {
		DBCursor cursor = createFindCursor(connection, database, collection, client, methodCallChain, skip, limit);

		final int taskId = increaseTaskId();
		DocumentExporterToCollection exporter = new DocumentExporterToCollection((MongoClient) connection.getClient(), connection.getShortString(), database, collection, cursor, targetConnection,
				targetDatabase, targetCollection, closeTargetConnection, documentInsertionMode, null, connectionManager);
		exporter.setCallbacks(createExporterCallbacks(client, taskId, true, isCopyOperation));
		Future<?> task = pooledBackgroundExecutor.submit(exporter);
		registerAssociatedTask(taskId, task, exporter);
		monitorTask(client, exporter, task, taskId);
		return taskId;
	}

	/**
	 * Copies collection to another collection
	 *
	 * @param connection				Connection of source collection
	 * @param database					Database of source collection
	 * @param collection				Name of source collection
	 * @param client					A callback into the UI
	 * @param targetConnection			Connection of target collection
	 * @param targetDatabase			Database of target collection
	 * @param targetCollection			Name of target collection
	 * @param documentInsertionMode		Insertion mode of target collection
	 * @param truncateTarget			If true, delete all documents in target collection first
	 * @param connectionManager			Reference to the connection manager
	 * @param copyIndices				If true, also copy index definitions from source to target collection
	 *
	 * @return Task ID
	 */
	public int copyCollection(final Connection connection, final String database, final String collection, final DocsViewControllerCallback client,
			final Connection targetConnection, final String targetDatabase, final String targetCollection,
			final DocumentInsertionMode documentInsertionMode, final boolean truncateTarget,
			final ConnectionManager connectionManager, final boolean copyIndices) {

		DocumentExporterToCollection exporter = new DocumentExporterToCollection(connection, database, collection,
				targetConnection, targetDatabase, targetCollection, false, truncateTarget, documentInsertionMode, null, connectionManager, copyIndices);
		final int taskId = increaseTaskId();

		exporter.setCallbacks(createExporterCallbacks(client, taskId, true, true));
		Future<?> task = pooledBackgroundExecutor.submit(exporter);
		registerAssociatedTask(taskId, task, exporter);
		monitorTask(client, exporter, task, taskId);

		return taskId;

	}

	/**
	 * Export documents selected in the editor to another collection.
	 *
	 * @param selectedItems          reference to a list of selected objects such as documents, fields, array elements, ...
	 * @param client                 a callback into the UI
	 * @param targetConnection       the connection to write into
	 * @param targetDatabase         the name of the database to write into
	 * @param targetCollection       the name of the collection to write into
	 * @param documentInsertionMode  what to do if the target collection already contains a document with the given id
	 * @param connectionManager      reference to the connection manager
	 * @return the current task ID
	 */
	@Override
	public int exportSelectedDocumentsToCollection(final List<Field> selectedItems, final DocsViewControllerCallback client, final Connection targetConnection, final String targetDatabase,
			final String targetCollection, final DocumentInsertionMode documentInsertionMode, final ConnectionManager connectionManager) {
		final Collection<Document> selectedDocs = extractSelectedDocuments(selectedItems);
		final int taskId = increaseTaskId();
		SelectedDocumentsExporterToCollection exporter = new SelectedDocumentsExporterToCollection(selectedDocs, targetConnection, targetDatabase, targetCollection, true, documentInsertionMode,
				null, connectionManager);
		exporter.setCallbacks(createExporterCallbacks(client, taskId));
		Future<?> task = pooledBackgroundExecutor.submit(exporter);
		registerAssociatedTask(taskId, task, exporter);
		monitorTask(client, exporter, task, taskId);
		return taskId;
	}

	/**
	 * Copy a list of documents to clipboard.
	 *
	 * @param client                 a callback into the UI
	 * @param list                   a list of Document objects to export
	 * @param cursor                 a cursor passed on to the exporter
	 * @param format                 the format to write the pages with
	 * @param formatOptions          the CSV or JSON formatting options
	 * @param showSummaryMessage     if true, display a message when done
	 * @param shell                  reference to the shell object
	 * @return the current task ID
	 */
	@Override
	public int exportDocumentsToClipboard(final DocsViewControllerCallback client, final List<Document> list, final Cursor cursor, final ExportFormat format, final Object formatOptions,
			final boolean showSummaryMessage, final Shell shell) {
		DocumentRetriever exporter;
		if (format == ExportFormat.CSV) {
			exporter = new SelectedDocumentsExporterToCsvClipboard(list, cursor, null, (CsvOptions) formatOptions, shell);
		} else {
			exporter = new SelectedDocumentsExporterToJsonClipboard(list, cursor, null, format, (JsonOptions) formatOptions, shell);
		}
		final int taskId = increaseTaskId();
		exporter.setCallbacks(createExporterCallbacks(client, taskId, showSummaryMessage, false));
		Future<?> task = immediateBackgroundExecutor.submit(exporter);
		registerAssociatedTask(taskId, task, exporter);
		monitorTask(client, exporter, task, taskId);
		return taskId;
	}

	/**
	 * Export all documents that match a query to the clipboard.
	 *
	 * @param connection     the connection to read from
	 * @param database       the name of the database to read from
	 * @param collection     the name of the collection to read from
	 * @param client         a callback into the UI
	 * @param format         the format to write the pages with
	 * @param formatOptions  the CSV or JSON formatting options
	 * @param query          query string
	 * @param projection     projection string
	 * @param sort           sort string
	 * @param skip           how many documents to skip in the result set
	 * @param limit          how many documents to include in the result set
	 * @param shell          reference to the shell object
	 * @return the current task ID
	 */
	public int exportDocumentsToClipboard(final Connection connection, final String database, final String collection, final DocsViewControllerCallback client, final ExportFormat format,
			final Object formatOptions, String query, String projection, String sort, int skip, int limit, final Shell shell) throws JsonParseException {
		BasicDBObject q = null;
		BasicDBObject p = null;
		BasicDBObject s = null;
		int errCode = 0;
		try {
			JsonParserMongoDB jsonParser = new JsonParserMongoDB();
			errCode = 0;
			if (!query.trim().isEmpty()) {
				q = jsonParser.parse(query);
			}
			errCode = 1;
			if (!projection.trim().isEmpty()) {
				p = jsonParser.parse(projection);
			}
			errCode = 2;
			if (!sort.trim().isEmpty()) {
				s = jsonParser.parse(sort);
			}
		} catch (JsonParseException ex) {
			ex.setErrCode(errCode);
			throw ex;
		}
		DocumentRetriever exporter;
		if (format == ExportFormat.CSV) {
			exporter = new DocumentExporterToCsvClipboard((MongoClient) connection.getClient(), connection.getShortString(), database, collection, q, p, s, skip, limit, null,
					(CsvOptions) formatOptions, shell);
		} else {
			exporter = new DocumentExporterToJsonClipboard((MongoClient) connection.getClient(), connection.getShortString(), database, collection, q, p, s, skip, limit, null, format,
					(JsonOptions) formatOptions, shell);
		}
		final int taskId = increaseTaskId();
		exporter.setCallbacks(createExporterCallbacks(client, taskId));
		Future<?> task = immediateBackgroundExecutor.submit(exporter);
		registerAssociatedTask(taskId, task, exporter);
		monitorTask(client, exporter, task, taskId);
		return taskId;
	}

	/**
	 * Export all documents that match a query to the clipboard.
	 *
	 * @param connection      the connection to read from
	 * @param database        the name of the database to read from
	 * @param collection      the name of the collection to read from
	 * @param client          a callback into the UI
	 * @param format          the format to write the pages with
	 * @param formatOption    the CSV or JSON formatting options
	 * @param methodCallChain a list of parsed commands
	 * @param skip            how many documents to skip in the result set
	 * @param limit           how many documents to include in the result set
	 * @param shell           reference to the shell object
	 * @return the current task ID
	 */
	public int exportDocumentsToClipboard(final Connection connection, final String database, final String collection, final DocsViewControllerCallback client, final ExportFormat format,
			final Object formatOption, List<ShellMethodCall> methodCallChain, int skip, int limit, final Shell shell) throws Exception {
		DBCursor cursor = createFindCursor(connection, database, collection, client, methodCallChain, skip, limit);

		DocumentRetriever exporter;
		if (format == ExportFormat.CSV) {
			exporter = new DocumentExporterToCsvClipboard((MongoClient) connection.getClient(), connection.getShortString(), database, collection, cursor, null, (CsvOptions) formatOption, shell);
		} else {
			exporter = new DocumentExporterToJsonClipboard((MongoClient) connection.getClient(), connection.getShortString(), database, collection, cursor, null, format, (JsonOptions) formatOption,
					shell);
		}
		final int taskId = increaseTaskId();
		exporter.setCallbacks(createExporterCallbacks(client, taskId));
		Future<?> task = immediateBackgroundExecutor.submit(exporter);
		registerAssociatedTask(taskId, task, exporter);
		monitorTask(client, exporter, task, taskId);
		return taskId;
	}

	/**
	 * Import documents from a JSON file.
	 *
	 * @param connection             the connection to write into
	 * @param targetDatabase         the name of the database to write into
	 * @param targetCollection       the name of the collection to write into
	 * @param client                 a callback into the UI
	 * @param jsonFile               the name of the file to read from
	 * @param documentInsertionMode  what to do if the collection already contains a document with the given id
	 * @return the current task ID
	 */
	public int importDocumentsFromJsonFile(final Connection connection, final String targetDatabase, final String targetCollection, final DocsViewControllerCallback client, final String jsonFile,
			final DocumentInsertionMode documentInsertionMode) {
		DocumentImporterFromJsonFile importer = new DocumentImporterFromJsonFile(connection, jsonFile, targetDatabase, targetCollection, documentInsertionMode, null);
		final int taskId = increaseTaskId();
		importer.setCallbacks(createImporterCallbacks(client, taskId, true));
		Future<?> task = pooledBackgroundExecutor.submit(importer);
		registerAssociatedTask(taskId, task, importer);
		monitorTask(client, importer, task, taskId);
		return taskId;
	}

	/**
	 * Import documents from a CSV file.
	 *
	 * @param csvFile                the name of the file to read from
	 * @param csvOptions             the CSV formatting options
	 * @param connection             the connection to write into
	 * @param targetDatabase         the name of the database to write into
	 * @param targetCollection       the name of the collection to write into
	 * @param client                 a callback into the UI
	 * @param documentInsertionMode  what to do if the collection already contains a document with the given id
	 * @return the current task ID
	 */
	public int importDocumentsFromCSVFile(final String csvFile, CsvOptions csvOptions, final Connection connection, final String targetDatabase, final String targetCollection,
			final DocsViewControllerCallback client, final DocumentInsertionMode documentInsertionMode) {
		try {
			DocumentImporterFromCSVRunnable importer = new DocumentImporterFromCSVRunnable(csvFile, csvOptions, connection, targetDatabase, targetCollection, documentInsertionMode, client);
			final int taskId = increaseTaskId();
			importer.setCallbacks(createImporterCallbacks(client, taskId, true));
			Future<?> task = pooledBackgroundExecutor.submit(importer);
			registerAssociatedTask(taskId, task, importer);
			monitorTask(client, importer, task, taskId);
			return taskId;
		} catch (Exception ex) {
			Logger.error(ex.getMessage());
			return -1;
		}
	}

	/**
	 * Validate the contents of a JSON file.
	 *
	 * @param jsonFile        the name of the file to read from
	 * @param callbackClient  a callback into the UI
	 * @return the current task ID
	 */
	public int validateJsonFile(String jsonFile, final DocsViewControllerCallback callbackClient) {
		final int taskId = increaseTaskId();
		JsonValidatorRunnable validator = new JsonValidatorRunnable(jsonFile);
		validator.setCallbacks(new DocumentRetriever.Callbacks() {

			@Override
			public void queryCompleted(final QueryResult result) {
				callbackClient.asyncExecOnUiThread(new Runnable() {
					@Override
					public void run() {
						removeAssociatedTask(taskId);
						if (!callbackClient.isCurrentTask(taskId)) {
							return;
						}
						callbackClient.operationDone("Validate JSON", result.getDocumentsProcessed() + " documents validated");
					}
				});
			}

			@Override
			public void queryAborted(final QueryResult result) {
				callbackClient.asyncExecOnUiThread(new Runnable() {
					@Override
					public void run() {
						removeAssociatedTask(taskId);
						if (!callbackClient.isCurrentTask(taskId)) {
							return;
						}
						callbackClient.operationFailed("Validate JSON", "Validation cancelled");
					}
				});
			}

			@Override
			public void queryFailed(final QueryResult result, final String errMsg, final boolean isBrokenConnection) {
				callbackClient.asyncExecOnUiThread(new Runnable() {
					@Override
					public void run() {
						removeAssociatedTask(taskId);
						if (!callbackClient.isCurrentTask(taskId)) {
							return;
						}
						callbackClient.operationFailed("Validate JSON", errMsg);
					}
				});
			}
		});

		Future<?> task = pooledBackgroundExecutor.submit(validator);
		registerAssociatedTask(taskId, task, validator);
		monitorTask(callbackClient, validator, task, taskId);
		return taskId;
	}

	/**
	 * Import documents from a text in the clipboard.
	 *
	 * @param connection             the connection to write into
	 * @param targetDatabase         the name of the database to write into
	 * @param targetCollection       the name of the collection to write into
	 * @param cbText                 the JSON string to import
	 * @param client                 a callback into the UI
	 * @param format                 the format of the input
	 * @param documentInsertionMode  what to do if the collection already contains a document with the given id
	 * @return the current task ID
	 */
	public int importDocumentsFromClipboard(final Connection connection, final String targetDatabase, final String targetCollection, final String cbText, DocsViewControllerCallback client,
			final ExportFormat format, final DocumentInsertionMode documentInsertionMode) {
		DocumentImporterFromClipboard importer = new DocumentImporterFromClipboard(cbText, documentInsertionMode, connection, targetDatabase, targetCollection, null);
		final int taskId = increaseTaskId();
		importer.setCallbacks(createImporterCallbacks(client, taskId, true));
		Future<?> task = immediateBackgroundExecutor.submit(importer);
		registerAssociatedTask(taskId, task, importer);
		monitorTask(client, importer, task, taskId);
		return taskId;
	}

	/**
	 * Import documents from another collection.
	 *
	 * @param connection             the connection to write into
	 * @param database               the name of the database to write into
	 * @param collection             the name of the collection to write into
	 * @param client                 a callback into the UI
	 * @param sourceConnection       the connection to read from
	 * @param sourceDatabase         the name of the database to read from
	 * @param sourceCollection       the name of the collection to read from
	 * @param documentInsertionMode  what to do if the collection already contains a document with the given id
	 * @param connectionManager      reference to the connection manager
	 * @return the current task ID
	 */
	public int importDocumentsFromCollection(final Connection connection, final String database, final String collection, final DocsViewControllerCallback client,
			final Connection sourceConnection, final String sourceDatabase, final String sourceCollection, final DocumentInsertionMode documentInsertionMode,
			final ConnectionManager connectionManager) {
		DocumentImporterFromCollection importer = new DocumentImporterFromCollection(connection, database, collection, sourceConnection, sourceConnection.getShortString(), sourceDatabase,
				sourceCollection, documentInsertionMode, null, connectionManager);
		final int taskId = increaseTaskId();
		importer.setCallbacks(createImporterCallbacks(client, taskId, true));
		Future<?> task = pooledBackgroundExecutor.submit(importer);
		registerAssociatedTask(taskId, task, importer);
		monitorTask(client, importer, task, taskId);
		return taskId;
	}

	/**
	 * Check whether the contents of the editor is a valid JSON string.
	 *
	 * @param json the JSON string
	 * @return True if the string could be successfully parsed
	 */
	public boolean validateJson(String json) throws JsonParseException {
		new JsonParserMongoDB().parse(json, true);
		// Invalid input surfaces as JsonParseException; this method never returns false.
		return true;
	}

	/**
	 * Serialize the content of a Field into JSON.
	 *
	 * @param field the Field to serialize
	 * @return the serialized Field, as a String
	 */
	public String serializeFieldToJson(Field field, SerializationOption serializationOption) {
		return new MongoConverter().getJsonSerializer().serialize(field, serializationOption).text;
	}

	/**
	 * Synchronizes a list of documents
	 *
	 * @param docPairs				List of pairs of document contents to be synchronized
	 * @param removeDocs   			List of document IDs to be deleted
	 * @param syncSource			SOURCE if left document is source, TARGET if right document is source
	 * @param isRetainDocId 		Whether to retain the document _id
	 * @param fromConnection		Connection of source connection
	 * @param fromDatabaseName		Database of source Connection
	 * @param fromCollectionName	Collection of source Connection
	 * @param toConnection			Connection of target connection
	 * @param toDatabaseName		Database of target Connection
	 * @param toCollectionName		Collection of target Connection
	 * @param client					a callback into the UI
	 * @param isShowSummaryDialog	Set to true to display message dialog when done
	 * @param isUpdateUI				If true, refresh docs container and diff highlighting when done
	 *
	 * @return The task id
	 */
	public int syncDocumentsTo(final List<SyncPair> docPairs, final List<Object> removeDocs, final SyncLocation syncSource, final boolean isRetainDocId, final Connection fromConnection, final String fromDatabaseName, final String fromCollectionName, final Connection toConnection, final String toDatabaseName, final String toCollectionName, final DocsViewControllerCallback client, final boolean isShowSummaryDialog, final boolean isUpdateUI) {

		final DocumentsSynchronizer copyCommand = new DocumentsSynchronizer(docPairs, removeDocs, syncSource, isRetainDocId, fromConnection, fromDatabaseName, fromCollectionName, toConnection,
				toDatabaseName, toCollectionName);

		final int taskId = increaseTaskId();
		UiUpdater uiUpdater = new UiUpdater() {

			@Override
			public void run() {
				removeAssociatedTask(taskId);
				if (client.isDisposed()) {
					return;
				}

				if (!client.isCurrentTask(taskId)) {
					return;
				}

				// This loop relies on the synchronizer handling docPairs in list order, so its
				// first getNumSyncedDocs entries are the processed pairs.
				for (int i = 0; i < copyCommand.getNumSyncedDocs(); i++) {
					SyncPair syncPair = docPairs.get(i);
					if (syncPair.succeeded) {
						// After a successful sync, the destination row is relinked to the source
						// row's document id.
						Object docId = (syncSource == SyncLocation.SOURCE) ? docPairs.get(i).leftDocId : docPairs.get(i).rightDocId;
						client.getSyncViewContainer().replacePartnerDocument(docId, syncSource, (syncSource == SyncLocation.SOURCE) ? docPairs.get(i).rightDocId : docPairs.get(i).leftDocId);
					}
				}

				for (int i = 0; i < copyCommand.getNumRemovedDocs(); i++) {
					Object docId = removeDocs.get(i);
					// Removed documents lie on the side opposite syncSource.
					client.getSyncViewContainer().removeRow(docId, syncSource.getOppositeLocation());
				}

				boolean needsRefresh = false;

				if (isUpdateUI) {
					// If documents were removed, then refresh is needed, otherwise only refresh the
					// difference highlighting for synced documents.
					if (copyCommand.getNumRemovedDocs() > 0) {
						needsRefresh = true;
					} else {
						if (errMsg.isEmpty()) {
							// otherwise only refresh difference highlighting for each copied document
							for (int i = 0; i < copyCommand.getNumSyncedDocs(); i++) {
								SyncPair syncPair = docPairs.get(i);
								if (syncPair.succeeded) {
									client.getSyncViewContainer().refreshDifferenceForDocument((syncSource == SyncLocation.SOURCE) ? syncPair.leftDocId : syncPair.rightDocId, syncSource);
								}
							}
						}
					}
				}

				// Any error forces a full refresh.
				if (!errMsg.isEmpty()) {
					needsRefresh = true;
				}

				// Id clashes are reported through errMsg, so they make the outcome a failure. The
				// refresh decision above was made before this and does not count them.
				if (copyCommand.getNumIdClashes() > 0) {
					errMsg += (errMsg.isEmpty() ? "" : "\n\n") + copyCommand.getNumIdClashes() + StringHelpers.pluralise(" document", copyCommand.getNumIdClashes())
							+ " couldn't be synchronized because another document with the same _id\n" + "already existed in the "
							+ (SyncLocation.TARGET.equals(syncSource) ? "source" : "target") + " collection.";
				}

				String msg = "";
				// The summary line appears only when more than one pair was synchronized.
				if (docPairs.size() > 1) {
					msg = "Synchronized " + numDocsChanged + StringHelpers.pluralise(" document", numDocsChanged) + " from " + ((syncSource == SyncLocation.SOURCE) ? "source to target." : "target to source.");
				}

				if (copyCommand.getNumRemovedDocs() > 0) {
					msg += "\nRemoved " + copyCommand.getNumRemovedDocs() + ((syncSource == SyncLocation.SOURCE) ? " target-only" : " source-only") + StringHelpers.pluralise(" document",
							copyCommand.getNumRemovedDocs());
				}

				if (errMsg.isEmpty()) {
					client.operationDone();
					if (needsRefresh) {
						client.refresh();
					}

					if (isUpdateUI && !msg.isEmpty() && (isShowSummaryDialog || copyCommand.getNumIdClashes() > 0)) {
						client.showInfoMessage("Synchronized Documents", msg);
					}
				} else {
					client.operationFailed("Failed to synchronize document", errMsg + "\n\n" + msg);
					if (needsRefresh) {
						client.refresh();
					}
				}
			}
		};

		Runnable worker = CommandDispatcher.prepareCommand(copyCommand, client, uiUpdater);
		Future<?> task = immediateBackgroundExecutor.submit(worker);
		// The synchronizer itself, not the wrapping runnable, is registered and monitored under
		// the task id.
		registerAssociatedTask(taskId, task, copyCommand);
		monitorTask(client, copyCommand, task, taskId);
		return taskId;
	}

	/**
	 * Copy a selected field's value to a destination document
	 *
	 * @param field					The Field to be copied
	 * @param destination			SOURCE if destination is source, TARGET if destination is target
	 * @param destinationDocId		_id value of destination document
	 * @param fromConnection		Connection of source collection
	 * @param fromDatabaseName		Database of source collection
	 * @param fromCollectionName	Collection of source collection
	 * @param toConnection			Connection of destination collection
	 * @param toDatabaseName		Database of destination collection
	 * @param toCollectionName		Collection of destination collection
	 * @param client					A callback into the UI
	 * @param isUpdateUI				If true, refresh docs container and diff highlighting when done
	 *
	 * @return True if the operation started
	 */
	public boolean syncFieldTo(Field field, SyncLocation destination, Object destinationDocId, final Connection fromConnection, final String fromDatabaseName, final String fromCollectionName,
			final Connection toConnection, final String toDatabaseName, final String toCollectionName, final DocsViewControllerCallback client, final boolean isUpdateUI) {

		Document document = field.getDocRoot();
		if (document == null) {
			return false;
		}

		final MongoConverter mongoConverter = new MongoConverter();
		final Object id = document.getRawIdValue(mongoConverter);
		if (id == null) {
			return false;
		}

		UpdateCommand copyCommand = new UpdateCommand() {
			@Override
			public void run() {
				MongoClient sourceClient = (MongoClient) fromConnection.getClient();
				DB sourceDb = sourceClient.getDB(fromDatabaseName);
				DBCollection sourceColl = sourceDb.getCollection(fromCollectionName);

				// Find the document using the document id
				DBObject obj = sourceColl.findOne(id);
				if (obj != null) {
					Object value = obj;
					List<String> pathSegmentNames = field.getPathNameAsList();

					boolean successfullyExtractedValue = true;
					// Walks the stored source document one segment at a time. BasicBSONList is a
					// BSONObject, so numeric segments index into arrays. A non-container value on
					// the way stops the walk.
					for (int i = 0; i < pathSegmentNames.size(); i++) {
						if (!(value instanceof BSONObject)) {
							successfullyExtractedValue = false;
							break;
						}
						BSONObject bsonObject = (BSONObject) value;
						String pathSegmentName = pathSegmentNames.get(i);
						value = bsonObject.get(pathSegmentName);
					}

					// A missing value writes nothing and is not an error; numDocsChanged becomes
					// 0.
					if (successfullyExtractedValue && value != null) {
						MongoClient targetClient = (MongoClient) toConnection.getClient();
						DB targetDb = targetClient.getDB(toDatabaseName);
						DBCollection targetColl = targetDb.getCollection(toCollectionName);

						// The value is written at the same dotted path in the destination
						// document, addressed by destinationDocId.
						WriteResult result = targetColl.update(new BasicDBObject("_id", destinationDocId), new BasicDBObject("$set", new BasicDBObject(field.getPathName(), value)), false, false,
								WriteConcern.ACKNOWLEDGED);
						numDocsChanged = result.getN();
					} else {
						numDocsChanged = 0;
					}
				} else {
					numDocsChanged = 0;
				}
			}
		};

		UiUpdater uiUpdater = new UiUpdater() {
			@Override
			public void run() {
				if (client.isDisposed()) {
					return;
				}

				client.operationDone();

				if (errMsg.isEmpty() && isUpdateUI) {
					client.getSyncViewContainer().refreshDifferenceForField(field); // refresh differences for the updated field
					client.docsContainerChanged(null);
				} else if (!errMsg.isEmpty()) {
					client.operationFailed("Failed to copy field", errMsg);
					client.refresh();
				}
			}
		};

		runCommand(copyCommand, client, uiUpdater);
		return true;
	}

	/**
	 * Copy selected array elements' values to a destination document
	 *
	 * @param arrayElements			List of selected array elements
	 * @param destination			SOURCE if destination is source, TARGET if destination is target
	 * @param destinationDocId		_id value of destination document
	 * @param fromConnection		Connection of source collection
	 * @param fromDatabaseName		Database of source collection
	 * @param fromCollectionName	Collection of source collection
	 * @param toConnection			Connection of destination collection
	 * @param toDatabaseName		Database of destination collection
	 * @param toCollectionName		Collection of destination collection
	 * @param client					A callback into the UI
	 * @param isUpdateUI				If true, refresh docs container and diff highlighting when done
	 *
	 * @return True if the operation started
	 */
	public boolean syncArrayElementsTo(final List<Field> arrayElements, SyncLocation destination, Object destinationDocId, final Connection fromConnection, final String fromDatabaseName, final String fromCollectionName, final Connection toConnection, final String toDatabaseName,
			final String toCollectionName, final DocsViewControllerCallback client, final boolean isUpdateUI) {

		if (arrayElements.isEmpty()) {
			return false;
		}

		Document document = arrayElements.get(0).getDocRoot();
		if (document == null) {
			return false;
		}

		final MongoConverter mongoConverter = new MongoConverter();
		final Object id = document.getRawIdValue(mongoConverter);
		if (id == null) {
			return false;
		}

		UpdateCommand copyCommand = new UpdateCommand() {
			@Override
			public void run() {
				MongoClient sourceClient = (MongoClient) fromConnection.getClient();
				DB sourceDb = sourceClient.getDB(fromDatabaseName);
				DBCollection sourceColl = sourceDb.getCollection(fromCollectionName);

				DBObject obj = sourceColl.findOne(id);
				// With no source document nothing is written, and this is not treated as an error.
				if (obj == null) {
					numDocsChanged = 0;
					return;
				}

				// Each element is taken from the single source read above and written with its own
				// update.
				for (Field field : arrayElements) {
					Object value = obj;
					List<String> pathSegmentNames = field.getPathNameAsList();

					boolean successfullyExtractedValue = true;
					for (int i = 0; i < pathSegmentNames.size(); i++) {
						if (!(value instanceof BSONObject)) {
							successfullyExtractedValue = false;
							break;
						}
						BSONObject bsonObject = (BSONObject) value;
						String pathSegmentName = pathSegmentNames.get(i);
						value = bsonObject.get(pathSegmentName);
					}

					if (successfullyExtractedValue && value != null) {
						MongoClient targetClient = (MongoClient) toConnection.getClient();
						DB targetDb = targetClient.getDB(toDatabaseName);
						DBCollection targetColl = targetDb.getCollection(toCollectionName);

						WriteResult result = targetColl.update(new BasicDBObject("_id", destinationDocId), new BasicDBObject("$set", new BasicDBObject(field.getPathName(), value)), false, false,
								WriteConcern.ACKNOWLEDGED);
						numDocsChanged = result.getN();
					} else {
						numDocsChanged = 0;
					}
				}
			}
		};

		UiUpdater uiUpdater = new UiUpdater() {
			@Override
			public void run() {
				if (client.isDisposed()) {
					return;
				}

				client.operationDone();

				if (errMsg.isEmpty() && isUpdateUI) {
					for (Field field : arrayElements) {
						client.getSyncViewContainer().refreshDifferenceForField(field); // refresh differences for the updated field
					}
					client.docsContainerChanged(null);
				} else if (!errMsg.isEmpty()) {
					client.operationFailed("Failed to copy array elements", errMsg);
					client.refresh();
				}
			}
		};

		runCommand(copyCommand, client, uiUpdater);
		return true;
	}

	/**
	 * Delete a document from the collection.
	 *
	 * @param connection the connection
	 * @param dbName     the name of the database
	 * @param collName   the name of the collection
	 * @param doc        the Document to remove
	 * @return True if the operation started
	 */
	public boolean deleteDocument(final Connection connection, final String dbName, final String collName, Document doc, Consumer<String> callback) {
		MongoConverter mongoConverter = new MongoConverter();
		final Object id = doc.getRawIdValue(mongoConverter);
		if (id == null) {
			return false;
		}

		final BasicDBObject q = new BasicDBObject("_id", id);
		Logger.debug(q);
		UpdateCommand deleteCommand = new UpdateCommand() {
			@Override
			public void run() {
				MongoClient client = (MongoClient) connection.getClient();
				DB db = client.getDB(dbName);
				DBCollection collection = db.getCollection(collName);
				WriteResult result = collection.remove(q, WriteConcern.ACKNOWLEDGED);
				numDocsChanged = result.getN();
				// Deleting nothing counts as a failure, for example when the document was already
				// removed.
				if (numDocsChanged < 1) {
					throw new IllegalStateException("No document deleted");
				}
			}
		};

		CommandDispatcher.runCommand(deleteCommand, callback);
		return true;
	}

	/**
	 * Add a new value (or map) as a value of one or more of the documents in the collection.
	 *
	 * @param connection             The connection
	 * @param dbName                 The name of the database
	 * @param collName               The name of the collection
	 * @param client                 a callback into the UI
	 * @param root                   The root (a document) of the field path
	 * @param fieldPath              The path of the new field to insert
	 * @param pathOffset             A zero-based index to the start of the path
	 * @param field                  A Field object storing the value to insert
	 * @param multiWriteOption       How many documents to modify (current document, current result set, etc.)
	 * @param currQuery              The current query string
	 * @param overwriteConfirmCallback  A callback for confirmation if an existing value is about to change
	 *
	 * @return True if the update successfully started
	 */
	public boolean addNewValue(final Connection connection, final String dbName, final String collName, final DocsViewControllerCallback client, final Field root, final List<Field> fieldPath,
			final int pathOffset, final Field field, final MultiWriteOption multiWriteOption, final String currQuery, Function<Field, Boolean> overwriteConfirmCallback) {
		String msgTitle = "Set Value";
		Object id = root.getRawDocIdValue(new MongoConverter());
		if (id == null) {
			String errMsg = "_id field is currently excluded.";
			client.showErrorMessage(msgTitle, errMsg);
			Logger.debug("addNewValue: " + errMsg + ": " + root.getPathName());
			return false;
		}

		final BasicDBObject uOverwriteAsObject;
		final BasicDBObject qId;
		int sz = fieldPath.size();
		boolean overwrite = false;

		if (multiWriteOption == MultiWriteOption.CURRENT_DOCUMENT) {
			Field curr = root;
			// Walks the view's copy of the document along fieldPath. A missing object key stops
			// the walk without an overwrite, because $set creates missing keys. A missing array
			// index, or a non-container value on the way, stops it with overwrite set.
			for (int i = pathOffset; i < sz; i++) {
				Field pathField = fieldPath.get(i);
				Field next = null;
				if (curr instanceof ObjectField) {
					next = curr.getField(pathField.getName());
				} else if (curr instanceof ArrayField) {
					next = ((ArrayField) curr).getElement(pathField.getName());
					if (next == null) {
						overwrite = true;
					}
				} else {
					overwrite = true;
				}
				if (overwrite || next == null) {
					break;
				}
				curr = next;
			}
			// The node that receives the new key must be an object; an array or a scalar there is
			// replaced.
			if (curr != null && !(curr instanceof ObjectField)) {
				overwrite = true;
			}

			if (overwrite) {
				// Declining the confirmation cancels before any write.
				if (overwriteConfirmCallback != null && !overwriteConfirmCallback.apply(curr)) {
					return false;
				}
				// The node is replaced by an empty object in this one document (qId), so the
				// dotted $set below has an object to write into.
				uOverwriteAsObject = new BasicDBObject("$set", new BasicDBObject(curr.getPathName(), new BasicDBObject()));

			} else {
				uOverwriteAsObject = null;
			}
		} else {
			uOverwriteAsObject = null;
		}

		// Path example: root "a", segments b and c from pathOffset, field "d" gives "a.b.c.d". For
		// a document root the prefix is empty, giving "b.c.d".
		StringBuilder pathNameBuilder = new StringBuilder();
		String rootPathName = root.getPathName();
		if (!rootPathName.isEmpty()) {
			pathNameBuilder.append(rootPathName);
			pathNameBuilder.append('.');
		}
		for (int i = pathOffset; i < sz; i++) {
			Field pathField = fieldPath.get(i);
			pathNameBuilder.append(pathField.getName());
			pathNameBuilder.append('.');
		}
		pathNameBuilder.append(field.getName());
		String pathName = pathNameBuilder.toString();
		Object dbValue = field.getValue();
		qId = new BasicDBObject("_id", id);

		BasicDBObject q;
		boolean isMultiUpdate;
		switch (multiWriteOption) {
		case CURRENT_DOCUMENT:
			q = new BasicDBObject("_id", id); // convert to DBObject
			isMultiUpdate = false;
			break;
		case RESULT_SET_WITH_FIELD_PRESENT:
			try {
				q = new JsonParserMongoDB().parse(currQuery);
			} catch (JsonParseException ex) {
				client.showErrorMessage(msgTitle, "Current query is invalid:\n" + currQuery);
				return false;
			}
			// Narrows the user's query with an existence check on the target path, so only
			// documents that already have it are changed.
			BasicDBObject qExists = new BasicDBObject(pathName, new BasicDBObject("$exists", 1));
			BasicDBList array = new BasicDBList();
			array.add(q);
			array.add(qExists);
			q = new BasicDBObject("$and", array);
			isMultiUpdate = true;
			break;
		case RESULT_SET:
			try {
				q = new JsonParserMongoDB().parse(currQuery);
				isMultiUpdate = true;
				break;
			} catch (JsonParseException ex) {
				client.showErrorMessage(msgTitle, "Current query is invalid:\n" + currQuery);
				return false;
			}
		case ALL_DOCUMENTS:
			q = new BasicDBObject();
			isMultiUpdate = true;
			break;
		case ALL_DOCUMENTS_WITH_FIELD_PRESENT:
			q = new BasicDBObject(pathName, new BasicDBObject("$exists", 1));
			isMultiUpdate = true;
			break;
		default:
			q = null;
			isMultiUpdate = false;
			break;
		}

		final BasicDBObject u = new BasicDBObject("$set", new BasicDBObject(pathName, dbValue));
		final BasicDBObject filterDoc = q;
		final boolean isMultiUpdateCapture = isMultiUpdate;

		UpdateCommand updateCommand = new UpdateCommand() {
			@Override
			public void run() {
				MongoClient client = (MongoClient) connection.getClient();
				DB db = client.getDB(dbName);
				DBCollection collection = db.getCollection(collName);
				WriteResult result;

				// The overwrite must run before the main update; otherwise the dotted $set would
				// hit the old non-object value.
				if (uOverwriteAsObject != null) {

					Logger.debug("q=" + qId.toString());
					Logger.debug("u=" + uOverwriteAsObject.toString());
					result = collection.update(qId, uOverwriteAsObject, false, false, WriteConcern.ACKNOWLEDGED);
					Logger.debug(result.toString());
				}
				Logger.debug("q=" + filterDoc.toString());
				Logger.debug("u=" + u.toString());
				result = collection.update(filterDoc, u, false, isMultiUpdateCapture, WriteConcern.ACKNOWLEDGED);
				numDocsChanged = result.getN();
				Logger.debug(result.toString());
				// Zero documents changed is a failure in every mode, so a multi-document write
				// that matches nothing reports an error.
				if (numDocsChanged < 1) {
					throw new IllegalStateException("New value could not be written into document");
				}
			}
		};

		UiUpdater uiUpdater = new UiUpdater() {
			@Override
			public void run() {
				if (client.isDisposed()) {
					return;
				}
				if (this.errMsg.isEmpty()) {
					if (isMultiUpdateCapture) {
						client.showInfoMessage(msgTitle, "Value updated for " + pathName + " in " + numDocsChanged + (numDocsChanged == 1 ? " document." : " documents."));
						client.operationDone();
						client.refresh();
					} else {
						client.operationDone();
						client.refreshDocument(root.getDocRoot());
					}

				} else {
					client.showErrorMessage(msgTitle, this.errMsg);
					client.operationDone();
					client.refresh();
				}
			}
		};

		runCommand(updateCommand, client, uiUpdater);
		return true;
	}

	/**
	 * Modify the value of the given field.
	 *
	 * @param connection       The connection
	 * @param dbName           The name of the database
	 * @param collName         The name of the collection
	 * @param client           a callback into the UI
	 * @param field            The field to change
	 * @param currQuery        The current query string
	 * @param newFieldValue    The new value
	 * @param multiWriteOption How many documents to modify (current document, current result set, etc.)
	 *
	 * @return True if the update successfully started
	 */
	public boolean editValue(final Connection connection, final String dbName, final String collName, final DocsViewControllerCallback client, final Field field, final String currQuery,
			final Object newFieldValue, final MultiWriteOption multiWriteOption) {
		String msgTitle = "Edit Value";
		if (field == null) {
			client.showErrorMessage(msgTitle, "No field found to edit");
			Logger.error("No field found to edit");
			return false;
		}
		final String pathName = field.getPathName();

		Field parent = field.getParent();
		if (parent == null) {
			client.showErrorMessage(msgTitle, "Field has no parent");
			Logger.error("edit value: field has no parent");
			return false;
		}
		// Only the top-level _id is refused; nested fields named _id can still be edited.
		if (field.isTopLevelField() && field.getName().equals("_id")) {
			client.showErrorMessage(msgTitle, "_id field cannot be changed");
			return false;
		}

		MongoConverter mongoConverter = new MongoConverter();
		final Object id = parent.getRawDocIdValue(mongoConverter);
		if (id == null) {
			client.showErrorMessage(msgTitle, "_id field is currently excluded.");
			Logger.error("edit value: document has no ID");
			return false;
		}

		BasicDBObject q = null;
		boolean isMultiUpdate;
		switch (multiWriteOption) {
		case CURRENT_DOCUMENT:
			q = new BasicDBObject("_id", id);
			isMultiUpdate = false;
			break;
		case RESULT_SET_WITH_FIELD_PRESENT:
			try {
				q = new JsonParserMongoDB().parse(currQuery);
			} catch (JsonParseException ex) {
				client.showErrorMessage(msgTitle, "Current query is invalid:\n" + currQuery);
				return false;
			}
			// combine the current query and an existence check for the field
			BasicDBObject qExists = new BasicDBObject(pathName, new BasicDBObject("$exists", 1));
			BasicDBList array = new BasicDBList();
			array.add(q);
			array.add(qExists);
			q = new BasicDBObject("$and", array);
			isMultiUpdate = true;
			break;
		case RESULT_SET:
			try {
				q = new JsonParserMongoDB().parse(currQuery);
				isMultiUpdate = true;
				break;
			} catch (JsonParseException ex) {
				client.showErrorMessage(msgTitle, "Current query is invalid:\n" + currQuery);
				return false;
			}
		case ALL_DOCUMENTS:
			q = new BasicDBObject();
			isMultiUpdate = true;
			break;
		case ALL_DOCUMENTS_WITH_FIELD_PRESENT:
			q = new BasicDBObject(pathName, new BasicDBObject("$exists", 1));
			isMultiUpdate = true;
			break;
		default:
			isMultiUpdate = false;
			break;
		}

		final BasicDBObject u = new BasicDBObject("$set", new BasicDBObject(pathName, newFieldValue));
		final boolean isMultiUpdateCapture = isMultiUpdate;

		UiUpdater uiUpdater = new UiUpdater() {
			@Override
			public void run() {
				if (client.isDisposed()) {
					return;
				}
				if (errMsg.isEmpty()) {
					if (isMultiUpdateCapture) {
						client.showInfoMessage(msgTitle, "Value updated for " + pathName + " in " + numDocsChanged + (numDocsChanged == 1 ? " document." : " documents."));
						client.operationDone();
						client.refresh();
					} else {
						client.operationDone();
						client.refreshDocument(field.getDocRoot());
					}
				} else {
					client.showErrorMessage(msgTitle, errMsg);
					client.operationDone();
					client.refresh();
				}
			}
		};

		// Only a single-document edit treats zero matched as a failure; a multi-document edit
		// reports its count.
		UpdateCommand updateCommand = createUpdateCommand(connection, dbName, collName, q, u, isMultiUpdate, !isMultiUpdate);

		runCommand(updateCommand, client, uiUpdater);
		return true;
	}

	/**
	 * Rename a field in the document structure.
	 *
	 * @param connection       The connection
	 * @param dbName           The name of the database
	 * @param collName         The name of the collection
	 * @param client           a callback into the UI
	 * @param field            The Field to rename
	 * @param currQuery        The current query string
	 * @param newKey           The new name of the field
	 * @param multiWriteOption How many documents to modify (current document, current result set, etc.)
	 *
	 * @return True if the update successfully started
	 */
	public boolean renameField(final Connection connection, final String dbName, final String collName, final DocsViewControllerCallback client, final Field field, final String currQuery,
			final String newKey, final MultiWriteOption multiWriteOption) {
		final String msgTitle = "Rename Field";
		Field parent = field.getParent();
		if (parent == null || !(parent instanceof ObjectField)) {
			client.showErrorMessage(msgTitle, "Field has no Object parent");
			return false;
		}
		MongoConverter mongoConverter = new MongoConverter();
		Object id = parent.getRawDocIdValue(mongoConverter);
		if (id == null) {
			client.showErrorMessage(msgTitle, "_id field is currently excluded.");
			return false;
		}
		boolean isArrayElement = (field.getParentArray() != null);
		final String parentPathName = parent.getPathName();
		final String newPathName = parentPathName.isEmpty() ? newKey : parentPathName + "." + newKey;

		if (field.getName().equals(newKey)) {
			return false;
		}

		// Array element fields are renamed through updateFieldName's read-and-rewrite path, which
		// ignores multiWriteOption.
		if (isArrayElement) {
			return updateFieldName(connection, dbName, collName, client, field, newKey);
		}

		BasicDBObject qRename;
		final boolean multi;
		if (multiWriteOption == MultiWriteOption.CURRENT_DOCUMENT) {
			qRename = new BasicDBObject("_id", id);
			multi = false;
		} else {
			// Multi-document renames match only documents that have the field and whose parent is
			// not an array.
			BasicDBObject qExists = new BasicDBObject(field.getPathName(), new BasicDBObject("$exists", 1));
			BasicDBObject notArrayCheck = getFieldNotArray(parentPathName);
			BasicDBList andOps = new BasicDBList();
			andOps.add(qExists);
			andOps.add(notArrayCheck);
			// The RESULT_SET options add the user's query; the others match across the whole
			// collection.
			if (multiWriteOption == MultiWriteOption.RESULT_SET || multiWriteOption == MultiWriteOption.RESULT_SET_WITH_FIELD_PRESENT) {
				try {
					qRename = new JsonParserMongoDB().parse(currQuery);
				} catch (JsonParseException ex) {
					client.showErrorMessage(msgTitle, "Current query is invalid:\n" + currQuery);
					return false;
				}
				qRename.put("$and", andOps);
			} else {
				qRename = new BasicDBObject("$and", andOps);
			}
			multi = true;
		}

		final BasicDBObject uRename = new BasicDBObject("$rename", new BasicDBObject(field.getPathName(), newPathName));

		UpdateCommand updateCommand = new UpdateCommand() {
			@Override
			public void run() {
				MongoClient client = (MongoClient) connection.getClient();
				DB db = client.getDB(dbName);
				DBCollection collection = db.getCollection(collName);
				Logger.debug("q=" + qRename);
				Logger.debug("u=" + uRename);
				WriteResult result = collection.update(qRename, uRename, false, multi, WriteConcern.ACKNOWLEDGED);
				numDocsChanged = result.getN();
				Logger.debug(result.toString());
				// A multi-document rename that matches nothing is reported with its count, not as
				// an error.
				if (numDocsChanged < 1 && !multi) {
					throw new IllegalStateException("Field could not be renamed");
				}
			}
		};

		UiUpdater uiUpdater = new UiUpdater() {
			@Override
			public void run() {
				if (client.isDisposed()) {
					return;
				}
				client.operationDone();
				if (errMsg.isEmpty()) {
					if (multi) {
						client.showInfoMessage(msgTitle, "Renamed key to '" + newPathName + "' :\n" + numDocsChanged + (numDocsChanged == 1 ? " document " : " documents ") + "modified.");
						client.refresh();
					} else {
						// For one document, the view is renamed only after the write succeeds.
						field.setName(newKey);
						client.fieldChanged(field, DocsViewControllerCallback.FieldChangeType.FIELD_RENAMED);
					}
				} else {
					client.showErrorMessage(msgTitle, errMsg);
				}
			}
		};

		runCommand(updateCommand, client, uiUpdater);
		return true;
	}

	/**
	 * Add a new field in the document structure.
	 *
	 * @param connection       The connection
	 * @param dbName           The name of the database
	 * @param collName         The name of the collection
	 * @param client           a callback into the UI
	 * @param parent           Parent of the new field
	 * @param currQuery        The current query string
	 * @param fieldType        The type of the new field
	 * @param fieldName        The name of the new field
	 * @param fieldValue       The value of the new field
	 * @param multiWriteOption How many documents to modify (current document, current result set, etc.)
	 *
	 * @return The path of the new field
	 */
	public String addKey(final Connection connection, final String dbName, final String collName, final DocsViewControllerCallback client, final ObjectField parent, final String currQuery,
			FieldType fieldType, final String fieldName, final Object fieldValue, final MultiWriteOption multiWriteOption) {
		String msgTitle = "Add Field";
		MongoConverter mongoConverter = new MongoConverter();
		Object id = parent.getRawDocIdValue(mongoConverter);
		if (id == null) {
			client.showErrorMessage(msgTitle, "_id field is currently excluded.");
			return null;
		}
		String parentPathName = parent.getPathName();
		String pathName = parentPathName.isEmpty() ? fieldName : parentPathName + "." + fieldName;

		final boolean multi;
		BasicDBObject q;
		if (multiWriteOption == MultiWriteOption.CURRENT_DOCUMENT) {
			multi = false;
			q = new BasicDBObject("_id", id);
		} else {
			multi = true;
			// Multi-document writes target documents that lack the field and whose parent is an
			// object; the RESULT_SET options merge the user's query into that filter.
			q = getDocsWithoutField(parentPathName, fieldName);
			if (q == null) {
				q = new BasicDBObject();
			}
			if (multiWriteOption == MultiWriteOption.RESULT_SET || multiWriteOption == MultiWriteOption.RESULT_SET_WITH_FIELD_PRESENT) {
				BSONObject currQ;
				try {
					currQ = new JsonParserMongoDB().parse(currQuery);
				} catch (JsonParseException ex) {
					client.showErrorMessage(msgTitle, "Current query is invalid:\n" + currQuery);
					return null;
				}
				q.putAll(currQ);
			}
		}

		final BasicDBObject u = new BasicDBObject("$set", new BasicDBObject(pathName, fieldValue));
		UpdateCommand updateCommand;
		UiUpdater uiUpdater;
		Field newField;
		if (!multi) {
			newField = createField(fieldName, fieldType, fieldValue);
			// The field check refuses the write if the path already exists. The new Field is added
			// to the view only on success.
			updateCommand = createUpdateCommandWithFieldCheck(connection, dbName, collName, q, u, pathName, THROW_ON_NO_CHANGE);
			uiUpdater = new UiUpdater() {
				@Override
				public void run() {
					if (client.isDisposed()) {
						return;
					}
					if (errMsg.isEmpty()) {
						parent.addField(newField);
						client.fieldChanged(parent, DocsViewControllerCallback.FieldChangeType.KEY_ADDED);
					} else {
						client.showErrorMessage(msgTitle, errMsg);
					}
					client.operationDone();
				}
			};
		} else {
			updateCommand = createUpdateCommand(connection, dbName, collName, q, u, true, false);
			uiUpdater = new UiUpdater() {
				@Override
				public void run() {
					if (client.isDisposed()) {
						return;
					}
					client.operationDone();
					if (errMsg.isEmpty()) {
						client.showInfoMessage(msgTitle, "'" + pathName + "' added to " + numDocsChanged + (numDocsChanged == 1 ? " document." : " documents."));
						client.refresh();
					} else {
						client.showErrorMessage(msgTitle, errMsg);
					}
				}
			};
		}

		runCommand(updateCommand, client, uiUpdater);
		// The path is returned as soon as the write is queued, before its outcome is known; null
		// means nothing was started.
		return pathName;
	}

	/**
	 * Remove the field from the document structure.
	 *
	 * @param connection          The connection
	 * @param dbName              The name of the database
	 * @param collName            The name of the collection
	 * @param client              a callback into the UI
	 * @param field               The Field to remove
	 * @param removeFromAllDocs   If true, remove the field from all documents
	 *
	 * @return True if the update successfully started
	 */
	public boolean removeField(final Connection connection, final String dbName, final String collName, final DocsViewControllerCallback client, final Field field, final boolean removeFromAllDocs) {
		final String msgTitle = "Remove Field";
		Field p = field.getParent();
		if (p == null || !(p instanceof ObjectField)) {
			client.showErrorMessage(msgTitle, "Removed field has no object parent");
			return false;
		}
		MongoConverter mongoConverter = new MongoConverter();
		Object id = field.getRawDocIdValue(mongoConverter);
		if (id == null) {
			String errMsg = "_id field is currently excluded.";
			client.showErrorMessage(msgTitle, errMsg);
			return false;
		}
		final BasicDBObject q;
		// With removeFromAllDocs an empty filter and a multi update unset the field in every
		// document. Zero matched is a failure in both cases.
		if (removeFromAllDocs) {
			q = new BasicDBObject();
		} else {
			q = new BasicDBObject("_id", id);
		}
		final BasicDBObject u = new BasicDBObject("$unset", new BasicDBObject(field.getPathName(), ""));

		UiUpdater uiUpdater = new UiUpdater() {
			@Override
			public void run() {
				if (client.isDisposed()) {
					return;
				}
				client.operationDone();
				if (this.errMsg.isEmpty()) {
					if (!removeFromAllDocs) {
						client.removeField(field);
					} else {
						client.showInfoMessage(msgTitle, "'" + field.getPathName() + "' removed from " + numDocsChanged + (numDocsChanged == 1 ? " document." : " documents."));
						client.refresh();
					}
				} else {
					client.showErrorMessage(msgTitle, this.errMsg);
				}
			}
		};

		UpdateCommand updateCommand = createUpdateCommand(connection, dbName, collName, q, u, removeFromAllDocs, true);
		runCommand(updateCommand, client, uiUpdater);
		return true;
	}

	/**
	 * Remove documents (or some of their elements) according to a list.
	 *
	 * @param connection    The connection
	 * @param dbName        The name of the database
	 * @param collName      The name of the collection
	 * @param callback      A callback to execute when done
	 * @param confirmCallback A callback for confirmation
	 * @param items         A list of fields and documents to remove
	 *
	 * @return True if started successfully
	 */
	public boolean removeMultipleItems(final Connection connection, final String dbName, final String collName,
			TriConsumer<String, Collection<Document>, Map<Document, Pair<List<Field>, Map<ArrayField, List<Integer>>>>> callback, Function<Triple<Integer, Integer, Integer>, Boolean> confirmCallback,
			List<Field> items) {
		LinkedHashSet<Document> selectedDocs = new LinkedHashSet<>();
		LinkedHashMap<Document, Pair<List<Field>, Map<ArrayField, List<Integer>>>> removalFields = new LinkedHashMap<>();
		Triple<Integer, Integer, Integer> counters = new Triple<>(0, 0, 0);
		extractDocsAndFieldsFromItems(items, selectedDocs, removalFields, counters);
		BasicDBList ids = new BasicDBList();
		MongoConverter mongoConverter = new MongoConverter();
		// Documents without an _id cannot be addressed and are left out of the delete.
		for (Document doc : selectedDocs) {
			Object docId = doc.getRawDocIdValue(mongoConverter);
			if (docId != null) {
				ids.add(docId);
			}
		}

		// With no addressable document there is no delete query, and only the field removals run.
		final BasicDBObject qDelDocs = ids.size() > 0 ? new BasicDBObject("_id", new BasicDBObject("$in", ids)) : null;
		Logger.debug(qDelDocs);

		// The counters were filled by extractDocsAndFieldsFromItems. Declining stops before any
		// write.
		if (confirmCallback != null && !confirmCallback.apply(counters)) {
			return false;
		}

		UpdateCommand deleteCommand = new UpdateCommand() {
			@Override
			public void run() {
				numDocsChanged = 0;
				MongoClient client = (MongoClient) connection.getClient();
				DB db = client.getDB(dbName);
				DBCollection collection = db.getCollection(collName);
				// Documents are deleted before the field and element removals, and removeFields
				// adds 1 per document to numDocsChanged.
				if (qDelDocs != null) {
					WriteResult result = collection.remove(qDelDocs, WriteConcern.ACKNOWLEDGED);
					numDocsChanged = result.getN();
					if (numDocsChanged < 1) {
						throw new IllegalStateException("Failed to remove document(s)");
					}
				}
				for (Document doc : removalFields.keySet()) {
					Pair<List<Field>, Map<ArrayField, List<Integer>>> removalSet = removalFields.get(doc);
					numDocsChanged += removeFields(collection, doc.getRawIdValue(mongoConverter), removalSet.getSecond(), removalSet.getFirst());
				}
			}
		};

		CommandDispatcher.runCommand(deleteCommand, errMsg -> {
			callback.accept(errMsg, selectedDocs, removalFields);
		});
		return true;
	}

	/**
	 * Remove documents from the collection, according to the query filter.
	 *
	 * @param connection      The connection
	 * @param dbName          The name of the database
	 * @param collName        The name of the collection
	 * @param client          a callback into the UI
	 * @param query           The query filter
	 *
	 * @throws JsonParseException If the query is invalid
	 */
	public void removeAll(final Connection connection, final String dbName, final String collName, String query, AsyncUiExecutor client, final Function<String, ?> successCallback,
			final Function<String, ?> failureCallback) throws JsonParseException {
		BasicDBObject q;
		JsonParserMongoDB jsonParser;

		// An empty query leaves q null, and the command then removes nothing and reports 0.
		if (!query.trim().isEmpty()) {
			jsonParser = new JsonParserMongoDB();
			q = jsonParser.parse(query);
		} else {
			q = null;
		}
		UpdateCommand deleteCommand = new UpdateCommand() {
			@Override
			public void run() {
				numDocsChanged = 0;
				MongoClient client = (MongoClient) connection.getClient();
				DB db = client.getDB(dbName);
				DBCollection collection = db.getCollection(collName);
				if (q != null) {
					WriteResult result = collection.remove(q, WriteConcern.ACKNOWLEDGED);
					numDocsChanged = result.getN();
				}
			}
		};

		UiUpdater uiUpdater = new UiUpdater() {
			@Override
			public void run() {
				if (errMsg.isEmpty()) {
					successCallback.apply("" + numDocsChanged + " documents removed.");
				} else {
					failureCallback.apply("Failed to remove (all) documents:\n\n" + errMsg + "\n\n" + numDocsChanged + " documents were removed.\n\n");
				}
			}
		};

		runCommand(deleteCommand, client, uiUpdater);
	}

	/**
	 * Update all documents with a new value.
	 *
	 * @param connection        The connection
	 * @param dbName            The name of the database
	 * @param collName          The name of the collection
	 * @param client            a callback into the UI
	 * @param successCallback   A callback to execute when done
	 * @param failureCallback   A callback to execute if failed
	 * @param query             The query filter
	 * @param update            The new value
	 * @param isUpsert          If true, create the document if it doesn't exist
	 * @param isMulti           If true, modify more than one document
	 *
	 * @throws JsonParseException If the query is invalid
	 */
	public void updateAll(final Connection connection, final String dbName, final String collName, final String query, final String update, final boolean isUpsert, final boolean isMulti,
			AsyncUiExecutor client, final Function<String, ?> successCallback, final Function<String, ?> failureCallback) throws JsonParseException {
		JsonParserMongoDB jsonParser = new JsonParserMongoDB();
		BasicDBObject q = null;
		// Error codes here: 0 query, 1 update.
		try {
			if (!query.trim().isEmpty()) {
				q = jsonParser.parse(query);
			}
		} catch (JsonParseException ex) {
			ex.setErrCode(0);
			throw ex;
		}

		BasicDBObject u = null;
		try {
			if (!update.trim().isEmpty()) {
				u = jsonParser.parse(update);
			}
		} catch (JsonParseException ex) {
			ex.setErrCode(1);
			throw ex;
		}
		final BasicDBObject filterDoc = q;
		final BasicDBObject updateDoc = u;

		Logger.debug("update: q=" + filterDoc + " u=" + updateDoc + " upsert=" + isUpsert + " multi=" + isMulti);
		UpdateCommand updateCommand = new UpdateCommand() {
			@Override
			public void run() {
				numDocsChanged = 0;
				MongoClient client = (MongoClient) connection.getClient();
				DB db = client.getDB(dbName);
				DBCollection collection = db.getCollection(collName);
				WriteResult result = collection.update(filterDoc, updateDoc, isUpsert, isMulti, WriteConcern.ACKNOWLEDGED);
				numDocsChanged = result.getN();
			}
		};

		UiUpdater uiUpdater = new UiUpdater() {
			@Override
			public void run() {
				if (errMsg.isEmpty()) {
					successCallback.apply("" + numDocsChanged + " documents updated.");
				} else {
					failureCallback.apply("Failed to update (all) documents:\n\n" + errMsg + "\n\n" + numDocsChanged + " documents were updated.\n\n");
				}
			}
		};

		runCommand(updateCommand, client, uiUpdater);
	}

	/**
	 * Serialize a selected field to clipboard.
	 *
	 * @param client      a callback into the UI
	 * @param field       The Field to copy
	 * @param copyFormat  The format to use when copying
	 *
	 */
	public String copySelectedFieldToClipboard(DocsViewControllerCallback client, Field field, CopyFormat copyFormat) {
		if (field == null) {
			return null;
		}

		MongoConverter mongoConverter = new MongoConverter();
		String text;

		try {
			// VALUE_AS_TEXT copies plain text, VALUE copies the JSON of the value alone, and
			// anything else copies the field's default serialization.
			if (copyFormat == CopyFormat.VALUE_AS_TEXT) {
				text = mongoConverter.copyValueAsText(field);
			} else if (copyFormat == CopyFormat.VALUE) {
				text = mongoConverter.getJsonSerializer().serialize(field, SerializationOption.FIELD_VALUE_ONLY).text;
			} else {
				text = mongoConverter.getJsonSerializer().serialize(field).text;
			}
			return text;
		} catch (Exception e) {
			Logger.error("Failed to serialize to clipboard from tree: " + e.getMessage());
			return null;
		}
	}

	/**
	 * Serialize a list of selected Documents or Fields to clipboard.
	 *
	 * @param client         a callback into the UI
	 * @param items          a list of Objects, each being a Document or a Field object
	 *
	 */
	public String copyMultipleItemsToClipboard(final DocsViewControllerCallback client, final List<Field> items) {
		LinkedHashSet<Document> selectedDocs = new LinkedHashSet<>();
		LinkedHashMap<Document, Pair<List<Field>, Map<ArrayField, List<Integer>>>> selectedFields = new LinkedHashMap<>();
		MongoConverter mongoConverter = new MongoConverter();
		extractDocsAndFieldsFromItems(items, selectedDocs, selectedFields, null);
		try {
			StringBuilder s = new StringBuilder();
			boolean isFirst = true;
			for (Document doc : selectedDocs) {
				DBValueSerializer.Result result = mongoConverter.getJsonSerializer().serialize(doc);
				// Whole documents are separated by a newline; fields and array elements are
				// separated by ",\n", including the first one after a document.
				if (!isFirst) {
					s.append('\n');
				}
				s.append(result.text);
				isFirst = false;
			}

			for (Document doc : selectedFields.keySet()) {
				Pair<List<Field>, Map<ArrayField, List<Integer>>> selectedSet = selectedFields.get(doc);

				for (Field field : selectedSet.getFirst()) {
					DBValueSerializer.Result result = mongoConverter.getJsonSerializer().serialize(field);
					if (!isFirst) {
						s.append(",\n");
					}
					s.append(result.text);
					isFirst = false;
				}
				for (ArrayField array : selectedSet.getSecond().keySet()) {
					List<Integer> indices = selectedSet.getSecond().get(array);
					for (int index : indices) {
						DBValueSerializer.Result result = mongoConverter.getJsonSerializer().serialize(array.getElement(index));
						if (!isFirst) {
							s.append(",\n");
						}
						s.append(result.text);
						isFirst = false;
					}
				}
			}
			return s.toString();

		} catch (Exception e) {
			Logger.error("Failed to serialize selected items to clipboard: " + e.getMessage());
			return null;
		}
	}

	/**
	 * Export the selected documents to clipboard.
	 *
	 * @param client              a callback into the UI
	 * @param selectedItems       a reference to a list of selected objects such as documents, fields, array elements, ...
	 * @param format              the output format
	 * @param formatOptions       the CSV or JSON formatting options
	 * @param showSummaryMessage  if true, display a message when done
	 * @param shell               reference to the shell object
	 */
	@Override
	public int exportSelectedDocumentsToClipboard(final DocsViewControllerCallback client, final List<Field> selectedItems, final ExportFormat format, final Object formatOptions,
			boolean showSummaryMessage, Shell shell) {
		final LinkedHashSet<Document> selectedDocs = extractSelectedDocuments(selectedItems);
		DocumentRetriever exporter;
		if (format == ExportFormat.CSV) {
			exporter = new SelectedDocumentsExporterToCsvClipboard(selectedDocs, null, (CsvOptions) formatOptions, shell);
		} else {
			exporter = new SelectedDocumentsExporterToJsonClipboard(selectedDocs, null, format, (JsonOptions) formatOptions, shell);
		}
		final int taskId = increaseTaskId();
		exporter.setCallbacks(createExporterCallbacks(client, taskId, showSummaryMessage, false));
		Future<?> task = immediateBackgroundExecutor.submit(exporter);
		registerAssociatedTask(taskId, task, exporter);
		monitorTask(client, exporter, task, taskId);
		return taskId;
	}

	/**
	 * Remove values from specific array indices or field names.
	 *
	 * @param collection        The DBCollection that is the target of the write operation
	 * @param id                The value of the document id
	 * @param removalElements   A map of arrays to the indices of the elements to remove
	 * @param removalFields     A list of fields to remove entirely
	 *
	 * @return always 1
	 */
	private int removeFields(final DBCollection collection, final Object id, final Map<ArrayField, List<Integer>> removalElements, final List<Field> removalFields) {
		// Array elements are removed before fields are unset, each array with its own read and
		// write. A null index list skips that array.
		for (ArrayField array : removalElements.keySet()) {
			List<Integer> removalIndices = removalElements.get(array);
			if (!(removalIndices == null)) {
				if (removeArrayElements(collection, id, array, removalIndices) < 1) {
					throw new IllegalStateException("Could not remove array elements");
				}
			}
		}
		// All field removals go into one $unset on the document; matching nothing throws.
		if (removalFields.size() > 0) {
			BasicDBObject unsetList = new BasicDBObject();
			for (Field field : removalFields) {
				unsetList.put(field.getPathName(), "");
			}
			BasicDBObject uUnset = new BasicDBObject("$unset", unsetList);
			BasicDBObject q = new BasicDBObject("_id", id);
			Logger.debug(q);
			Logger.debug(uUnset);
			WriteResult result = collection.update(q, uUnset, false, false, WriteConcern.ACKNOWLEDGED);
			Logger.debug(result.toString());
			if (result.getN() < 1) {
				throw new IllegalStateException("Could not remove fields");
			}
		}
		return 1;
	}

	/**
	 * Remove an array's specific elements.
	 *
	 * @param collection        The DBCollection that is the target of the write operation
	 * @param id                The value of the document id
	 * @param array             The ArrayField to remove values from
	 * @param removalIndices    A list of indices to remove from the array
	 *
	 * @return the number of documents updated
	 */
	private int removeArrayElements(DBCollection collection, Object id, ArrayField array, List<Integer> removalIndices) {
		// Sorts the caller's list in place; the descending loop below depends on this order.
		Collections.sort(removalIndices);
		BSONObject mongoArray;
		List<String> pathToArray = array.getPathNameAsList();
		BasicDBObject q = new BasicDBObject("_id", id);
		// The stored document is read here, not the view's copy, so the indices are applied to the
		// array as it is currently stored.
		DBObject doc = collection.findOne(q);
		if (doc == null) {
			throw new IllegalArgumentException("Could not find document with id '" + id + "'");
		}
		mongoArray = MongoConverter.walkDownMongoPath(doc, pathToArray);

		if (mongoArray == null || !(mongoArray instanceof BasicBSONList)) {
			throw new IllegalArgumentException("Could not find array in document with id '" + id + "'");
		}

		// The indices were sorted ascending, so walking from the end removes the highest index
		// first and the lower indices keep their positions. Removing 1 and 3 from [a,b,c,d,e]: 3
		// first gives [a,b,c,e], then 1 gives [a,c,e]. In ascending order the second removal would
		// hit d instead of the intended element.
		for (int i = removalIndices.size() - 1; i >= 0; i--) {
			mongoArray.removeField(removalIndices.get(i).toString());
		}
		// The whole array, minus the removed elements, is written back with $set and replaces the
		// stored array.
		BasicDBObject u = new BasicDBObject("$set", new BasicDBObject(array.getPathName(), mongoArray));

		Logger.debug(q);
		Logger.debug(u);
		WriteResult result = collection.update(q, u, false, false, WriteConcern.ACKNOWLEDGED);
		return result.getN();
	}

	/**
	 * Insert a value as a new array element.
	 *
	 * @param connection       The connection
	 * @param dbName           The name of the database
	 * @param collName         The name of the collection
	 * @param client           a callback into the UI
	 * @param array            Array to insert a new element into
	 * @param elementType      Type of the new element
	 * @param elementValue     New value
	 *
	 * @return True if the operation started
	 */
	public boolean addElement(final Connection connection, final String dbName, final String collName, final DocsViewControllerCallback client, final ArrayField array, FieldType elementType,
			final Object elementValue) {

		MongoConverter mongoConverter = new MongoConverter();
		String errTitle = "Failed to add element";
		Object id = array.getRawDocIdValue(mongoConverter);
		if (id == null) {
			client.showErrorMessage(errTitle, "_id field is currently excluded.");
			return false;
		}
		final BasicDBObject q = new BasicDBObject("_id", id);
		// $push appends the value to the end of the stored array.
		final BasicDBObject u = new BasicDBObject("$push", new BasicDBObject(array.getPathName(), elementValue));
		// newField is built now but added to the view only after the write succeeds.
		final Field newField = createField("", elementType, elementValue);

		UiUpdater uiUpdater = new UiUpdater() {
			@Override
			public void run() {
				if (client.isDisposed()) {
					return;
				}
				if (errMsg.isEmpty()) {
					array.addElement(newField);
					client.fieldChanged(array, DocsViewControllerCallback.FieldChangeType.ELEMENT_ADDED);
				} else {
					client.showErrorMessage(errTitle, errMsg);
				}
				client.operationDone();
			}
		};

		UpdateCommand updateCommand = createUpdateCommand(connection, dbName, collName, q, u, false, true);

		runCommand(updateCommand, client, uiUpdater);
		return true;
	}

	/**
	 * Remove an element from an array.
	 *
	 * @param connection       The connection
	 * @param dbName           The name of the database
	 * @param collName         The name of the collection
	 * @param client           a callback into the UI
	 * @param array            Array to remove an element from
	 * @param removeLast       If true, remove the last element, otherwise remove the first one
	 *
	 * @return True if the operation started
	 */
	public boolean removeElement(final Connection connection, final String dbName, final String collName, final DocsViewControllerCallback client, final ArrayField array, final boolean removeLast) {
		MongoConverter mongoConverter = new MongoConverter();
		String errTitle = "Failed to remove element";
		Object id = array.getRawDocIdValue(mongoConverter);
		if (id == null) {
			client.showErrorMessage(errTitle, "_id field is currently excluded.");
			return false;
		}
		final BasicDBObject q = new BasicDBObject("_id", id);
		// $pop with 1 removes the last element, with -1 the first.
		final BasicDBObject u = new BasicDBObject("$pop", new BasicDBObject(array.getPathName(), removeLast ? 1 : -1));
		UiUpdater uiUpdater = new UiUpdater() {
			@Override
			public void run() {
				if (client.isDisposed()) {
					return;
				}
				if (errMsg.isEmpty()) {
					if (removeLast) {
						array.removeLastElement();
					} else {
						array.removeFirstElement();
					}
					// The remaining elements are renumbered so the view's indices match the stored
					// array again.
					array.renumerateElements();
					client.fieldChanged(array, DocsViewControllerCallback.FieldChangeType.ELEMENT_REMOVED);
				} else {
					client.showErrorMessage(errTitle, errMsg);
				}
				client.operationDone();
			}
		};

		UpdateCommand updateCommand = createUpdateCommand(connection, dbName, collName, q, u, false, true);

		runCommand(updateCommand, client, uiUpdater);
		return true;
	}

	/**
	 * Remove a specific element from an array.
	 *
	 * @param connection       The connection
	 * @param dbName           The name of the database
	 * @param collName         The name of the collection
	 * @param client           a callback into the UI
	 * @param array            Array to remove an element from
	 * @param index            Index to remove the value from
	 *
	 * @return True if the operation started
	 */
	public boolean removeElement(final Connection connection, final String dbName, final String collName, final DocsViewControllerCallback client, final ArrayField array, final String index) {
		MongoConverter mongoConverter = new MongoConverter();

		String errTitle = "Failed to remove element";
		final Object id = array.getRawDocIdValue(mongoConverter);
		if (id == null) {
			String errMsg = "_id field is currently excluded.";
			client.showErrorMessage(errTitle, errMsg);
			Logger.debug("removeElement: " + errMsg + ": " + array.getPathName());
			return false;
		}

		UiUpdater uiUpdater = new UiUpdater() {
			@Override
			public void run() {
				if (client.isDisposed()) {
					return;
				}
				if (this.errMsg.isEmpty()) {
					int i = Integer.parseInt(index);
					array.removeElement(i);
					array.renumerateElements();
					client.fieldChanged(array, DocsViewControllerCallback.FieldChangeType.ELEMENT_REMOVED);
				} else {
					client.showErrorMessage(errTitle, this.errMsg);
				}
				client.operationDone();
			}
		};

		final List<String> pathToArray = array.getPathNameAsList();

		UpdateCommand updateCommand = new UpdateCommand() {
			@Override
			public void run() {
				MongoClient client = (MongoClient) connection.getClient();
				DB db = client.getDB(dbName);
				DBCollection collection = db.getCollection(collName);

				BasicDBObject q = new BasicDBObject("_id", id);
				DBObject doc = collection.findOne(q);
				if (doc == null) {
					throw new IllegalArgumentException("Could not find document with id '" + id + "'");
				}

				BSONObject mongoArray = MongoConverter.walkDownMongoPath(doc, pathToArray);

				if (mongoArray == null || !(mongoArray instanceof BasicBSONList)) {
					throw new IllegalArgumentException("Could not find array in document with id '" + id + "'");
				}

				// The index string is used directly as the list key; the updater parses the same
				// string only after the write succeeds.
				mongoArray.removeField(index);
				BasicDBObject u = new BasicDBObject("$set", new BasicDBObject(array.getPathName(), mongoArray));

				Logger.debug(q);
				Logger.debug(u);
				WriteResult result = collection.update(q, u, false, false, WriteConcern.ACKNOWLEDGED);
				numDocsChanged = result.getN();
				if (numDocsChanged < 1) {
					throw new IllegalArgumentException("Could not remove element");
				}
			}
		};

		runCommand(updateCommand, client, uiUpdater);
		return true;
	}

	/**
	 * Rewrite a document based on the contents of a JSON string.
	 *
	 * @param connection       The connection
	 * @param dbName           The name of the database
	 * @param collName         The name of the collection
	 * @param client           a callback into the UI
	 * @param doc              The document to update
	 * @param json             The JSON string to use to modify the document
	 *
	 * @return True if the operation started
	 */
	public boolean updateFromJson(final Connection connection, final String dbName, final String collName, final DocsViewControllerCallback client, final Document doc, final String json)
			throws JsonParseException {
		JsonParserMongoDB jsonParser = new JsonParserMongoDB();
		MongoConverter mongoConverter = new MongoConverter();
		// The parsed JSON is sent as the update document as given; a parse error propagates before
		// the _id check.
		final BasicDBObject u = jsonParser.parse(json);

		final Object id = doc.getRawIdValue(mongoConverter);
		if (id == null) {
			Logger.debug("updateFromJson: No document id");
			client.showErrorMessage("Couldn't store document", "_id field is currently excluded.");
			return false;
		}
		final BasicDBObject q = new BasicDBObject("_id", id);
		final Document[] refreshedDoc = new Document[1];

		UiUpdater uiUpdater = new UiUpdater() {
			@Override
			public void run() {
				if (client.isDisposed()) {
					return;
				}
				if (this.errMsg.isEmpty()) {
					client.documentRefreshed(doc, refreshedDoc[0]);
				} else {
					client.showErrorMessage("Updating Document", this.errMsg);
				}
				client.operationDone();
			}
		};

		UpdateCommand updateCommand = new UpdateCommand() {
			@Override
			public void run() {
				MongoClient client = (MongoClient) connection.getClient();
				DB db = client.getDB(dbName);
				DBCollection collection = db.getCollection(collName);
				WriteResult result = collection.update(q, u, false, false, WriteConcern.ACKNOWLEDGED);
				numDocsChanged = result.getN();
				if (numDocsChanged < 1) {
					Logger.error("UpdateFromJson: " + result.toString());
					throw new IllegalStateException("No documents were updated");
				}
				Logger.debug(result.toString());
				// The document is read back after the write so the view shows what the server
				// stored, keeping the old document's name.
				DBObject dbDoc = collection.findOne(q);
				if (dbDoc == null) {
					Logger.error("Failed to refresh document after JSON update");
					throw new IllegalStateException("Failed to refresh document");
				}
				refreshedDoc[0] = MongoConverter.convertToDocument(dbDoc, doc.getName());
			}
		};

		runCommand(updateCommand, client, uiUpdater);
		return true;
	}

	/**
	 * Creates a new update command.
	 *
	 * @param connection          The connection
	 * @param dbName              The name of the database
	 * @param collName            The name of the collection
	 * @param q                   Query
	 * @param u                   Update
	 * @param multi               If true, modify more than one document
	 * @param throwOnNoChange     If true, throw an exception if no documents were modified
	 * @return the update command
	 */
	protected static UpdateCommand createUpdateCommand(final Connection connection, final String dbName, final String collName, final BasicDBObject q, final BasicDBObject u, final boolean multi,
			final boolean throwOnNoChange) {
		Logger.debug("q=" + q.toString());
		Logger.debug("u=" + u.toString());
		return new UpdateCommand() {
			@Override
			public void run() {
				MongoClient client = (MongoClient) connection.getClient();
				DB db = client.getDB(dbName);
				DBCollection collection = db.getCollection(collName);
				// Upsert is always off. With throwOnNoChange false, zero matched is only logged.
				WriteResult result = collection.update(q, u, false, multi, WriteConcern.ACKNOWLEDGED);
				numDocsChanged = result.getN();
				if (numDocsChanged < 1) {
					Logger.error(result.toString());
					if (throwOnNoChange) {
						throw new IllegalStateException("No documents updated");
					}
				} else {
					Logger.debug(result.toString());
				}
			}
		};
	}

	/**
	 * Creates a new update command. The command first checks whether the given field already exists in the document matched by the query.
	 * <p>
	 * <b>NOTE:</b> The method adds a new read query to execute before the update.
	 * </p>
	 *
	 * @param connection          The connection
	 * @param dbName              The name of the database
	 * @param collName            The name of the collection
	 * @param q                   Query
	 * @param u                   Update
	 * @param fieldPath           The path of the field
	 * @param throwOnNoChange     If true, throw an exception if no documents were modified
	 * @return the update command
	 */
	protected UpdateCommand createUpdateCommandWithFieldCheck(final Connection connection, final String dbName, final String collName, final BasicDBObject q, final BasicDBObject u,
			final String fieldPath, final boolean throwOnNoChange) {
		Logger.debug("q=" + q.toString());
		Logger.debug("u=" + u.toString());

		return new UpdateCommand() {
			@Override
			public void run() {
				MongoClient client = (MongoClient) connection.getClient();
				DB db = client.getDB(dbName);
				DBCollection collection = db.getCollection(collName);
				// Checks the first document matching q; the update that follows is single-document
				// even if q matches more.
				DBObject dbDoc = collection.findOne(q);
				if (dbDoc == null) {
					throw new IllegalArgumentException("Could not find document");
				}
				// An existing field at fieldPath fails the command before any write.
				if (MongoConverter.dbObjectContainsField(dbDoc, fieldPath)) {
					throw new IllegalArgumentException("'" + fieldPath + "' already exists in the document");
				}
				WriteResult result = collection.update(q, u, false, false, WriteConcern.ACKNOWLEDGED);
				numDocsChanged = result.getN();
				Logger.debug(result.toString());
				if (numDocsChanged < 1 && throwOnNoChange) {
					throw new IllegalStateException("No documents updated");
				}
			}
		};
	}

	/**
	 * Run a command.
	 *
	 * @param command    The command to run
	 * @param client     a callback into the UI
	 * @param uiUpdater  A callback to execute when done
	 */
	protected void runCommand(UpdateCommand command, AsyncUiExecutor client, UiUpdater uiUpdater) {
		CommandDispatcher.runCommand(command, client, uiUpdater);
	}

	/**
	 * Creates a query that matches all documents with the given parent
	 * where the given field name does not exist.
	 *
	 * @param parentPathName
	 *            Path of the parent of the (non-existent) field. Use an empty string as the value for top level fields.
	 * @param fieldName
	 *            The name of the new field
	 * @return the query
	 */
	protected static BasicDBObject getDocsWithoutField(final String parentPathName, final String fieldName) {
		String pathName;
		if (parentPathName.isEmpty()) {
			pathName = fieldName;
		} else {
			pathName = parentPathName + "." + fieldName;
		}

		// Example with parent "a.b" and field "c": {$and:[{"a.b.c":{$exists:0}}, <a.b is an object
		// and not an array>]}. A top-level field needs only the $exists test.
		BasicDBObject notExist = new BasicDBObject(pathName, new BasicDBObject("$exists", 0));

		if (parentPathName.isEmpty()) {
			return notExist;
		}

		BasicDBObject parentIsObj = getDocsWhereParentIsObj(parentPathName); // parent must be an object, not an array
		BasicDBList andOps = new BasicDBList();
		andOps.add(notExist);
		andOps.add(parentIsObj);
		return new BasicDBObject("$and", andOps);
	}

	/**
	 * Creates a query that matches all documents where the value at the given path is an object and not an array.
	 *
	 * @param parentPathName
	 *            Path of the parent of the field. Use an empty string as the value for top level fields.
	 * @return the query
	 */
	protected static BasicDBObject getDocsWhereParentIsObj(final String parentPathName) {
		// Top-level parent: the empty query matches every document.
		if (parentPathName.isEmpty()) {
			return new BasicDBObject();
		}

		// A $type test on a path also matches an array that holds an element of that type, so the
		// array exclusion is added alongside it.
		BasicDBObject type3Check = new BasicDBObject(parentPathName, new BasicDBObject("$type", 3));
		BasicDBObject notArrayCheck = getFieldNotArray(parentPathName);

		BasicDBList andOps = new BasicDBList();
		andOps.add(type3Check);
		andOps.add(notArrayCheck);
		return new BasicDBObject("$and", andOps);
	}

	/**
	 * Creates a query that seeks for all documents where the given field value is not an array.
	 *
	 * @param pathName
	 *            Path of the field. Use an empty string as the value for top level fields.
	 *
	 * @return the query
	 */
	protected static BasicDBObject getFieldNotArray(final String pathName) {
		// Matches when the path is not an array with at least one element. $elemMatch needs an
		// element to match, so missing paths, scalars, objects and empty arrays all pass.
		return new BasicDBObject(pathName, new BasicDBObject("$not", new BasicDBObject("$elemMatch", new BasicDBObject("$exists", 1))));
	}

	public CellEditorProvider getCellEditorProvider() {
		return cellEditorProvider;
	}

	/**
	 * Inspect the sequence of parameters and execute the find() command.
	 *
	 * @param methodCallChain List of commands to execute
	 * @param collection      Target collection
	 *
	 * @return DBCursor instance
	 */
	public DBCursor createFindCursor(final List<ShellMethodCall> methodCallChain, final DBCollection collection) {
		if (collection == null) {
			throw new IllegalArgumentException("Collection cannot be null.");
		}
		if (methodCallChain == null) {
			throw new IllegalArgumentException("Method call chain cannot be null.");
		}
		if (methodCallChain.isEmpty()) {
			throw new IllegalArgumentException("Method call chain cannot be empty.");
		}
		// The chain must begin with find. The remaining calls modify the cursor in order, so a
		// later skip, limit or sort replaces an earlier one.
		ShellMethodCall findCall = methodCallChain.get(0);
		if (!"find".equals(findCall.getMethodName())) {
			throw new IllegalArgumentException("Method call chain must start with find command.");
		}
		DBCursor findCursor;
		int numFindParams = findCall.getArgumentValues().size();
		// Null criteria or projection become empty objects; arguments beyond the second are
		// ignored.
		if (numFindParams == 0) {
			findCursor = collection.find();
		} else if (numFindParams == 1) {
			Object criteria = findCall.getArgumentValues().get(0);
			if (criteria != null && !(criteria instanceof DBObject)) {
				throw new IllegalArgumentException("Invalid type '" + criteria.getClass() + "' of find method criteria argument.");
			}
			if (criteria == null) {
				criteria = new BasicDBObject();
			}
			findCursor = collection.find((DBObject) criteria);
		} else {
			Object criteria = findCall.getArgumentValues().get(0);
			if (criteria != null && !(criteria instanceof DBObject)) {
				throw new IllegalArgumentException("Invalid type '" + criteria.getClass() + "' of find method criteria argument .");
			}
			Object projection = findCall.getArgumentValues().get(1);
			if (projection != null && !(projection instanceof DBObject)) {
				throw new IllegalArgumentException("Invalid type '" + projection.getClass() + "' of find method projection argument .");
			}
			if (criteria == null) {
				criteria = new BasicDBObject();
			}
			if (projection == null) {
				projection = new BasicDBObject();
			}
			findCursor = collection.find((DBObject) criteria, (DBObject) projection);
		}

		for (int i = 1; i < methodCallChain.size(); i++) {
			ShellMethodCall methodCall = methodCallChain.get(i);

			if ("_addSpecial".equals(methodCall.getMethodName())) {
				setAddSpecialOption(findCursor, methodCall);
			} else if ("addOption".equals(methodCall.getMethodName())) {
				setAddOptionOption(findCursor, methodCall);
			} else if ("batchSize".equals(methodCall.getMethodName())) {
				setBatchSizeOption(findCursor, methodCall);
			} else if ("hint".equals(methodCall.getMethodName())) {
				setHintOption(findCursor, methodCall);
			} else if ("limit".equals(methodCall.getMethodName())) {
				setLimitOption(findCursor, methodCall);
			} else if ("max".equals(methodCall.getMethodName())) {
				setMaxOption(findCursor, methodCall);
			} else if ("maxTimeMS".equals(methodCall.getMethodName())) {
				setMaxTimeMSOption(findCursor, methodCall);
			} else if ("min".equals(methodCall.getMethodName())) {
				setMinOption(findCursor, methodCall);
			} else if ("pretty".equals(methodCall.getMethodName())) {
				// Accepted so that chains using pretty() do not fail; it changes nothing.
				setPrettyOption();
			} else if ("readPref".equals(methodCall.getMethodName())) {
				setReadPrefOption(findCursor, methodCall);
			} else if ("showDiskLoc".equals(methodCall.getMethodName())) {
				setShowDiskLocOption(findCursor);
			} else if ("skip".equals(methodCall.getMethodName())) {
				setSkipOption(findCursor, methodCall);
			} else if ("snapshot".equals(methodCall.getMethodName())) {
				setSnapshotOption(findCursor);
			} else if ("sort".equals(methodCall.getMethodName())) {
				setSortOption(findCursor, methodCall);
			} else {
				// An unknown cursor method fails the whole chain.
				throw new IllegalArgumentException("Invalid cursor method '" + methodCall.getMethodName() + "'.");
			}
		}
		return findCursor;
	}

	/**
	 * Set the _addSpecial option of DBCursor object.
	 *
	 * @param findCursor      The target cursor
	 * @param methodCall      Command name and its parameters
	 *
	 */
	public void setAddSpecialOption(DBCursor findCursor, final ShellMethodCall methodCall) {
		Object name = methodCall.getArgumentValues().get(0);
		if (name != null) {
			if (!(name instanceof String)) {
				throw new IllegalArgumentException("Invalid type '" + name.getClass() + "' of _addSpecial method name argument.");
			}
			findCursor.addSpecial((String) name, methodCall.getArgumentValues().get(1));
		}
	}

	/**
	 * Set the addOption option of DBCursor object.
	 *
	 * @param findCursor      The target cursor
	 * @param methodCall      Command name and its parameters
	 *
	 */
	public void setAddOptionOption(DBCursor findCursor, final ShellMethodCall methodCall) {
		// The argument is turned into text and parsed, so numbers and numeric strings both work;
		// the option is set only when a number results.
		Number option = StringHelpers.parseNumber(StringHelpers.nullOrToString(methodCall.getArgumentValues().get(0)));
		if (option != null) {
			findCursor.addOption(option.intValue());
		}
	}

	/**
	 * Set the batchSize option of DBCursor object.
	 *
	 * @param findCursor      The target cursor
	 * @param methodCall      Command name and its parameters
	 *
	 */
	public void setBatchSizeOption(DBCursor findCursor, final ShellMethodCall methodCall) {
		Number numberOfElements = StringHelpers.parseNumber(StringHelpers.nullOrToString(methodCall.getArgumentValues().get(0)));
		if (numberOfElements != null) {
			findCursor.batchSize(numberOfElements.intValue());
		}
	}

	/**
	 * Set the hint option of DBCursor object.
	 *
	 * @param findCursor      The target cursor
	 * @param methodCall      Command name and its parameters
	 *
	 */
	public void setHintOption(DBCursor findCursor, final ShellMethodCall methodCall) {
		Object index = methodCall.getArgumentValues().get(0);
		if (index != null) {
			if (index instanceof String) {
				findCursor.hint((String) index);
			} else if (index instanceof DBObject) {
				findCursor.hint((DBObject) index);
			} else {
				throw new IllegalArgumentException("Invalid type '" + index.getClass() + "' of hint method index argument.");
			}

		}
	}

	/**
	 * Set the limit option of DBCursor object.
	 *
	 * @param findCursor      The target cursor
	 * @param methodCall      Command name and its parameters
	 *
	 */
	public void setLimitOption(DBCursor findCursor, final ShellMethodCall methodCall) {
		Number limit = StringHelpers.parseNumber(StringHelpers.nullOrToString(methodCall.getArgumentValues().get(0)));
		if (limit != null) {
			findCursor.limit(limit.intValue());
		}

	}

	/**
	 * Set the max option of DBCursor object.
	 *
	 * @param findCursor      The target cursor
	 * @param methodCall      Command name and its parameters
	 *
	 */
	public void setMaxOption(DBCursor findCursor, final ShellMethodCall methodCall) {
		Object max = methodCall.getArgumentValues().get(0);
		if (max != null) {
			if (max instanceof DBObject) {
				findCursor.max((DBObject) max);
			} else {
				throw new IllegalArgumentException("Invalid type '" + max.getClass() + "' of max argument.");
			}
		}
	}

	/**
	 * Set the maxTimeMS option of DBCursor object.
	 *
	 * @param findCursor      The target cursor
	 * @param methodCall      Command name and its parameters
	 *
	 */
	public void setMaxTimeMSOption(DBCursor findCursor, final ShellMethodCall methodCall) {
		Number time = StringHelpers.parseNumber(StringHelpers.nullOrToString(methodCall.getArgumentValues().get(0)));
		if (time != null) {
			findCursor.maxTime(time.longValue(), TimeUnit.MILLISECONDS);
		}
	}

	/**
	 * Set the min option of DBCursor object.
	 *
	 * @param findCursor      The target cursor
	 * @param methodCall      Command name and its parameters
	 *
	 */
	public void setMinOption(DBCursor findCursor, final ShellMethodCall methodCall) {
		Object min = methodCall.getArgumentValues().get(0);
		if (min != null) {
			if (min instanceof DBObject) {
				findCursor.min((DBObject) min);
			} else {
				throw new IllegalArgumentException("Invalid type '" + min.getClass() + "' of min argument.");
			}
		}
	}

	public void setPrettyOption() {
		// nothing to set on the cursor
	}

	/**
	 * Set the readPref option of DBCursor object.
	 *
	 * @param findCursor      The target cursor
	 * @param methodCall      Command name and its parameters
	 *
	 */
	public void setReadPrefOption(DBCursor findCursor, final ShellMethodCall methodCall) {
		Object mode = methodCall.getArgumentValues().get(0);
		if (mode != null) {
			String modeStr = mode.toString();
			// "primary" ignores any tag argument. With one argument the other modes are set
			// without tags, and an unknown mode leaves the cursor unchanged.
			if ("primary".equals(modeStr)) {
				findCursor.setReadPreference(ReadPreference.primary());
			} else if (methodCall.getArgumentValues().size() == 1) {
				if ("primaryPreferred".equals(modeStr)) {
					findCursor.setReadPreference(ReadPreference.primaryPreferred());
				} else if ("secondary".equals(modeStr)) {
					findCursor.setReadPreference(ReadPreference.secondary());
				} else if ("secondaryPreferred".equals(modeStr)) {
					findCursor.setReadPreference(ReadPreference.secondaryPreferred());
				} else if ("nearest".equals(modeStr)) {
					findCursor.setReadPreference(ReadPreference.nearest());
				}
			} else if (methodCall.getArgumentValues().size() >= 2) {
				List<BSONObject> tags = new ArrayList<>();
				boolean isSingleTag = false;
				Object tagSet = methodCall.getArgumentValues().get(1);
				// A list gives one tag set per document entry, dropping other entries. A single
				// document gives one tag set. Anything else means no tags.
				if (tagSet instanceof List<?>) {
					tags.addAll(((List<?>) tagSet).stream().filter(ts -> ts instanceof BSONObject).map(ts -> (BSONObject) ts).collect(Collectors.toList()));
				} else if (tagSet instanceof DBObject) {
					tags.add((DBObject) tagSet);
					isSingleTag = true;
				} else {
					tagSet = null;
				}
				if ("primaryPreferred".equals(modeStr)) {
					if (tagSet == null) {
						findCursor.setReadPreference(ReadPreference.primaryPreferred());
					} else if (isSingleTag) {
						findCursor.setReadPreference(ReadPreference.primaryPreferred(createTagSets(tags).get(0)));
					} else {
						findCursor.setReadPreference(ReadPreference.primaryPreferred(createTagSets(tags)));
					}
				} else if ("secondary".equals(modeStr)) {
					if (tagSet == null) {
						findCursor.setReadPreference(ReadPreference.secondary());
					} else if (isSingleTag) {
						findCursor.setReadPreference(ReadPreference.secondary(createTagSets(tags).get(0)));
					} else {
						findCursor.setReadPreference(ReadPreference.secondary(createTagSets(tags)));
					}
				} else if ("secondaryPreferred".equals(modeStr)) {
					if (tagSet == null) {
						findCursor.setReadPreference(ReadPreference.secondaryPreferred());
					} else if (isSingleTag) {
						findCursor.setReadPreference(ReadPreference.secondaryPreferred(createTagSets(tags).get(0)));
					} else {
						findCursor.setReadPreference(ReadPreference.secondaryPreferred(createTagSets(tags)));
					}
				} else if ("nearest".equals(modeStr)) {
					if (tagSet == null) {
						findCursor.setReadPreference(ReadPreference.nearest());
					} else if (isSingleTag) {
						findCursor.setReadPreference(ReadPreference.nearest(createTagSets(tags).get(0)));
					} else {
						findCursor.setReadPreference(ReadPreference.nearest(createTagSets(tags)));
					}
				}
			}

		}
	}

	/**
	 * Set the showDiskLoc option of DBCursor object.
	 *
	 * @param findCursor      The target cursor
	 *
	 */
	public void setShowDiskLocOption(DBCursor findCursor) {
		findCursor.showDiskLoc();
	}

	/**
	 * Set the skip option of DBCursor object.
	 *
	 * @param findCursor      The target cursor
	 * @param methodCall      Command name and its parameters
	 *
	 */
	public void setSkipOption(DBCursor findCursor, final ShellMethodCall methodCall) {
		Number numberOfElements = StringHelpers.parseNumber(StringHelpers.nullOrToString(methodCall.getArgumentValues().get(0)));
		if (numberOfElements != null) {
			findCursor.skip(numberOfElements.intValue());
		}
	}

	/**
	 * Set the snapshot option of DBCursor object.
	 *
	 * @param findCursor      The target cursor
	 *
	 */
	public void setSnapshotOption(DBCursor findCursor) {
		findCursor.snapshot();
	}

	/**
	 * Set the sort option of DBCursor object.
	 *
	 * @param findCursor      The target cursor
	 * @param methodCall      Command name and its parameters
	 *
	 */
	public void setSortOption(DBCursor findCursor, final ShellMethodCall methodCall) {
		Object sort = methodCall.getArgumentValues().get(0);
		if (sort != null) {
			if (sort instanceof DBObject) {
				findCursor.sort((DBObject) sort);
			} else {
				throw new IllegalArgumentException("Invalid type '" + sort.getClass() + "' of sort argument.");
			}
		}
	}

	/**
	 * Create set of tags of DBCursor object for read preference feature of MongoDB.
	 *
	 * @param bsonObjects      List of tags
	 *
	 */
	private List<TagSet> createTagSets(final List<BSONObject> bsonObjects) {
		return bsonObjects == null ? null : bsonObjects.stream().map(bsonObj -> {
			List<Tag> tags = new ArrayList<>();
			// Each key becomes a tag with the string form of its value, so {dc: "east", rack: 1}
			// gives the tag set dc=east, rack=1.
			for (String key : bsonObj.keySet()) {
				String value = bsonObj.get(key).toString();
				tags.add(new Tag(key, value));
			}
			return new TagSet(tags);
		}).collect(Collectors.toList());
	}

}
