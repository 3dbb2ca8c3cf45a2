/*
 * Builds a schema for a collection from a sample of its documents, sorted by _id in descending
 * order. A DocumentRetriever fetches the documents on a daemon thread. On completion, abort or
 * failure, it scans whatever documents the result holds into a schema document named
 * database.collection and hands that to the callback. The task and worker fields keep the latest
 * run so that cancel can interrupt it. Each call replaces them.
 */
package t3.utils.mongodb.schemascanner;

import com.mongodb.BasicDBObject;
import com.mongodb.MongoClient;

import t3.utils.Daemon3TThread;
import t3.utils.QueryResult;
import t3.utils.connman.Connection;
import t3.utils.document.Document;
import t3.utils.mongodb.query.DocumentRetriever;
import t3.utils.schemascanner.SchemaScanner;

/**
 * MongoDB Database Schema Scanner.
 */
public class SchemaScannerMongoDB extends SchemaScanner {

    protected Thread task = null;
    protected DocumentRetriever worker = null;

    @Override
    public void readAndScanDocuments(Connection connection, String databaseName, String collectionName, int numDocs,
                                     boolean isIgnoreArrayElements, Callback callback) {

        isDone = false;

        worker = new DocumentRetriever(
            (MongoClient)connection.getClient(),
            connection.getConnectionInfo().toShortString(),
            databaseName,
            collectionName,
            null,
            null,
            new BasicDBObject("_id", -1), // sort decreasingly on _id; for getting the most recent docs (descending = newest docs first)
            0,
            numDocs,
            0,

            new DocumentRetriever.Callbacks() {
                @Override
                public void queryCompleted(QueryResult result) {
                    showResult(result, false);
                }

                @Override
                public void queryAborted(QueryResult result) {
                    showResult(result, true);
                }

                @Override
                public void queryFailed(QueryResult result, String errMsg, boolean isBrokenConnection) {
                    // Abort and failure are both reported as errorOccurred true; the error message
                    // and the broken-connection flag are dropped, and a schema is still built from
                    // any documents already retrieved.
                    showResult(result, true);
                }


                private void showResult(QueryResult result, boolean errorOccurred) {
                    // isDone is set on the worker thread, before the scan and the callback.
                    isDone = true;

                    // result -> generate schema document
                    Document schemaDoc = scan(result.getDocsContainer().getDocuments(), isIgnoreArrayElements);
                    schemaDoc.setName(databaseName + "." + collectionName);
                    callback.schemaScanDone(schemaDoc, errorOccurred);
                }
            }
        );

        task = new Daemon3TThread(worker, "SchemaScannerMongoDB::readAndScanDocuments");
        // The method returns at once; the callback arrives later on the worker thread.
        task.start();
    }

    public void cancel() {
        if (task != null) {
            // Any exception from interrupt is ignored so that worker.cancel below still runs.
            try {
                task.interrupt();
            } catch (Exception e) {
            }
        }

        if (worker != null) {
            worker.cancel();
        }
    }
}
