package t3.utils.docsview;

import com.mongodb.Cursor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.math3.util.Pair;
import org.eclipse.swt.widgets.Shell;

import t3.utils.Daemon3TThread;
import t3.utils.Triple;
import t3.utils.connman.Connection;
import t3.utils.connman.ConnectionManager;
import t3.utils.document.ArrayField;
import t3.utils.document.Document;
import t3.utils.document.Field;
import t3.utils.document.FieldType;
import t3.utils.document.ObjectField;
import t3.utils.export.DocumentInsertionMode;
import t3.utils.export.ExportFormat;

/**
 * Database-neutral base of the documents view controllers. It hands out task ids, runs the
 * background work on two executors and watches the running tasks.
 *
 * A task is watched while it is registered: its progress goes to the client that started it,
 * and it is cancelled once that client is disposed or has moved on to another task.
 */
public abstract class DocsViewController
{
	/**
	 * Threads of the pooled executor; exports and imports beyond this many wait in its queue.
	 */
	private static final int POOL_SIZE = 2;

	/**
	 * How often a watched task's progress is read.
	 */
	private static final long MONITOR_PERIOD_MS = 300;

	/**
	 * Runs short jobs (queries, single reads, clipboard exports) at once, each on its own thread.
	 */
	protected ExecutorService immediateBackgroundExecutor;

	/**
	 * Runs long jobs (file and collection exports, imports) on a small pool.
	 */
	protected ExecutorService pooledBackgroundExecutor;

	private final ScheduledExecutorService monitorExecutor;

	private final AtomicInteger lastTaskId = new AtomicInteger(0);

	private final Map<Integer, AssociatedTask> associatedTasks = new ConcurrentHashMap<>();

	private static class AssociatedTask
	{
		final Future<?> task;
		final BackgroundWorker worker;

		AssociatedTask(Future<?> task, BackgroundWorker worker)
		{
			this.task = task;
			this.worker = worker;
		}
	}

	public DocsViewController()
	{
		immediateBackgroundExecutor = Executors.newCachedThreadPool(r -> new Daemon3TThread(r, "docs view task"));
		pooledBackgroundExecutor = Executors.newFixedThreadPool(POOL_SIZE, r -> new Daemon3TThread(r, "docs view pooled task"));
		monitorExecutor = Executors.newSingleThreadScheduledExecutor(r -> new Daemon3TThread(r, "docs view task monitor"));
	}

	/**
	 * @return a new task id, unique for this controller
	 */
	protected int increaseTaskId()
	{
		return lastTaskId.incrementAndGet();
	}

	/**
	 * Keeps a started task so it can be watched and cancelled until its outcome arrives.
	 *
	 * @param worker the job, or null when it reports no progress
	 */
	protected void registerAssociatedTask(int taskId, Future<?> task, BackgroundWorker worker)
	{
		// Tasks that reported no outcome through a callback are dropped once they are done.
		associatedTasks.values().removeIf(t -> t.worker == null && t.task.isDone());
		associatedTasks.put(taskId, new AssociatedTask(task, worker));
	}

	/**
	 * Called when a task's outcome has arrived; the task is no longer watched.
	 */
	protected void removeAssociatedTask(int taskId)
	{
		associatedTasks.remove(taskId);
	}

	/**
	 * Stops a task: the worker is asked to stop and its thread is interrupted.
	 */
	private void cancelAssociatedTask(int taskId)
	{
		AssociatedTask t = associatedTasks.remove(taskId);
		if (t == null) return;
		if (t.worker != null) t.worker.cancel();
		t.task.cancel(true);
	}

	/**
	 * Watches a registered task until it is done or removed. The worker's progress is passed to
	 * client.updateProgress while the task is the client's current one. The task is cancelled
	 * when the client is disposed, or when the client, having had it as its current task, has
	 * moved on to another one.
	 */
	protected void monitorTask(final DocsViewControllerCallback client, final BackgroundWorker worker, final Future<?> task, final int taskId)
	{
		TaskMonitor monitor = new TaskMonitor(client, worker, task, taskId);
		monitor.schedule = monitorExecutor.scheduleWithFixedDelay(monitor, MONITOR_PERIOD_MS, MONITOR_PERIOD_MS, TimeUnit.MILLISECONDS);
	}

	private class TaskMonitor implements Runnable
	{
		private final DocsViewControllerCallback client;
		private final BackgroundWorker worker;
		private final Future<?> task;
		private final int taskId;
		volatile ScheduledFuture<?> schedule;
		// Only read and written on the UI thread.
		private boolean wasCurrent = false;

		TaskMonitor(DocsViewControllerCallback client, BackgroundWorker worker, Future<?> task, int taskId)
		{
			this.client = client;
			this.worker = worker;
			this.task = task;
			this.taskId = taskId;
		}

		@Override
		public void run()
		{
			if (task.isDone() || !associatedTasks.containsKey(taskId))
			{
				stop();
				return;
			}

			long count = 0;
			long target = 0;
			boolean hasProgress = false;
			// A worker's progress is read only once it has started; some build their counters in run().
			if (worker != null && worker.hasStarted())
			{
				try
				{
					count = worker.getProgressCount();
					target = worker.getProgressTarget();
					hasProgress = true;
				}
				catch (RuntimeException ex)
				{
					// counters not ready yet, read them next time
				}
			}

			final long fCount = count;
			final long fTarget = target;
			final boolean fHasProgress = hasProgress;
			try
			{
				client.asyncExecOnUiThread(() ->
				{
					if (client.isDisposed())
					{
						cancelAssociatedTask(taskId);
						return;
					}
					if (client.isCurrentTask(taskId))
					{
						wasCurrent = true;
						if (fHasProgress && associatedTasks.containsKey(taskId))
						{
							client.updateProgress(fCount, fTarget);
						}
					}
					else if (wasCurrent)
					{
						cancelAssociatedTask(taskId);
					}
				});
			}
			catch (RuntimeException ex)
			{
				// The UI is gone, so nobody waits for this task any more.
				cancelAssociatedTask(taskId);
				stop();
			}
		}

		private void stop()
		{
			ScheduledFuture<?> s = schedule;
			if (s != null) s.cancel(false);
		}
	}

	/**
	 * @return the distinct root documents of the given items, in selection order
	 */
	protected LinkedHashSet<Document> extractSelectedDocuments(List<Field> items)
	{
		LinkedHashSet<Document> docs = new LinkedHashSet<>();
		for (Field item : items)
		{
			Document root = (item == null) ? null : item.getDocRoot();
			if (root != null) docs.add(root);
		}
		return docs;
	}

	/**
	 * Sorts a selection into whole documents and, per other document, the fields and the array
	 * elements (by index) selected in it. An item under another selected item, or in a selected
	 * document, is covered by it and left out.
	 *
	 * @param items        the selection
	 * @param selectedDocs receives the selected documents
	 * @param fields       receives, per document, the selected fields and the selected element
	 *                     indices per array
	 * @param counters     if not null, receives the number of documents, fields and array
	 *                     elements
	 */
	protected void extractDocsAndFieldsFromItems(List<Field> items, LinkedHashSet<Document> selectedDocs,
				LinkedHashMap<Document, Pair<List<Field>, Map<ArrayField, List<Integer>>>> fields,
				Triple<Integer, Integer, Integer> counters)
	{
		Set<Field> selected = Collections.newSetFromMap(new IdentityHashMap<>());
		for (Field item : items)
		{
			if (item == null) continue;
			selected.add(item);
			if (item instanceof Document) selectedDocs.add((Document) item);
		}

		int nFields = 0;
		int nElements = 0;
		for (Field item : items)
		{
			if (item == null || item instanceof Document || isUnderSelection(item, selected)) continue;
			Document root = item.getDocRoot();
			if (root == null) continue;

			Pair<List<Field>, Map<ArrayField, List<Integer>>> entry = fields.get(root);
			if (entry == null)
			{
				entry = new Pair<>(new ArrayList<>(), new LinkedHashMap<>());
				fields.put(root, entry);
			}
			Field parent = item.getParent();
			if (parent instanceof ArrayField)
			{
				ArrayField array = (ArrayField) parent;
				List<Integer> indices = entry.getSecond().get(array);
				if (indices == null)
				{
					indices = new ArrayList<>();
					entry.getSecond().put(array, indices);
				}
				indices.add(indexOfElement(array, item));
				nElements++;
			}
			else
			{
				entry.getFirst().add(item);
				nFields++;
			}
		}

		if (counters != null)
		{
			counters.first = selectedDocs.size();
			counters.second = nFields;
			counters.third = nElements;
		}
	}

	private static boolean isUnderSelection(Field item, Set<Field> selected)
	{
		for (Field p = item.getParent(); p != null; p = p.getParent())
		{
			if (selected.contains(p)) return true;
		}
		return false;
	}

	private static int indexOfElement(ArrayField array, Field element)
	{
		int i = 0;
		for (Field e : array.getElements())
		{
			if (e == element) return i;
			i++;
		}
		return -1;
	}

	/**
	 * Builds a new field for the view: an object or array node for those types, else a leaf
	 * holding the value.
	 */
	protected Field createField(String name, FieldType type, Object value)
	{
		if (type == FieldType.OBJECT) return new ObjectField(name);
		if (type == FieldType.ARRAY) return new ArrayField(name);
		return new Field(name, type, value);
	}

	/**
	 * @return the text to copy for one selected field, or null if it could not be made
	 */
	public abstract String copySelectedFieldToClipboard(DocsViewControllerCallback client, Field field, CopyFormat copyFormat);

	/**
	 * @return the text to copy for several selected documents and fields, or null if it could not
	 *         be made
	 */
	public abstract String copyMultipleItemsToClipboard(DocsViewControllerCallback client, List<Field> items);

	public abstract int exportSelectedDocumentsToFile(List<Field> selectedItems, DocsViewControllerCallback client, String targetFile, ExportFormat targetFormat,
				Object formatOptions);

	public abstract int exportDocumentsToFile(List<Document> docs, DocsViewControllerCallback client, ExportFormat targetFormat, String targetFile, Cursor cursor,
				Object formatOptions);

	public abstract int exportDocumentsToCollection(DocsViewControllerCallback client, List<Document> docs, Cursor cursor, Connection targetConnection,
				String targetDatabase, String targetCollection, DocumentInsertionMode documentInsertionMode, ConnectionManager connectionManager);

	public abstract int exportSelectedDocumentsToCollection(List<Field> selectedItems, DocsViewControllerCallback client, Connection targetConnection, String targetDatabase,
				String targetCollection, DocumentInsertionMode documentInsertionMode, ConnectionManager connectionManager);

	public abstract int exportDocumentsToClipboard(DocsViewControllerCallback client, List<Document> list, Cursor cursor, ExportFormat format, Object formatOptions,
				boolean showSummaryMessage, Shell shell);

	public abstract int exportSelectedDocumentsToClipboard(DocsViewControllerCallback client, List<Field> selectedItems, ExportFormat format, Object formatOptions,
				boolean showSummaryMessage, Shell shell);
}
