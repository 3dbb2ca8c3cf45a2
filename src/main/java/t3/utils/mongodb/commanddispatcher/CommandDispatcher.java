/*
 * Runs a database command away from the calling thread and turns any exception it throws into a
 * message for the user. Every path goes through _runCommand, which returns null on success or the
 * message on failure. For an UpdateCommand, prepareCommand hands the message and the
 * changed-document count to a UiUpdater and schedules it on the UI thread; the plain Runnable
 * variants pass the message to a callback on the worker thread. Commands run on a new daemon
 * thread or on a supplied executor.
 */
package t3.utils.mongodb.commanddispatcher;

import com.mongodb.MongoException;
import com.mongodb.MongoInterruptedException;
import com.mongodb.MongoSocketException;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.function.Consumer;
import java.util.function.Function;

import org.eclipse.swt.widgets.Display;
import org.pmw.tinylog.Logger;

import t3.utils.Daemon3TThread;
import t3.utils.docsview.AsyncUiExecutor;

public class CommandDispatcher {
	
	public static Thread runCommand(UpdateCommand command, AsyncUiExecutor asyncUiExecutor, UiUpdater uiUpdater) {
		Runnable worker = prepareCommand(command, asyncUiExecutor, uiUpdater);

		Thread task = new Daemon3TThread(worker, "server command");
		task.start();
		
		return task;
	}
	
	public static Future<?> runCommand(ExecutorService executorService, UpdateCommand command, AsyncUiExecutor asyncUiExecutor, UiUpdater uiUpdater) {
		Runnable worker = prepareCommand(command, asyncUiExecutor, uiUpdater);
			
		return executorService.submit(worker);
	}

	/**
	 * Wraps the command in a runnable that reports its outcome to the UI updater,
	 * falling back to the current display's executor when none is given.
	 */
	public static Runnable prepareCommand(UpdateCommand command, AsyncUiExecutor asyncUiExecutor, UiUpdater uiUpdater) {
		// The fallback Display is looked up here, on the thread calling prepareCommand, not inside
		// the worker, so a caller passing no executor should be on the UI thread.
		AsyncUiExecutor fAsyncUiExecutor;
		if (asyncUiExecutor != null) {
			fAsyncUiExecutor = asyncUiExecutor;
		} else {
			Display display = Display.getCurrent();
			Logger.debug("Using default async executor");
			fAsyncUiExecutor = display::asyncExec;
		}
				
		Runnable worker = () -> {
			String errMsg = _runCommand(command);
			// Both values are set before scheduling, so the updater sees them when it runs; the
			// count is read after the command has finished.
			if (uiUpdater != null) {
				uiUpdater.setErrMsg(errMsg);
				uiUpdater.setNumDocsChanged(command.getNumDocsChanged());
				fAsyncUiExecutor.asyncExecOnUiThread(uiUpdater);
			}
		};
		return worker;
	}
	
	public static Thread runCommand(Runnable command, Function<String, Void> callback) {
		Runnable worker = () -> {
			// The callback runs on the worker thread, not the UI thread, and its return value is
			// ignored.
			String errMsg = _runCommand(command);
			if (callback != null) {
				callback.apply(errMsg);
			}
		};
		
		Thread task = new Daemon3TThread(worker, "server command");
		task.start();
		
		return task;
	}
	
	public static Thread runCommand(Runnable command, Consumer<String> callback) {
		Runnable worker = () -> {
			String errMsg = _runCommand(command);
			if (callback != null) {
				callback.accept(errMsg);
			}
		};
		
		Thread task = new Daemon3TThread(worker, "server command");
		task.start();
		
		return task;
	}
	
	
	/**
	 * Socket and interrupted exceptions are subtypes of MongoException and are caught before it;
	 * e.g. a socket failure with message "timed out" returns "Connection error:\n\ntimed out".
	 * Errors that are not Exceptions are not caught.
	 */
	private static String _runCommand(Runnable command) {
		String errMsg = null;
		
		try {
			command.run();
		} catch (MongoSocketException ex) {
            errMsg = "Connection error:\n\n" + (ex.getMessage() == null ? "" : ex.getMessage());
            Logger.error(errMsg);
            Logger.error(ex.getMessage());
			
		} catch (MongoInterruptedException ex) {
            errMsg = "Operation interrupted:\n\n" + (ex.getMessage() == null ? "" : ex.getMessage());
			Logger.debug(errMsg);
			Logger.debug(ex.getMessage());
			
		} catch (MongoException ex) {
            errMsg = "Database error:\n\n" + (ex.getMessage() == null ? "" : ex.getMessage());
		    Logger.error(errMsg);
			
		} catch (IllegalStateException ex) {
            errMsg = "An unexpected error occurred:\n\n" + (ex.getMessage() == null ? "" : ex.getMessage());
		    Logger.error(errMsg);
		    Logger.error(ex); // stack trace
			
		} catch (IllegalArgumentException ex) {
			errMsg = ex.getMessage() == null ? "" : ex.getMessage() == null ? "" : ex.getMessage();
		    Logger.error(errMsg); 
			
		} catch (Exception ex) {
			errMsg = "An error occurred:\n\n" + (ex.getMessage() == null ? "" : ex.getMessage());
			Logger.error(errMsg);

		    Logger.error(ex); // stack trace
		}
		
		return errMsg;
	}
}
