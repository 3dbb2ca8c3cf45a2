package t3.utils.docsview;

/**
 * Runs code on the UI thread, some time later.
 */
@FunctionalInterface
public interface AsyncUiExecutor {

    void asyncExecOnUiThread(Runnable runnable);
}
