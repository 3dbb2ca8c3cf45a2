/*
 * Copies the documents delivered by the DocumentRetriever base class into a target MongoDB
 * collection, optionally after clearing that collection and copying the source indexes. run
 * connects to the target and then hands control to the base class run; this class overrides apply
 * for each document and finalizeApply for the end. apply buffers raw documents, and each full
 * batch is inserted asynchronously on a small daemon thread pool. All batch results are chained
 * into one aggregateError future, and the first error found is also stored in a synchronized field
 * that makes later apply calls stop. finalizeApply waits on that chain and then writes the
 * leftover buffer. Duplicate-key failures are resolved by the document insertion mode.
 */
package t3.utils.mongodb.importexport;

import com.mongodb.BasicDBObject;
import com.mongodb.BulkWriteError;
import com.mongodb.BulkWriteException;
import com.mongodb.BulkWriteOperation;
import com.mongodb.Bytes;
import com.mongodb.DB;
import com.mongodb.DBCollection;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;
import com.mongodb.MongoClient;
import com.mongodb.MongoException;
import com.mongodb.MongoSocketException;
import com.mongodb.WriteConcern;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import org.bson.BasicBSONEncoder;
import org.bson.types.ObjectId;
import org.pmw.tinylog.Logger;

import t3.utils.Daemon3TThread;
import t3.utils.Index.IndexInfo;
import t3.utils.connman.Connection;
import t3.utils.connman.ConnectionManager;
import t3.utils.document.Document;
import t3.utils.document.Field;
import t3.utils.document.FieldType;
import t3.utils.document.ObjectField;
import t3.utils.export.DocumentInsertionMode;
import t3.utils.mongodb.MongoConverter;
import t3.utils.mongodb.query.DocumentRetriever;

/**
 Exports the retrieved documents into a target collection.
 Documents are batched (1000 documents or 8MB) into unordered bulk inserts
 that run on a small background thread pool.
 */
public class DocumentExporterToCollection extends DocumentRetriever {

    protected Connection targetConnection;
    protected String targetDbName;
    protected String targetCollName;
    protected DocumentInsertionMode documentInsertionMode;
    protected boolean truncateTarget;
    protected ConnectionManager connectionManager;

    protected DB targetDB = null;
    protected DBCollection targetCollection = null;
    protected MongoClient targetClient;
    protected boolean closeTargetConnection;
    protected boolean copyIndex = false;

    /**
     * The first batch error. It is written from pool threads and read by the retriever thread,
     * hence the synchronized accessors.
     */
    private Optional<String> error = Optional.empty();
    /**
     * Chain of every submitted batch result; completing it means all batches so far are done.
     */
    CompletableFuture<Optional<String>> aggregateError = null;
    /**
     * Documents waiting for the next batch. Only the calling thread touches this list; a full list
     * is handed off and replaced.
     */
    private ArrayList<DBObject> cachedDocs = new ArrayList<>();
    private BasicBSONEncoder basicBSONEncoder = new BasicBSONEncoder();
    /**
     * Sum of the BSON-encoded sizes of the cached documents, in bytes.
     */
    private int currentBatchSize = 0;
    private ThreadPoolExecutor immediateBackgroundExecutor = null;

    public DocumentExporterToCollection(MongoClient srcClient, String srcServerDescription, String srcDbName, String srcCollName,
                                        BasicDBObject query, BasicDBObject projection, BasicDBObject sort, int from, int limit,
                                        Connection targetConnection, String targetDbName, String targetCollName,
                                        boolean closeTargetConnection, DocumentInsertionMode documentInsertionMode,
                                        DocumentRetriever.Callbacks callbacks, ConnectionManager connectionManager) {
        super(srcClient, srcServerDescription, srcDbName, srcCollName, query, projection, sort, from, limit, 0, callbacks);

        this.targetConnection = targetConnection;
        this.targetDbName = targetDbName;
        this.targetCollName = targetCollName;
        this.closeTargetConnection = closeTargetConnection;
        this.documentInsertionMode = documentInsertionMode;
        truncateTarget = false;
        this.connectionManager = connectionManager;

        isGenerateResultSet = false;
        isConvertSourceDBObject = false;

        initialiseThreadsExecutor();
    }

    public DocumentExporterToCollection(MongoClient srcClient, String srcServerDescription, String srcDbName, String srcCollName,
                                        DBCursor cursor, Connection targetConnection, String targetDbName, String targetCollName,
                                        boolean closeTargetConnection, DocumentInsertionMode documentInsertionMode,
                                        DocumentRetriever.Callbacks callbacks, ConnectionManager connectionManager) {
        super(srcClient, srcServerDescription, srcDbName, srcCollName, cursor, callbacks);

        this.targetConnection = targetConnection;
        this.targetDbName = targetDbName;
        this.targetCollName = targetCollName;
        this.closeTargetConnection = closeTargetConnection;
        this.documentInsertionMode = documentInsertionMode;
        truncateTarget = false;
        this.connectionManager = connectionManager;

        isGenerateResultSet = false;
        isConvertSourceDBObject = false;
        // Only the connection-based constructor can enable index copying or truncation.
        copyIndex = false;

        initialiseThreadsExecutor();

    }

    public DocumentExporterToCollection(Connection srcConnection, String srcDbName, String srcCollName,
                                        Connection targetConnection, String targetDbName, String targetCollName,
                                        boolean closeTargetConnection, boolean truncateTarget,
                                        DocumentInsertionMode documentInsertionMode, DocumentRetriever.Callbacks callbacks,
                                        ConnectionManager connectionManager, boolean copyIndex) {
        // Passes a null cursor to the base class.
        super((MongoClient) srcConnection.getClient(), srcConnection.getShortString(), srcDbName, srcCollName, null, callbacks);

        this.targetConnection = targetConnection;
        this.targetDbName = targetDbName;
        this.targetCollName = targetCollName;
        this.closeTargetConnection = closeTargetConnection;
        this.documentInsertionMode = documentInsertionMode;
        this.truncateTarget = truncateTarget;
        this.connectionManager = connectionManager;

        isGenerateResultSet = false;
        isConvertSourceDBObject = false;
        this.copyIndex = copyIndex;

        initialiseThreadsExecutor();

    }

    void initialiseThreadsExecutor(){
        // Thread count is cores minus one, clamped to 1..3: 8 cores give 3, 2 cores give 1, and 1
        // core gives 0, raised to 1.
        int cores = Runtime.getRuntime().availableProcessors();

        // keep the number of insertion threads between 1 and 3
        int threads = cores - 1;
        if (threads < 1) threads = 1;
        else if (threads > 3) threads = 3;

        // A SynchronousQueue holds no tasks, so when every thread is busy, CallerRunsPolicy runs
        // the batch on the submitting thread. This slows reading down to insertion speed.
        immediateBackgroundExecutor =
                new ThreadPoolExecutor(
                        threads,
                        threads,
                        1000L, TimeUnit.MILLISECONDS,
                        new SynchronousQueue<Runnable>(),
                        r -> {
                            return new Daemon3TThread(r, "3T bulk insertion thread");
                        },
                        new ThreadPoolExecutor.CallerRunsPolicy()
                );
        // Even core threads exit after 1000 ms idle, so an idle exporter holds no threads.
        immediateBackgroundExecutor.allowCoreThreadTimeOut(true);

        aggregateError = CompletableFuture.completedFuture(Optional.empty());
        // Any exception in the chain is turned into its message, so joining the chain yields an
        // Optional instead of throwing.
        aggregateError = aggregateError.exceptionally(ex -> Optional.of(ex.getMessage()));
    }

    private synchronized void setError(Optional<String> err){
        error = err;
    }

    /**
     * Keeps only the first error. The nested setError call re-enters the same monitor, which Java
     * allows.
     */
    private synchronized void setErrorOnce(Optional<String> err){
        if (!error.isPresent()) {
            setError(err);
        }
    }

    private synchronized Optional<String> getError(){
        return error;
    }

    @Override
    public void run() {

        // connect to target database
        if (!connectToTarget()) {
            return;
        }

        if (truncateTarget) {
            // try to truncate target collection
            try {
                // An empty query matches and deletes every document in the target collection.
                targetCollection.remove(new BasicDBObject());
            } catch (Exception ex) {
                String errMsg = "An error occurred while trying to truncate target collection";
                Logger.error(ex, errMsg);

                callbacks.queryFailed(result, errMsg, false);
                dispose(null);
                return;
            }
        }

        if (copyIndex) {
            callbacks.updateStatus("Copying indices", 0);
            try {
                // Reads indexes from the base class source client, database and collection, and
                // creates them on the target before any document is copied.
                copyIndicesBlocking(client, dbName, collName, (MongoClient) targetConnection.getClient(), targetDbName, targetCollName);
            } catch (Exception ex) {
                String errMsg = "An error occurred while trying to copy indices";

                callbacks.updateStatus("", 0);
                Logger.error(ex, errMsg);

                callbacks.queryFailed(result, errMsg, false);
                dispose(null);
                return;
            }
            callbacks.updateStatus("", 0);
        }

        // run the retriever
        isDetermineCollectionCount = true;
        // No-timeout option, so the server does not close the cursor while slow inserts hold up
        // reading.
        cursorOptions = Bytes.QUERYOPTION_NOTIMEOUT;

        // Starts a fresh, already-completed chain for this run.
        aggregateError = CompletableFuture.completedFuture(Optional.empty());

        super.run();

    }

    protected boolean connectToTarget() {
        // connect to target database
        try {
            // Every failure is reported through queryFailed and returns false. All branches except
            // the IllegalStateException one also dispose.
            targetClient = (MongoClient) targetConnection.getClient();
            targetDB = targetClient.getDB(targetDbName);
            targetCollection = targetDB.getCollection(targetCollName);

            return true;
        } catch (com.mongodb.MongoSocketException ex) {
            String errMsg = "Connection error to target database!\n" + ex.getMessage();

            callbacks.queryFailed(result, errMsg, true);
            dispose(null);
            return false;
        } catch (com.mongodb.MongoException ex) {

            String errMsg = "Target database error!\n" + ex.getMessage();

            callbacks.queryFailed(result, errMsg, false);
            dispose(null);
            return false;

        } catch (IllegalStateException ex) {
            // the connection might have been closed
            String errMsg = "Connection to target database was closed!";

            callbacks.queryFailed(result, errMsg, true);
            return false;
        } catch (Exception ex) {
            String errMsg = "An error occurred while connecting to target database";
            Logger.error(ex, errMsg);

            callbacks.queryFailed(result, errMsg, false);
            dispose(null);
            return false;
        }
    }

    @Override
    protected boolean apply(Document document, DBObject rawDbObj, String[] refErrMsg) {
        // abort as soon as a background batch has reported an error
        if (getError().isPresent()) {
            refErrMsg[0] = getError().get();
            aggregateError = CompletableFuture.completedFuture(Optional.empty()); // clear pending writes
            return false;
        }

        // After this step every document has an _id key. The null check below therefore only fires
        // for an explicit null _id.
        if (documentInsertionMode == DocumentInsertionMode.ALWAYS_INSERT_WITH_NEW_ID || !rawDbObj.containsField("_id")) {
            rawDbObj.put("_id", new ObjectId());
        }

        // documents with a null _id are skipped
        if (rawDbObj.containsField("_id")) {
            Object _id = rawDbObj.get("_id");
            if (_id == null) {
                result.documentSkipped();
                return true;
            }
        }

        // The partial object is copied into a new BasicDBObject, whose partial flag is not set,
        // and the copy is what gets inserted.
        if (rawDbObj.isPartialObject()) {
            if (rawDbObj instanceof BasicDBObject) {
                BasicDBObject plain = new BasicDBObject((BasicDBObject) rawDbObj);
                rawDbObj = plain;
            }
        }

        // This future is an already-completed empty result unless this call flushed a batch.
        CompletableFuture<Optional<String>> updateResult = bulkUpdate(rawDbObj);

        // thenCombine waits for both the earlier chain and this batch. An earlier error wins and
        // is recorded once; otherwise this batch's result is carried forward. For example, if
        // batch 1 fails and batch 2 succeeds, the chain keeps batch 1's message.
        aggregateError = aggregateError.thenCombine(updateResult, (agg, upd) -> {
            if (agg.isPresent()) {
                // accept only first error message to arrive
                setErrorOnce(agg);
                return agg;
            } else {
                return upd;
            }
        }).exceptionally(ex -> Optional.of(ex.getMessage()));

        return true;
    }

    @Override
    protected boolean finalizeApply(String[] refErrMsg) {
        // wait until all batches are processed
        AtomicBoolean failed = new AtomicBoolean(false);

        // join blocks until every submitted batch has finished. The leftover buffer is written
        // only when no batch failed, so nothing more is inserted after an error.
        aggregateError.thenAccept(error -> {
            if (error.isPresent()) {
                failed.set(true);
                refErrMsg[0] = error.get();
            } else {
                Optional<String> err = finalizeUpdate();
                if (err.isPresent()) {
                    failed.set(true);
                    refErrMsg[0] = err.get();
                }
            }
        }).join();

        return !failed.get();
    }

    @Override
    protected boolean dispose(String[] refErrMsg) {
        // as always, close cursor if still open
        closeCursor();

        // also close target connection
        if (closeTargetConnection && connectionManager != null) {
            Logger.debug("DocumentExporterToCollection: closing target connection");
            connectionManager.closeConnection(targetConnection);
        }

        return true;

    }

    /**
     * Recreates each source index on the target synchronously, one createIndex call per index.
     */
    public static void copyIndicesBlocking(MongoClient srcClient, String srcDatabaseName, String srcCollectionName, MongoClient targetClient, String targetDatabaseName, String targetCollectionName) {
        DB db = srcClient.getDB(srcDatabaseName);
        DBCollection collection = db.getCollection(srcCollectionName);

        List<DBObject> indexInfos = collection.getIndexInfo();
        for (DBObject index : indexInfos) {
            // Skips the _id_ index, since the target collection has its own.
            if ("_id_".equals(index.get("name"))) continue; // the target collection has its own
            Document indexInfoDoc = MongoConverter.convertToDocument(index, "");
            Field keys = indexInfoDoc.getField("key");
            IndexInfo indexInfo = new IndexInfo();

            if (keys instanceof ObjectField) {

                // The cast and in-place edits change the fields of keys itself, which is later
                // wrapped into the index document.
                ArrayList<Field> indexKeys = (ArrayList<Field>) ((ObjectField) keys).getFields();

                // a text index is stored as "_fts"/"_ftsx" keys; replace them with one "text" key per weighted field
                boolean isPrevTextKey = false;
                // Example: keys [_fts:"text", _ftsx:1] with weights {title:10, body:5}. At i=1,
                // title is inserted at 2 and body at 3, because offset is incremented before each
                // add. Removing indexes 1 and then 0 leaves [title:"text", body:"text"].
                for (int i = 0; i < indexKeys.size(); i++) {
                    Field indexKey = indexKeys.get(i);
                    if (indexKey.getName().equals("_fts") && indexKey.getValue().equals("text")) {
                        isPrevTextKey = true;
                    } else if (isPrevTextKey && indexKey.getName().equals("_ftsx")) {

                        Field weights = indexInfoDoc.getField("weights");
                        if (weights instanceof ObjectField) {

                            int offset = 0;
                            Collection<Field> weightFields = ((ObjectField) weights).getFields();
                            for (Field weightField : weightFields) {
                                Field textIndexKey = new Field(keys, weightField.getName(), FieldType.STRING, "text");
                                offset++;
                                indexKeys.add(offset + i, textIndexKey);
                            }
                        }
                        indexKeys.remove(i); // the "_ftsx" field
                        indexKeys.remove(i - 1); // the "_fts" field
                        break;
                    }
                }


                indexInfo.setDocFields(new Document((ObjectField) keys));
            }
            // What remains of the index info after removing key and ns becomes the index options.
            if (keys != null) {
                indexInfoDoc.removeField(keys);
            }
            indexInfoDoc.removeField("ns");
            indexInfo.setDocOptions(indexInfoDoc);
            // Background build, so the target collection stays usable while indexes are created.
            indexInfo.setBuildInBackground(true);


            DBObject fieldsBson = MongoConverter.convertToDBObject(indexInfo.getDocFields());
            DBObject optionsBson = MongoConverter.convertToDBObject(indexInfo.getDocOptions());

            DB dbTarget = targetClient.getDB(targetDatabaseName);
            DBCollection collectionTarget = dbTarget.getCollection(targetCollectionName);
            collectionTarget.createIndex(fieldsBson, optionsBson);
        }

    }

    /**
     * Caches the document and, once a batch is full, submits the cached batch as an asynchronous bulk insert.
     * @param rawDBObject
     */
    private CompletableFuture<Optional<String>> bulkUpdate(DBObject rawDBObject){
        // A batch is flushed at 1000 documents or once the byte total passes 8 MB.
        int bulkSize = 1000;
        int maxBatchSize = 8 * 1024 * 1024;  // 16MB is an actual limitation
        CompletableFuture<Optional<String>> future = CompletableFuture.completedFuture(Optional.empty());

        try {
            currentBatchSize += basicBSONEncoder.encode(rawDBObject).length;
        }catch (IllegalArgumentException ex){
            // a document that cannot be encoded counts as a full batch
            currentBatchSize += maxBatchSize;
        }

        // The check runs before this document is added. The flushed batch holds earlier documents
        // only, and this document starts the new cache. The non-empty test stops a single
        // oversized document from flushing an empty batch.
        if (cachedDocs.size() == bulkSize || (currentBatchSize > maxBatchSize && !cachedDocs.isEmpty())) {

            // passed into the lambda below
            final List<DBObject> threadLocalCache = cachedDocs;
            cachedDocs = new ArrayList<DBObject>();
            currentBatchSize = 0;

            future = CompletableFuture.supplyAsync(() -> {
                Optional<String> ret = Optional.empty();
                // Unordered, so the server attempts every insert and reports failures per
                // document.
                BulkWriteOperation bulkOp = targetCollection.initializeUnorderedBulkOperation();
                threadLocalCache.forEach(bulkOp::insert);
                Logger.debug("Submitting bulkWrite operation");
                String errMsg = "";
                try{
                    bulkOp.execute(WriteConcern.ACKNOWLEDGED);
                }catch(BulkWriteException ex){
                    // Caught before MongoException so per-document duplicate-key errors get
                    // mode-specific handling.
                    ret = processWriteException(ex, threadLocalCache);
                } catch (com.mongodb.MongoSocketException ex) {
                    errMsg = "Connection error to target database!\n" + ex.getMessage();
                } catch (com.mongodb.MongoException ex) {
                    errMsg = "Target database error!\n" + ex.getMessage();
                } catch (IllegalStateException ex) {
                    // the connection might have been closed
                    errMsg = "Connection to target database was closed!";
                } catch (Exception ex) {
                    errMsg = "An error occurred while writing to target database:\n" + ex.getMessage();
                }
                // An empty errMsg means no generic failure; ret may still carry a result from
                // processWriteException.
                if (!errMsg.isEmpty()) ret = Optional.of(errMsg);
                return ret;
            }, immediateBackgroundExecutor);
        }

        cachedDocs.add(rawDBObject);
        return future;
    }

    /**
     * Runs on the calling thread inside finalizeApply, after all batches have completed.
     */
    private Optional<String> finalizeUpdate(){
        // writes the remaining cached documents at the end of the operation
        Optional<String> ret = Optional.empty();

        if (!cachedDocs.isEmpty()) {
            BulkWriteOperation bulkOp = targetCollection.initializeUnorderedBulkOperation();
            cachedDocs.forEach(bulkOp::insert);
            String errMsg = "";
            try{
                try {
                    bulkOp.execute(WriteConcern.ACKNOWLEDGED);
                } catch (BulkWriteException ex) {
                    ret = processWriteException(ex, cachedDocs);
                } catch (com.mongodb.MongoSocketException ex) {
                    errMsg = "Connection error to target database!\n" + ex.getMessage();
                } catch (com.mongodb.MongoException ex) {
                    errMsg = "Target database error!\n" + ex.getMessage();
                } catch (IllegalStateException ex) {
                    // the connection might have been closed
                    errMsg = "Connection to target database was closed!";
                } catch (Exception ex) {
                    errMsg = "An error occurred while writing to target database:\n" + ex.getMessage();
                }
            }finally {
                // Clears the buffer and size even when the write throws, so a later run starts
                // empty.
                cachedDocs.clear();
                currentBatchSize = 0;
            }

            if (!errMsg.isEmpty()) ret = Optional.of(errMsg);
        }
        return ret;
    }

    /**
     * Handles the write errors of a bulk insert: any error other than a duplicate key is reported,
     * duplicate key documents are handled according to the document insertion mode.
     * @param ex
     * @param docs
     */
    private Optional<String> processWriteException(BulkWriteException ex, List<DBObject> docs){
        try {
            // report the first error that is not a duplicate key error
            java.util.Optional<BulkWriteError> error = ex.getWriteErrors().stream().filter(bulkWriteError -> !(bulkWriteError.getCode() == 11000)).findFirst();
            if (error.isPresent()) {
                return Optional.of((error.get().getMessage()));
            } else {
                // collect duplicate docs
                List<DBObject> duplicateKeyDocs = ex.getWriteErrors().stream().map(bulkWriteError -> docs.get(bulkWriteError.getIndex())).collect(Collectors.toList());
                return processDuplicateDocs(duplicateKeyDocs);
            }
        }catch (Throwable throwable){
            // defensive error handling code to prevent hanging pending futures
            return Optional.of(ex.getMessage());
        }
    }

    private Optional<String> processDuplicateDocs(List<DBObject> docs){

        Optional<String> ret = Optional.empty();

        if (docs.isEmpty()) return ret;

        // ABORT reports the _id of the first clashing document.
        if (documentInsertionMode == DocumentInsertionMode.ABORT) {
            String errMsg = "The target collection already contains object with _id:\n" + docs.get(0).get("_id").toString();
            return Optional.of(errMsg);
        } else if (documentInsertionMode == DocumentInsertionMode.SKIP) {
            // SKIP only counts each clashing document as skipped.
            docs.forEach(dbObject -> this.result.documentSkipped());
            return ret;
        } else if (documentInsertionMode == DocumentInsertionMode.INSERT_WITH_NEW_ID_ON_CLASH) {
            // Clashing documents get fresh ids before they are re-inserted below.
            docs.forEach(dbObject -> dbObject.put("_id", new ObjectId()));
        }

        BulkWriteOperation bulkOp = targetCollection.initializeUnorderedBulkOperation();

        if (documentInsertionMode == DocumentInsertionMode.OVERWRITE_EXISTING) {
            // OVERWRITE_EXISTING replaces the stored document that has the same _id.
            docs.forEach(dbObject -> bulkOp.find(new BasicDBObject("_id", dbObject.get("_id")))
                    .replaceOne(dbObject));
        } else if  (documentInsertionMode == DocumentInsertionMode.INSERT_WITH_NEW_ID_ON_CLASH) {
            docs.forEach(bulkOp::insert);
        }

        try {
            bulkOp.execute(WriteConcern.ACKNOWLEDGED);
        }catch(Throwable ex){
            ret = Optional.of(ex.getMessage());
        }
        return ret;
    }
}
