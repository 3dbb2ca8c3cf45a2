/*
 * Logs progress steps at debug level and keeps them in a concurrent queue that nothing reads back.
 * open appends a step and makes it the last one. close changes only that last step, and only while
 * it is still RUNNING, so each step closes at most once and further closes are ignored.
 */
package t3.utils.connman;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.pmw.tinylog.Logger;

/**
 * A progress tracker that queues the steps it is told about and logs them; used when nobody
 * follows the progress.
 */
public class QueuedProgressTracker implements IProgressTracker {

    private enum State { RUNNING, SUCCEEDED, FAILED, DONE }

    private static class Step {
        final String message;
        volatile State state = State.RUNNING;

        Step(String message) {
            this.message = message;
        }
    }

    private final Queue<Step> steps = new ConcurrentLinkedQueue<>();
    /**
     * Only this step can be closed. A step left RUNNING when start opens another stays RUNNING.
     */
    private volatile Step last;

    private void open(String message) {
        Step step = new Step(message);
        steps.add(step);
        last = step;
        Logger.debug("Progress: {0}", message);
    }

    private void close(State state) {
        Step step = last;
        if (step != null && step.state == State.RUNNING) {
            step.state = state;
            Logger.debug("Progress: {0} {1}", step.message, state);
        }
    }

    @Override
    public void next(String message) {
        close(State.SUCCEEDED);
        open(message);
    }

    @Override
    public void start(String message) {
        open(message);
    }

    @Override
    public void succeedLast() {
        close(State.SUCCEEDED);
    }

    @Override
    public void failLast() {
        close(State.FAILED);
    }

    @Override
    public void failLast(Throwable cause) {
        close(State.FAILED);
        Logger.debug(cause, "Progress step failed");
    }

    @Override
    public void done(String message) {
        // done opens its own step and closes it as DONE at once, after succeeding the step before
        // it.
        close(State.SUCCEEDED);
        open(message);
        close(State.DONE);
    }
}
