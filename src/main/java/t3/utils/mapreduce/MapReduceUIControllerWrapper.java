/*
 * Forwards each call of the result-controller interface, with the same arguments, to the
 * controller given at construction and returns that controller's answer. A subclass overrides only
 * the calls it handles differently, and the rest still reach the wrapped controller. The wrapper
 * keeps no state of its own beyond that target and does no thread switching, so each call runs on
 * the caller's thread.
 */
package t3.utils.mapreduce;

import java.util.Date;
import java.util.List;

import t3.utils.document.Document;

/**
 * Passes every call on to another result controller. Subclasses override the calls they change.
 */
public class MapReduceUIControllerWrapper implements MapReduceUIResultController {

    /**
     * Set once in the constructor and never replaced; it is not checked, so a null target throws
     * NullPointerException at the first forwarded call.
     */
    private final MapReduceUIResultController target;

    public MapReduceUIControllerWrapper(MapReduceUIResultController target) {
        this.target = target;
    }

    /**
     * Gives access to the wrapped controller itself, past any overrides a subclass adds.
     */
    public MapReduceUIResultController getTarget() {
        return target;
    }

    @Override
    public boolean userPermits(String question) {
        // The wrapped controller's answer is returned unchanged, so if it blocks to ask the user,
        // the caller blocks here too.
        return target.userPermits(question);
    }

    @Override
    public void closeResultTab() {
        target.closeResultTab();
    }

    @Override
    public void setSharded(boolean sharded) {
        target.setSharded(sharded);
    }

    @Override
    public void setNonAtomic(boolean nonAtomic) {
        target.setNonAtomic(nonAtomic);
    }

    @Override
    public void setAction(MapReduceOptions.OutAction action) {
        target.setAction(action);
    }

    @Override
    public void setStartDate(Date date) {
        target.setStartDate(date);
    }

    @Override
    public void setFinishDate(Date date) {
        target.setFinishDate(date);
    }

    @Override
    public void setRunning(boolean running) {
        target.setRunning(running);
    }

    @Override
    public void setSuccess(boolean success) {
        target.setSuccess(success);
    }

    @Override
    public void setInputCount(long count) {
        target.setInputCount(count);
    }

    @Override
    public void setOutputCount(long count) {
        target.setOutputCount(count);
    }

    @Override
    public void setEmitCount(long count) {
        target.setEmitCount(count);
    }

    @Override
    public void setDuration(long duration) {
        target.setDuration(duration);
    }

    @Override
    public void setOutputCollection(String collection) {
        target.setOutputCollection(collection);
    }

    @Override
    public void setOutputDatabase(String database) {
        target.setOutputDatabase(database);
    }

    @Override
    public void setInlineResults(List<Document> results) {
        target.setInlineResults(results);
    }

    @Override
    public void notifyError(String errMsg) {
        target.notifyError(errMsg);
    }

    @Override
    public void refresh() {
        target.refresh();
    }
}
