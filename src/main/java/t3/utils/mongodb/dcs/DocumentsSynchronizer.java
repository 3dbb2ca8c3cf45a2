/*
 * Copies documents between two MongoDB collections for a list of paired document ids, then deletes
 * a list of ids from the target, as a cancellable background job. The constructor fixes the
 * progress target, and run resolves both collections through the two connections and walks the
 * pairs. Run updates counters and flags that other threads poll through the getters. For each
 * pair, the syncSource direction picks which id is read, and the outcome is written back into the
 * pair itself. Removals run only after every pair was visited without cancellation.
 */
package t3.utils.mongodb.dcs;

import com.mongodb.BasicDBObject;
import com.mongodb.DB;
import com.mongodb.DBCollection;
import com.mongodb.DBObject;
import com.mongodb.MongoClient;
import com.mongodb.WriteConcern;
import com.mongodb.WriteResult;

import java.util.List;

import t3.utils.connman.Connection;
import t3.utils.docsview.BackgroundWorker;
import t3.utils.mongodb.commanddispatcher.UpdateCommand;
import t3.utils.syncview.SyncLocation;
import t3.utils.syncview.SyncPair;

public class DocumentsSynchronizer extends UpdateCommand implements BackgroundWorker {

  private final List<SyncPair> docPairs;
  private final List<Object> removeDocs;
  private final SyncLocation syncSource;
  private final boolean isRetainDocId;
  private final Connection fromConnection;
  private final String fromDatabaseName;
  private final String fromCollectionName;
  private final Connection toConnection;
  private final String toDatabaseName;
  private final String toCollectionName;

  /**
   * Volatile so a monitoring thread sees these values change while run executes on another thread.
   */
  private volatile boolean hasStarted = false;
  private volatile boolean isFinished = false;
  private volatile boolean isCancelled = false;
  private volatile long progressTarget = 0;
  private int numIdClashes = 0;
  private volatile int numSyncedDocs = 0;
  private volatile int numRemovedDocs = 0;

  public DocumentsSynchronizer(List<SyncPair> docPairs, List<Object> removeDocs, SyncLocation syncSource, boolean isRetainDocId, Connection fromConnection, String fromDatabaseName, String fromCollectionName, Connection toConnection, String toDatabaseName, String toCollectionName) {
    this.docPairs = docPairs;
    this.removeDocs = removeDocs;
    this.syncSource = syncSource;
    this.isRetainDocId = isRetainDocId;
    this.fromConnection = fromConnection;
    this.fromDatabaseName = fromDatabaseName;
    this.fromCollectionName = fromCollectionName;
    this.toConnection = toConnection;
    this.toDatabaseName = toDatabaseName;
    this.toCollectionName = toCollectionName;

    // Progress target is pairs plus removals, for example 10 pairs and 3 removals give 13. The
    // count reaches 13 only when run is not cancelled.
    progressTarget = docPairs.size();

    if (removeDocs != null) {
      progressTarget += removeDocs.size();
    }

  }

  public boolean hasStarted() {
    return hasStarted;
  }

  public boolean hasFinished() {
    return isFinished;
  }

  public void cancel() {
    isCancelled = true;
  }

  public long getProgressTarget() {
    return progressTarget;
  }

  /**
   * Counts visited pairs, including skipped ones, plus removed ids.
   */
  public long getProgressCount() {
    return numSyncedDocs + numRemovedDocs;
  }

  public int getNumIdClashes() {
    return numIdClashes;
  }

  @Override
  public void run() {
    // Every counter and flag is reset here, so a repeated run reports its own progress from zero.
    hasStarted = true;
    isFinished = false;
    isCancelled = false;
    numIdClashes = 0;
    numSyncedDocs = 0;
    numRemovedDocs = 0;
    try {
      MongoClient sourceClient = (MongoClient) fromConnection.getClient();
      DB sourceDb = sourceClient.getDB(fromDatabaseName);
      DBCollection sourceColl = sourceDb.getCollection(fromCollectionName);

      MongoClient targetClient = (MongoClient) toConnection.getClient();
      DB targetDb = targetClient.getDB(toDatabaseName);
      DBCollection targetColl = targetDb.getCollection(toCollectionName);

      WriteResult result;
      for (SyncPair docPair : docPairs) {

        // Cancellation is checked once per pair; it also skips the removals below.
        if (isCancelled) {
          break;
        }

        Object srcId;
        Object trgId;

        // With SOURCE the left id is read and the right id is replaced; otherwise the roles swap.
        // Reads still come from the from-collection and writes go to the to-collection.
        if (syncSource == SyncLocation.SOURCE) {
          srcId = docPair.leftDocId;
          trgId = docPair.rightDocId;
        } else {
          srcId = docPair.rightDocId;
          trgId = docPair.leftDocId;
        }

        // Counted before any skip, so pairs with no source id, a missing source document or an id
        // clash still advance progress.
        numSyncedDocs++;

        if (srcId == null) {
          // doc only exists on the target side
          continue;
        }

        // Looks the document up by id. When it is not found, the pair is left untouched and
        // succeeded stays unset.
        DBObject obj = sourceColl.findOne(srcId);

        if (obj != null) {

          // No target counterpart: the source document is inserted under its own id, unless that
          // id is already taken in the target.
          if (trgId == null) {
            // does src id clash with an existing trg document?
            if (targetColl.findOne(srcId) != null) {
              ++numIdClashes;
              // skip this doc and move on to the next one
              continue;
            }
            // raw copy the src to trg
            targetColl.insert(obj, WriteConcern.ACKNOWLEDGED);
            ++numDocsChanged;
            // Both sides now carry the source id, so the pair describes the inserted copy.
            docPair.rightDocId = srcId;
            docPair.leftDocId = srcId;
            docPair.succeeded = true;

          } else if (isRetainDocId) {
            // override trg document to preserve trg id
            obj.put("_id", trgId);
            // Upsert (upsert true, multi false) replaces the target document under its old id, or
            // inserts it under that id if it no longer exists. The pair ids are left as they were.
            targetColl.update(new BasicDBObject("_id", trgId), obj, true, false, WriteConcern.ACKNOWLEDGED);
            docPair.succeeded = true;

            ++numDocsChanged;
          } else {
            // remove the old trg document and then insert the src doc
            result = targetColl.remove((new BasicDBObject("_id", trgId)));
            result = targetColl.insert(obj, WriteConcern.ACKNOWLEDGED);
            ++numDocsChanged;
            docPair.rightDocId = srcId;
            docPair.leftDocId = srcId;
            docPair.succeeded = true;
          }
        }
      } // for

      // process deletes, unless cancelled
      if (removeDocs != null && !isCancelled) {
        for (Object removeDocId : removeDocs) {

          // Counted before the delete is sent.
          ++numRemovedDocs;

          targetColl.remove(new BasicDBObject("_id", removeDocId), WriteConcern.ACKNOWLEDGED);
        } // for
      } // if

    } catch (Exception ex) {
      throw ex;
    } finally {
      // Runs whether run completed or threw, so pollers of hasFinished stop waiting in both cases.
      isFinished = true;
    }

  }

  public int getNumSyncedDocs() {
    return numSyncedDocs;
  }

  public int getNumRemovedDocs() {
    return numRemovedDocs;
  }

}
