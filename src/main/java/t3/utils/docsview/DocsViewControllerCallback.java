package t3.utils.docsview;

import t3.utils.QueryResult;
import t3.utils.document.Document;
import t3.utils.document.Field;
import t3.utils.syncview.SyncViewContainer;

/**
 * What a {@link DocsViewController} calls back into: a documents view, or an operation shown
 * elsewhere. Every call is made on the UI thread.
 */
public interface DocsViewControllerCallback extends AsyncUiExecutor
{
	/**
	 * How a field's children changed.
	 */
	enum FieldChangeType
	{
		FIELD_RENAMED, KEY_ADDED, ELEMENT_ADDED, ELEMENT_REMOVED
	}

	boolean isDisposed();

	/**
	 * @return true if the outcome of this task is still wanted
	 */
	boolean isCurrentTask(int taskId);

	void showErrorMessage(String title, String message);

	void showInfoMessage(String title, String message);

	void operationDone();

	void operationDone(String title, String message);

	/**
	 * @param showRefreshOption if true, the user is offered to refresh the view
	 */
	void operationDone(String title, String message, boolean showRefreshOption);

	void operationFailed(String title, String message);

	void showResult(QueryResult result, boolean displayDocsCount);

	void queryFailed(String errMsg);

	/**
	 * The data changed in the database; the view shows it anew.
	 */
	void refresh();

	/**
	 * The document may differ from the database; it is read anew.
	 */
	void refreshDocument(Document doc);

	void documentRefreshed(Document oldDoc, Document newDoc);

	void fieldValueUpdated(Field field);

	void fieldValueUpdateFailed(Field field, Object oldValue, String errMsg);

	void fieldNameUpdateFailed(Field field, String oldName, String errMsg);

	void fieldChanged(Field field, FieldChangeType changeType);

	/**
	 * The field was removed from its document in the database.
	 */
	void removeField(Field field);

	/**
	 * The documents shown changed; null stands for the ones shown now.
	 */
	void docsContainerChanged(QueryResult.DocsContainer docsContainer);

	/**
	 * @param count  documents processed so far
	 * @param target documents expected; not above zero when unknown
	 */
	void updateProgress(long count, long target);

	void updateStatus(String message, int lineIndex);

	/**
	 * @return the compare and sync view this callback belongs to, or null when it is none
	 */
	default SyncViewContainer getSyncViewContainer()
	{
		return null;
	}
}
