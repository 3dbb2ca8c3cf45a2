package t3.utils.mapreduce;

import java.util.Date;
import java.util.List;

import t3.utils.document.Document;

/**
 * Receives the progress and the results of a map-reduce job. Every method except notifyError
 * and refresh is called on the worker thread that runs the job; notifyError and refresh come
 * last, on the UI thread.
 */
public interface MapReduceUIResultController {

    /**
     * Asks the user to confirm the question; true if the user agrees.
     */
    boolean userPermits(String question);

    void closeResultTab();

    void setSharded(boolean sharded);

    void setNonAtomic(boolean nonAtomic);

    void setAction(MapReduceOptions.OutAction action);

    void setStartDate(Date date);

    void setFinishDate(Date date);

    void setRunning(boolean running);

    void setSuccess(boolean success);

    void setInputCount(long count);

    void setOutputCount(long count);

    void setEmitCount(long count);

    /**
     * @param duration in milliseconds
     */
    void setDuration(long duration);

    void setOutputCollection(String collection);

    void setOutputDatabase(String database);

    void setInlineResults(List<Document> results);

    void notifyError(String errMsg);

    /**
     * Shows what the setters have set.
     */
    void refresh();
}
