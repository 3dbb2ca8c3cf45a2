package t3.utils.backgroundoperationui;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ProgressBar;

import t3.utils.QueryResult;
import t3.utils.docsview.DocsViewControllerCallback;
import t3.utils.document.Document;
import t3.utils.document.Field;
import t3.utils.swt.DpiGridDataFactory;
import t3.utils.swt.DpiGridLayoutFactory;

/**
 * One long-running operation, shown in its own tab by {@link BackgroundOperationController}: the
 * lines saying what it works on, its status lines, its progress and a Cancel button. It is the UI
 * callback of the task whose id is given with {@link #setTaskId(int)}; callbacks of any other
 * task, or that arrive after a cancel or after the tab was closed, are not current.
 */
public class BackgroundOperation extends Composite implements DocsViewControllerCallback {

	/** Mode flag: the user may cancel the operation. */
	public static final int CANCELABLE = 0x20000;
	/** Mode flag: progress is shown against a known total. */
	public static final int PROGRESS = 0x80000;
	/** Mode flag: progress is shown with no known total, e.g. while a live cursor is read. */
	public static final int PROGRESS_UNKNOWN_TOTAL = 0x100000;

	private final Display display;
	private final ProgressBar progressBar;
	private final Label lblProgress;
	private final Composite statusArea;
	private final List<Label> statusLines = new ArrayList<>();
	private final Button btnCancel;
	private int taskId = -1;
	private boolean isCancelled = false;

	public BackgroundOperation(Composite parent, int mode, String[] details) {
		super(parent, SWT.NONE);
		display = parent.getDisplay();
		setLayout(DpiGridLayoutFactory.swtDefaults().numColumns(1).equalWidth(false).spacing(10, 10).margins(10, 10).create());

		for (String detail : details) {
			Label lblDetail = new Label(this, SWT.NONE);
			lblDetail.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).grab(true, false).create());
			lblDetail.setText(detail);
		}

		statusArea = new Composite(this, SWT.NONE);
		statusArea.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).grab(true, false).create());
		statusArea.setLayout(DpiGridLayoutFactory.swtDefaults().numColumns(1).equalWidth(false).margins(0, 0).create());

		if ((mode & (PROGRESS | PROGRESS_UNKNOWN_TOTAL)) != 0) {
			progressBar = new ProgressBar(this, (mode & PROGRESS_UNKNOWN_TOTAL) != 0 ? SWT.INDETERMINATE : SWT.SMOOTH);
			progressBar.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).grab(true, false).create());
		} else {
			progressBar = null;
		}
		lblProgress = new Label(this, SWT.NONE);
		lblProgress.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).grab(true, false).create());

		btnCancel = new Button(this, SWT.PUSH);
		btnCancel.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.LEFT, SWT.CENTER).create());
		btnCancel.setText("Cancel");
		btnCancel.setVisible((mode & CANCELABLE) != 0);
		btnCancel.addListener(SWT.Selection, e -> cancel());
	}

	public void setTaskId(int taskId) {
		this.taskId = taskId;
	}

	public boolean isCurrentTask(int taskId) {
		return !isDisposed() && !isCancelled && this.taskId == taskId;
	}

	public void asyncExecOnUiThread(Runnable runnable) {
		if (!display.isDisposed()) {
			display.asyncExec(runnable);
		}
	}

	/**
	 * Shows the count processed, against the target when that is known. A negative target
	 * clears the count, e.g. while a status line tells what is going on.
	 */
	public void updateProgress(long count, long target) {
		if (isDisposed()) return;
		boolean isKnownTarget = target > 0 && target < Integer.MAX_VALUE;
		if (progressBar != null && (progressBar.getStyle() & SWT.INDETERMINATE) == 0) {
			progressBar.setMaximum(isKnownTarget ? (int) target : 100);
			progressBar.setSelection(isKnownTarget ? (int) Math.min(count, target) : 0);
		}
		if (target < 0) {
			lblProgress.setText("");
		} else {
			lblProgress.setText("Processed: " + count + (isKnownTarget ? " of " + target : ""));
		}
	}

	public void updateStatus(String msg, int line) {
		if (isDisposed()) return;
		while (statusLines.size() <= line) {
			Label lblStatus = new Label(statusArea, SWT.NONE);
			lblStatus.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).grab(true, false).create());
			statusLines.add(lblStatus);
		}
		statusLines.get(line).setText(msg);
		layout(true, true);
	}

	public void showInfoMessage(String title, String msg) {
		MessageDialog.openInformation(getShell(), title, msg);
	}

	/**
	 * Ends the operation; a non-empty message is also shown in a dialog.
	 */
	public void operationDone(String title, String msg) {
		finish(msg.isEmpty() ? "Done." : msg);
		if (!msg.isEmpty()) {
			MessageDialog.openInformation(getShell(), title, msg);
		}
	}

	public void operationFailed(String title, String msg) {
		finish(msg);
		MessageDialog.openError(getShell(), title, msg);
	}

	public void showErrorMessage(String title, String msg) {
		MessageDialog.openError(getShell(), title, msg);
	}

	public void operationDone() {
		finish("Done.");
	}

	public void operationDone(String title, String msg, boolean showRefreshOption) {
		operationDone(title, msg);
	}

	public void queryFailed(String errMsg) {
		operationFailed("Query", errMsg);
	}

	// An operation tab shows no documents: what a documents view does with these is not done here.
	public void showResult(QueryResult result, boolean displayDocsCount) {
	}

	public void refresh() {
	}

	public void refreshDocument(Document doc) {
	}

	public void documentRefreshed(Document oldDoc, Document newDoc) {
	}

	public void fieldValueUpdated(Field field) {
	}

	public void fieldValueUpdateFailed(Field field, Object oldValue, String errMsg) {
	}

	public void fieldNameUpdateFailed(Field field, String oldName, String errMsg) {
	}

	public void fieldChanged(Field field, FieldChangeType changeType) {
	}

	public void removeField(Field field) {
	}

	public void docsContainerChanged(QueryResult.DocsContainer docsContainer) {
	}

	private void cancel() {
		isCancelled = true;
		finish("Cancelled.");
	}

	private void finish(String msg) {
		if (progressBar != null) {
			progressBar.setVisible(false);
		}
		btnCancel.setEnabled(false);
		updateStatus(msg, statusLines.size());
	}
}
