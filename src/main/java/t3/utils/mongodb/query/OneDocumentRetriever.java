/*
 * Runs one findOne query against a single collection and reports the outcome through the Callbacks
 * given at construction. The constructor fixes the result as a one-document page of type FIND_ONE.
 * run fetches the document, then converts, names and passes it through apply, and reports
 * completion, abort or failure. Disposal sits in the finally block, so it runs after every path,
 * including the early returns that have already reported a failure.
 */
package t3.utils.mongodb.query;

import com.mongodb.BasicDBObject;
import com.mongodb.DB;
import com.mongodb.DBCollection;
import com.mongodb.DBObject;
import com.mongodb.MongoClient;
import com.mongodb.MongoException;
import com.mongodb.MongoInterruptedException;
import com.mongodb.MongoSocketException;

import java.time.Duration;
import java.time.Instant;

import org.pmw.tinylog.Logger;

import t3.utils.QueryResult;
import t3.utils.document.Document;
import t3.utils.mongodb.MongoConverter;

public class OneDocumentRetriever extends DocumentRetriever {

    public OneDocumentRetriever(MongoClient client, String serverDescription, String dbName, String collName,
                                BasicDBObject query, BasicDBObject projection, Callbacks callbacks) {
        super(client, serverDescription, dbName, collName, query, projection, null, callbacks);

        // We always return a page first-indexed at 0 with one single result.
        result.setPageStartIndex(0);
        result.setFirstDocIndex(0);
        result.setType(QueryResult.Type.FIND_ONE);
    }

    // *****************************************************************************
    // **************** Thread
    // *****************************************************************************

    @Override
    public void run() {
        MongoConverter mongoConverter = new MongoConverter();
        hasStarted = true;
        hasFinished = false;
        progressCount = 0;

        boolean mustExit = false;
        String errMsg;
        int docCount = countFrom;
        String[] refErrMsg = new String[1];

        Instant start = Instant.now();

        try {
            // init
            result.setSkip(0);
            // Skip 0 and limit 1 match findOne, which returns at most one document.
            result.setLimit(1);

            // get database
            DB db = client.getDB(dbName);

            // get collection
            DBCollection collection = db.getCollection(collName);

            // Execute query
            DBObject rawDbObj = collection.findOne(query, projection);

            // NO RESULT ?
            if (rawDbObj == null) {
                // No match is not a failure: a total count of 0 still ends in queryCompleted with
                // an empty page.
                result.setTotalCount(0);
            } else {
                // 1 document / 1
                result.setTotalCount(1);

                // Convert to document and process it
                docCount++;
                Document document = MongoConverter.convertToDocument(rawDbObj, "");
                result.addDocument(document);
                // docCount starts at the inherited countFrom and is incremented once before
                // naming, so with countFrom 0 the name reads "(1) {_id : ...}".
                document.setName("(" + docCount + ") {_id : " + mongoConverter.convertToDisplayString(document.getIdField()) + "}");
                // apply can reject the document by returning false and leaving a message in
                // refErrMsg[0]; that is reported as not a broken connection, and the finally block
                // still disposes.
                if (!apply(document, rawDbObj, refErrMsg)) {
                    callbacks.queryFailed(result, refErrMsg[0], false);
                    return;
                }

                result.documentProcessed();
            }

            // max 1 document returned
            progressCount += 1;

        } catch (MongoSocketException ex) {
            // Socket errors pass true for the broken-connection flag; this catch and the interrupt
            // catch must stay above MongoException because both types are its subclasses.
            errMsg = "[" + result.getDatabase() + "." + result.getCollection() + "@" + result.getServerDescription() + "] Connection error!\n" + ex.getMessage();
            callbacks.queryFailed(result, errMsg, true);
            return;

        } catch (MongoInterruptedException ex) {
            // An interrupt is not reported here; the flag defers queryAborted until after
            // disposal, and no duration is recorded in that case.
            mustExit = true;

        } catch (MongoException ex) {
            errMsg = "[" + result.getDatabase() + "." + result.getCollection() + "@" + result.getServerDescription() + "] Database error!\n" + ex.getMessage();
            callbacks.queryFailed(result, errMsg, false);
            return;

        } catch (IllegalStateException ex) {
            // Java Driver error : Connection was closed
            errMsg = "[" + result.getDatabase() + "." + result.getCollection() + "@" + result.getServerDescription() + "] : " + "Connection was closed!";
            // Like socket errors, this passes true for the broken-connection flag, while database
            // and unexpected errors pass false.
            callbacks.queryFailed(result, errMsg, true);
            return;

        } catch (Exception ex) {
            // Unexpected error
            errMsg = "[" + result.getDatabase() + "." + result.getCollection() + "@" + result.getServerDescription() + "] : " + "An error occurred while retrieving documents!";
            callbacks.queryFailed(result, errMsg, false);
            return;

        } finally {
            Logger.debug("OneDocumentRetriever finished");
            hasFinished = true;

            // Dispose resources
            if (!dispose(refErrMsg)) {
                // A return inside finally replaces any earlier return or pending exception, so a
                // disposal failure makes queryFailed the last callback and skips the steps below.
                callbacks.queryFailed(result, refErrMsg[0], false);
                return;
            }
        }

        // ------------------------------------
        if (mustExit) {
            callbacks.queryAborted(result);
            return;
        }

        // update duration
        result.setDuration(Duration.between(start, Instant.now()));

        // done
        callbacks.queryCompleted(result);
    }

    // *****************************************************************************
    // **************** Helpers
    // *****************************************************************************

    @Override
    protected boolean dispose(String[] refErrMsg) {
        // The cursor is closed before the base disposal, whose false result, with its message in
        // refErrMsg[0], run turns into queryFailed.
        closeCursor();
        return super.dispose(refErrMsg);
    }

}
