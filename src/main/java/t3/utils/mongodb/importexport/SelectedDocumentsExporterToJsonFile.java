package t3.utils.mongodb.importexport;

import com.mongodb.Cursor;
import com.mongodb.DBObject;

import java.util.Collection;

import org.pmw.tinylog.Logger;

import t3.utils.document.Document;
import t3.utils.export.ExportFormat;
import t3.utils.export.JsonOptions;
import t3.utils.mongodb.MongoConverter;
import t3.utils.mongodb.query.DocumentRetriever;

/**
 * Writes an in-memory set of documents to a JSON file, optionally followed by whatever is left on
 * a live cursor. The query-related base arguments are left blank; this run() takes its documents
 * from selectedDocuments and cursor instead.
 */
public class SelectedDocumentsExporterToJsonFile extends DocumentExporterToJsonFile {

    //region Vars
    protected final Collection<Document> selectedDocuments;
    protected final Cursor cursor;
    //endregion

    //region Construction
    public SelectedDocumentsExporterToJsonFile(Collection<Document> documents, DocumentRetriever.Callbacks callbacks,
                                               String jsonFile, ExportFormat targetFormat, JsonOptions options) {
        // Export of the given documents only; no cursor is ever closed.
        super(null, "", "", "", null, null, null, 0, 0, callbacks, jsonFile, targetFormat, options);
        this.selectedDocuments = documents;
        this.cursor = null;
    }

    // This constructor is used when we want to export the currently selected docs plus the remaining docs from the provided cursor
    public SelectedDocumentsExporterToJsonFile(Collection<Document> documents, Cursor cursor,
                                               DocumentRetriever.Callbacks callbacks, String jsonFile, ExportFormat targetFormat, JsonOptions options) {
        super(null, "", "", "", null, null, null, 0, 0, callbacks, jsonFile, targetFormat, options);
        this.selectedDocuments = documents;
        // The exporter closes this cursor in dispose(), on success, failure or a failed file open
        // alike.
        this.cursor = cursor;
    }
    //endregion

    //region DocumentExporterToJsonFile implementation
    @Override
    public void run() {
        // Prepare
        hasStarted = true;
        hasFinished = false;
        String[] refErrMsg = new String[1];
        boolean interrupted = false;

        // Attempt to open the target file
        boolean openTargetFileResult = openTargetFile();
        // dispose() still runs when the file cannot be opened, so a passed-in cursor is closed
        // even though nothing was written.
        if (!openTargetFileResult) {
            // Clean up and return
            hasFinished = true;
            dispose(refErrMsg);
            return;
        }

        // Process the selected docs
        if (cursor == null) {
            // If there is no cursor, we will only process the selected docs
            progressTarget = selectedDocuments.size();
        } else {
            // If there is a cursor, we don't know the total number of docs
            progressTarget = Integer.MAX_VALUE;
        }
        // Selected docs are written first, in the collection's iteration order. Setting
        // hasFinished stops the loop before the next doc, just as an interrupt does.
        for (Document doc : selectedDocuments) {
            // Cancellation
            if (Thread.currentThread().isInterrupted() || hasFinished) {
                interrupted = true;
                break;
            }

            // Process single doc
            boolean applyResult = apply(doc, null, refErrMsg);
            // On the first failed doc, report it and stop; progressCount and documentProcessed()
            // count only docs written successfully.
            if (!applyResult) {
                callbacks.queryFailed(result, refErrMsg[0], false);
                hasFinished = true;
                break;
            }
            progressCount++;
            result.documentProcessed();
        }

        // Now process the cursor (if we have one)
        if (!interrupted && !hasFinished && cursor != null) {
            // The cursor is read only if every selected doc was written and nothing cancelled. Any
            // Throwable from the cursor or the conversion is reported as a query failure instead
            // of escaping run(); interrupted stays false in that case.
            try {
                while (cursor.hasNext()) {
                    // Cancellation
                    if (Thread.currentThread().isInterrupted() || hasFinished) {
                        interrupted = true;
                        break;
                    }

                    // Get next doc
                    DBObject obj = cursor.next();
                    Document doc = MongoConverter.convertToDocument(obj, "");

                    // Process single doc
                    boolean applyResult = apply(doc, null, refErrMsg);
                    if (!applyResult) {
                        callbacks.queryFailed(result, refErrMsg[0], false);
                        hasFinished = true;
                        break;
                    }
                    progressCount++;
                    result.documentProcessed();
                }
            } catch (Throwable t) {
                Logger.debug(t);
                refErrMsg[0] = String.valueOf(t.getMessage());
                callbacks.queryFailed(result, refErrMsg[0], false);
                hasFinished = true;
            }
        }

        // Set flag
        hasFinished = true;

        // Attempt to dispose
        boolean disposeResult = dispose(refErrMsg);
        // A dispose failure is reported in place of the completed or aborted callback.
        if (!disposeResult) {
            callbacks.queryFailed(result, refErrMsg[0], false);
            return;
        }

        // Call completion callback
        if (interrupted) {
            callbacks.queryAborted(result);
        } else if (refErrMsg[0] == null) { // no failure was reported above
            callbacks.queryCompleted(result);
        }
    }
    //endregion

    //region Overrides
    @Override
    protected boolean dispose(String[] refErrMsg) {
        // Close cursor, if any
        closeLiveCursor();

        // Go ahead with the dispose
        return super.dispose(refErrMsg);
    }
    //endregion

    //region Utils
    private void closeLiveCursor() {
        // Close cursor, if any
        if (cursor != null) {
            // Close errors are logged and swallowed so that super.dispose() still runs.
            try {
                Logger.debug("Closing export cursor");
                cursor.close();
            } catch (Exception ex) {
                Logger.warn(ex);
            }
        }
    }
    //endregion
}
