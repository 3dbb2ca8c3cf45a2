/*
 * A read-only document view that pages through a live MongoDB cursor, reading documents on a
 * background thread and passing them to the inherited page cache and display. The constructor
 * builds the layout, navigation bar, tree view and status bar, then requests page 0. retrievePage
 * serves a page from the cache when it is complete, otherwise it reads only the missing documents
 * from the cursor. The cursor is shared by the UI thread and the worker thread, and it is closed
 * when exhausted, when probing it fails, after a cancel, or when a previous query is cleared.
 * Export either streams the cached documents plus the rest of the cursor into a background
 * operation, after which the view drops its cursor reference, or exports only the selected fields;
 * the editing callbacks do nothing here.
 */
package t3.utils.docsview.mongodb;

import com.google.common.base.Strings;
import com.mongodb.Cursor;
import com.mongodb.DBObject;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.pmw.tinylog.Logger;

import t3.utils.Daemon3TThread;
import t3.utils.QueryResult;
import t3.utils.backgroundoperationui.BackgroundOperation;
import t3.utils.collectionview.CollectionViewerApp;
import t3.utils.connman.ConnectionManager;
import t3.utils.docsview.CopyFormat;
import t3.utils.docsview.DocsView;
import t3.utils.docsview.DocsViewContainer;
import t3.utils.docsview.IExportable;
import t3.utils.docsview.MultiWriteOption;
import t3.utils.document.Document;
import t3.utils.document.Field;
import t3.utils.document.FieldType;
import t3.utils.export.ExportContainer;
import t3.utils.export.ExportOptions;
import t3.utils.export.ExportSource;
import t3.utils.export.ExportWizard;
import t3.utils.export.ExportWizardDialog;
import t3.utils.gui.AccMenuItem;
import t3.utils.mongodb.MongoConverter;
import t3.utils.properties.AppProperties;
import t3.utils.swt.DpiGridDataFactory;
import t3.utils.swt.DpiGridLayoutFactory;
import t3.utils.swt.SwtUtils;

public class LiveCursorView extends DocsViewContainer implements IExportable
{
	/**
	 * Supplies the documents that are not yet in the page cache; it is null once closed, exhausted
	 * or handed to a whole-result export, and from then on hasLiveCursor returns false and reads
	 * add nothing.
	 */
	private Cursor cursor;
	/**
	 * Control that gets focus back after the next showResult; it is cleared after that one use.
	 */
	protected Control resetFocusControl = null;
	protected boolean isShowNavigationBar;
	private final ConnectionManager connectionManager;
	/**
	 * When true, fillPopupMenu appends a separator and an Export Documents item after the copy
	 * entries.
	 */
	private boolean activateExport = false;
	/**
	 * Label used as the export source text; if it is empty when exporting, it is replaced with
	 * "Export Query Result".
	 */
	private String exportText = "";
	/**
	 * Volatile because cancelTask sets it on the UI thread while the worker loop in
	 * retrieveNextDocs checks it between documents.
	 */
	private volatile boolean isCancelled = false;

	public void setActivateExport(boolean activateExport)
	{
		this.activateExport = activateExport;
	}

	/**
	 * The controllers and connection manager are assigned before the widgets and the first read
	 * that rely on them; the final retrievePage only starts an asynchronous read, so the
	 * constructor returns before any documents are shown.
	 */
	public LiveCursorView(Composite parent, Cursor cursor, CollectionViewerApp controller,
				AppProperties.CollectionView initView)
	{
		super(parent, SWT.NONE, controller.createDBValueConverter());
		connectionManager = controller.getConnectionManager();
		this.cursor = cursor;
		backgroundOperationController = controller.getBackgroundOperationController();
		docsViewController = controller.getDocsViewController();
		isShowNavigationBar = false;
		setLayout(DpiGridLayoutFactory.swtDefaults().numColumns(1).equalWidth(false).spacing(0, 0)
					.margins(0, 0).extendedMargins(0, 0, 0, 0).create());
		createNavigationBar(this, true);
		docsView = new DocsView(this, this, valueConverter, null, controller.createColComparator());
		docsView.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).span(1, 1)
					.grab(true, true).create());
		docsView.init(true, initView);
		docsView.registerFocusListener(focusAdapter);
		setViewSelection(initView);
		addPopupHandler();
		createBottomStatusBar();
		
		// retrieveNextDocs pre-increments this counter, so the first read is tagged with task id
		// 1.
		currentTaskId = 0;

		//
		// Retrieve the first page of data
		//
		retrievePage(0, currPageSize);
	}
	

	@Override
	protected void clearPreviousQuery()
	{
		// Closing here means a new query never leaves the old server cursor open.
		super.clearPreviousQuery();
		closeCursor();
	}

	/**
	 * Errors from close are ignored because the cursor is discarded in any case; setting it to
	 * null makes repeated calls no-ops. This runs on both the worker thread and the UI thread.
	 */
	protected void closeCursor()
	{
		if (cursor == null) return;
		
		try
		{
			Logger.debug("LiveCursorView: closing cursor");
			cursor.close();
		}
		catch(Throwable t)
		{
		}
		this.cursor = null;
	}
	
	@Override
	protected boolean isEOF()
	{
		// The view is at its end only when the cached data is used up and the cursor cannot yield
		// more, so a cursor with remaining documents keeps the view from reporting EOF.
		return super.isEOF() && !hasLiveCursor();
	}
	
	protected boolean hasLiveCursor()
	{
		if (cursor == null) return false;
		// hasNext may contact the server, so any failure closes the cursor and is treated as
		// having no more documents.
		try
		{
			return cursor.hasNext();
		}
		catch(Throwable t)
		{
			closeCursor();
			return false;
		}
	}
	
	/**
	 * Sets the flag so the worker stops after the current document, and ends the status display
	 * right away. The worker's later UI callback then shows what was read and closes the cursor.
	 */
	protected void cancelTask()
	{
		isCancelled = true;
		operationDone();
		SwtUtils.showCancelWarning(getShell());
	}

	/**
	 * Reads up to nDocsToRetrieve documents on a daemon thread and converts each with
	 * MongoConverter, then builds and shows the QueryResult on the UI thread through asyncExec.
	 * For example, retrievePage(20, 20) with 5 of those documents cached gives nDocsToRetrieve 15
	 * and firstDocIndex 25.
	 */
	private void retrieveNextDocs(int nDocsToRetrieve, int pageStartingIndex,
				int firstDocIndex)
	{
		// Created here but filled only inside the asyncExec callback, so all of its fields are set
		// on the UI thread.
		QueryResult result = new QueryResult(null, null, null);
		Display display = getDisplay();
		// Captured so the result carries the id of the request it answers.
		int taskId = ++currentTaskId;

		Thread t = new Daemon3TThread(() ->
		{
			List<Document> documents = new ArrayList<Document>(nDocsToRetrieve);
			String errMsg = "";
			if (cursor != null)
			{
				try
				{
					// The loop stops at the requested count, on cancel, or when the cursor ends;
					// getting fewer documents than requested is normal on the last page.
					for (int i = 0; i < nDocsToRetrieve && !isCancelled &&
								cursor.hasNext(); i++)
					{
						DBObject obj = cursor.next();
						Document doc = MongoConverter.convertToDocument(obj,
									"");
						documents.add(doc);
					}
					// Closing as soon as the cursor is exhausted frees the server cursor and lets
					// isEOF become true.
					if (!cursor.hasNext())
					{
						closeCursor();
					}
				}
				catch(Exception e)
				{
					// Documents read before the failure stay in the list, so the result still
					// shows them and then reports the error.
					errMsg = "Could not retrieve the next " + nDocsToRetrieve +
								" due to the following error:\n\n" +
								e.getMessage();
				}
			}
			// If the display is already disposed, nothing is posted and the documents read are
			// dropped.
			if (display.isDisposed()) return;
			String finalErrMsg = errMsg;
			display.asyncExec(() ->
			{
				result.setDuration(duration);
				result.setPageStartIndex(pageStartingIndex);
				result.setFirstDocIndex(firstDocIndex);
				// The count is the number read in this batch only, not the size of the whole
				// result.
				result.setTotalCount(documents.size());
				result.setTaskId(taskId);
				documents.forEach(result::addDocument);
				showResult(result, true);
				// After a cancel, the partial batch is shown and the cursor is closed, and the
				// operation ends without an error dialog.
				if (isCancelled)
				{
					closeCursor();
					operationDone();
				}
				else if (Strings.isNullOrEmpty(finalErrMsg))
				{
					operationDone();
				}
				else
				{
					operationFailed("Execution Error", finalErrMsg);
				}
				// Navigation is re-enabled after every outcome, undoing the disable made before
				// the thread starts.
				enableNavigation(true);
			});
		}, "LiveCursorView::retrieveNextDoc");

		// Disabled before the thread starts so the user cannot start overlapping reads on the same
		// cursor.
		enableNavigation(false);
		t.start();
	}
	
	public void retrievePage(int pageStartIndex, int pageSize)
	{
		if (pageCache.hasFullPage(pageStartIndex, pageSize))
		{
			//
			// We have the full page in cache, so return it
			//
			displayCachedPage(pageStartIndex, pageSize);
			return;
		}

		//
		// Retrieve the missing docs or the entire page, if needed.
		//
		int nDocsToRead = pageCache.getNumberOfMissingDocs(pageStartIndex, pageSize);
		enableNavigation(false);
		retrieveNextDocs(nDocsToRead, pageStartIndex,
					pageStartIndex + pageSize - nDocsToRead);
		showOperationStatus("Reading documents", true, false);
		// Marks the read that is now running as cancelable.
		isCancelableOp = true;
	}

	/*******************************************************************************
	 
	 	COPY FEATURE - BEGIN
	 	
 	 *******************************************************************************/
	protected void fillPopupMenu(Menu menu, DocsView.MenuItemStates states)
	{
		// A single-value selection gets four copy entries and a multiple selection gets two, both
		// reusing the MOD1+C accelerator for the first entry; the export entry depends only on
		// activateExport.
		if (states.mnCollectionCopyValue)
		{
			MenuItem mnCopyValueAsText = new AccMenuItem(menu, SWT.PUSH);
			mnCopyValueAsText.setText("Copy Value As Text");
			mnCopyValueAsText.setAccelerator(SWT.MOD1 + 'C');
			mnCopyValueAsText.setImage(iconCopy16x16);
			mnCopyValueAsText.addSelectionListener(new SelectionAdapter()
			{
				public void widgetSelected(SelectionEvent e)
				{
					copySelectionToClipboard(CopyFormat.VALUE_AS_TEXT);
				}
				});
			
			MenuItem mnCopyValue = new AccMenuItem(menu, SWT.PUSH);
			mnCopyValue.setText("Copy Value");
			mnCopyValue.setAccelerator(SWT.SHIFT + SWT.ALT + 'C');
			mnCopyValue.setImage(iconBlank16x16);
			mnCopyValue.addSelectionListener(new SelectionAdapter()
			{
				public void widgetSelected(SelectionEvent e)
				{
					copySelectionToClipboard(CopyFormat.VALUE);
				}
				});
			
			MenuItem mnCopyField = new AccMenuItem(menu, SWT.PUSH);
			mnCopyField.setText("Copy Field");
			mnCopyField.setAccelerator(SWT.MOD1 + SWT.ALT + 'C');
			mnCopyField.setImage(iconBlank16x16);
			mnCopyField.addSelectionListener(new SelectionAdapter()
			{
				public void widgetSelected(SelectionEvent e)
				{
					copySelectionToClipboard(CopyFormat.FIELD);
				}
				});
			
			MenuItem mnCopyDoc = new AccMenuItem(menu, SWT.PUSH);
			mnCopyDoc.setText("Copy Document");
			mnCopyDoc.setAccelerator(SWT.SHIFT + SWT.MOD1 + 'C');
			mnCopyDoc.setImage(iconCopyMultiple16x16);
			mnCopyDoc.addSelectionListener(new SelectionAdapter()
			{
				public void widgetSelected(SelectionEvent e)
				{
					copyDocumentsToClipboard();
				}
				});
		}
		else if (states.mnCollectionCopyMultiple)
		{
			MenuItem mnCopyValue = new AccMenuItem(menu, SWT.PUSH);
			mnCopyValue.setText("Copy Selected Items");
			mnCopyValue.setAccelerator(SWT.MOD1 + 'C');
			mnCopyValue.setImage(iconCopy16x16);
			mnCopyValue.addSelectionListener(new SelectionAdapter()
			{
				public void widgetSelected(SelectionEvent e)
				{
					// For several selected items, the multi-item copy uses the FIELD format.
					copySelectionToClipboard(CopyFormat.FIELD);
				}
				});
			
			MenuItem mnCopyDoc = new AccMenuItem(menu, SWT.PUSH);
			mnCopyDoc.setText("Copy Selected Documents");
			mnCopyDoc.setAccelerator(SWT.SHIFT + SWT.MOD1 + 'C');
			mnCopyDoc.setImage(iconCopyMultiple16x16);
			mnCopyDoc.addSelectionListener(new SelectionAdapter()
			{
				public void widgetSelected(SelectionEvent e)
				{
					copyDocumentsToClipboard();
				}
				});
		}

		if(activateExport)
		{
			new MenuItem(menu, SWT.SEPARATOR);
			
			MenuItem mnExportDocs = new AccMenuItem(menu, SWT.PUSH);
			mnExportDocs.setText("Export Documents");
			mnExportDocs.setImage(iconBlank16x16);
			mnExportDocs.addSelectionListener(new SelectionAdapter()
			{
				public void widgetSelected(SelectionEvent e)
				{
					exportDocuments();
				}
			});
		}
	}

	/**
	 * Returns true only when an export operation has been created and handed to the controller; a
	 * cancelled dialog, a declined warning or an empty selection returns false.
	 */
	public boolean exportDocuments()
	{
		// With nothing cached and no cursor left, there is nothing to export.
		if (pageCache.isEmpty() && cursor == null)
		{
			MessageDialog.openWarning(getShell(), "Warning",
					"No documents to export.");
			return false;
		}

		if(exportText.isEmpty())
		{
			exportText = "Export Query Result";
		}

		ExportWizard wizard = new ExportWizard(connectionManager, null, null,
						"", "", () -> null);
		wizard.setSourceText(exportText);
		wizard.setResultExportMode(true);
		// The wizard's sample comes from the first 50 cached documents only.
		wizard.setSampleDocs(pageCache.getPage(0, 50));
		wizard.showSkipAndLimit(false);

		// Selecting more than one item preselects the selected-documents source in the wizard.
		if(docsView.getSelectionCount() > 1) {
			wizard.setPreselectSelectedDocs(true);
		}

		WizardDialog dlg = new ExportWizardDialog(getShell(), wizard);
		dlg.setPageSize(SwtUtils.logical2PhysicalX(700), SwtUtils.logical2PhysicalY(300));
		if(dlg.open() != Window.OK)
		{
			return false;
		}

		ExportOptions options = wizard.getOptions();
		ExportSource source = wizard.getExportSource();

		// Any source other than the selection consumes the live cursor, so the user must confirm
		// first.
		if (source != ExportSource.SELECTED_DOCS)
		{
			if (!MessageDialog.openQuestion(getShell(), "Warning",
						"Exporting all result documents will use the live cursor from "
									+ "the current query and clear the results tab. "
									+ "You will have to re-execute your query in that case "
									+ "to see the results again. \n\nProceed?"))
			{
				return false;
			}
		}

		String selection =	(source == ExportSource.SELECTED_DOCS) ? "Selected documents: " : "";
		int operationFeedbackMode = BackgroundOperation.CANCELABLE | BackgroundOperation.PROGRESS;
		// While a cursor remains, the total is unknown, so progress is shown without a total.
		if (cursor != null)
		{
			operationFeedbackMode = BackgroundOperation.CANCELABLE | BackgroundOperation.PROGRESS_UNKNOWN_TOTAL;
		}

		BackgroundOperation op;

		if (options.getTarget() == ExportContainer.FILE)
		{
			ExportOptions.FileOptions fileOptions = options.getFileOptions();
			op = backgroundOperationController.createBackgroundOperation(null, null, null,
							"Export Documents",	operationFeedbackMode,
							new String[] { String.format("Source: %s", selection + exportText),
									String.format("Target: %s", fileOptions.filePath) });
			if (source == ExportSource.CURRENT_RESULT)
			{
				// The controller gets the cached documents together with the cursor and returns
				// the task id that is tied to the operation.
				currentTaskId = docsViewController.exportDocumentsToFile(pageCache.getCache(),
								op, fileOptions.format, fileOptions.filePath, cursor,
								fileOptions.formatOptions);
				op.setTaskId(currentTaskId);
			}
			else if(source == ExportSource.SELECTED_DOCS)
			{
				List<Field> selFields = docsView.getSelectedFields();
				// With no selected fields, this returns false and nothing is passed to the
				// controller.
				if (selFields == null || selFields.size() < 1) return false;
				currentTaskId = docsViewController.exportSelectedDocumentsToFile(selFields, op, fileOptions.filePath,
							fileOptions.format, fileOptions.formatOptions);
				op.setTaskId(currentTaskId);
			}
		}
		else if (options.getTarget() == ExportContainer.COLLECTION)
		{
			ExportOptions.CollectionOptions collectionOptions = options.getCollectionOptions();
			op = backgroundOperationController.createBackgroundOperation(null, null, null,
					"Export Documents", operationFeedbackMode,
					new String[]{String.format("Source: %s", selection + exportText),
							String.format("Target: %s @ %s", collectionOptions.targetDatabase,
									collectionOptions.targetCollection)});
			if (source == ExportSource.CURRENT_RESULT)
			{
				currentTaskId = docsViewController.exportDocumentsToCollection(op,
						pageCache.getCache(), cursor, wizard.getTargetConnection(),
						collectionOptions.targetDatabase, collectionOptions.targetCollection,
						collectionOptions.duplicateIdPolicy, connectionManager);
				op.setTaskId(currentTaskId);
			}
			else if(source == ExportSource.SELECTED_DOCS)
			{
				List<Field> selFields = docsView.getSelectedFields();
				if (selFields == null || selFields.size() < 1) return false;
				currentTaskId = docsViewController.exportSelectedDocumentsToCollection(selFields, op,
						wizard.getTargetConnection(), collectionOptions.targetDatabase,
						collectionOptions.targetCollection,
						collectionOptions.duplicateIdPolicy, connectionManager);
				op.setTaskId(currentTaskId);
			}
		}
		else if (options.getTarget() == ExportContainer.CLIPBOARD)
		{
			ExportOptions.ClipboardOptions clipboardOptions = options.getClipboardOptions();
			op = backgroundOperationController.createBackgroundOperation(null, null, null,
					"Export Documents", operationFeedbackMode,
					new String[]{String.format("Source: %s", selection + exportText),
							String.format("Target: Clipboard")});
			if(source == ExportSource.CURRENT_RESULT)
			{
				currentTaskId = docsViewController.exportDocumentsToClipboard(op,
						pageCache.getCache(), cursor, clipboardOptions.format,
						clipboardOptions.formatOptions, true, getShell());
				op.setTaskId(currentTaskId);
			}
			else if(source == ExportSource.SELECTED_DOCS)
			{
				List<Field> selFields = docsView.getSelectedFields();
				if (selFields == null || selFields.size() < 1) return false;
				currentTaskId = docsViewController.exportSelectedDocumentsToClipboard(op, selFields,
						clipboardOptions.format, clipboardOptions.formatOptions, true, getShell());
				op.setTaskId(currentTaskId);
			}
		}
		else return false;
		
		// After a whole-result export the cursor belongs to the export task; setting the field to
		// null keeps this view from reading from it or closing it.
		if (source != ExportSource.SELECTED_DOCS)
		{
			cursor = null;
		}

		backgroundOperationController.selectOperation(op);
		onExportStarted(source);
		return true;
	}

	public void setExportText(String text)
	{
		this.exportText = text;
	}

	public void setResetFocusControl(Control resetFocusControl)
	{
		this.resetFocusControl = resetFocusControl;
	}

	@Override
	public void showResult(QueryResult result, boolean displayDocsCount)
	{
		// The asyncExec callback can run after the view is disposed, so this returns early in that
		// case.
		if (isDisposed()) return;
		
		super.showResult(result, displayDocsCount);

		// expand the first element if only one document is present.
		if (result != null && result.getDocsContainer().size() == 1) {
			docsView.getDocsTreeView().getTreeViewer().setExpandedState(result.getDocsContainer().getFirst(), true);
		}
		
		// Focus returns to the requested control once, then the request is cleared.
		if (resetFocusControl != null && !resetFocusControl.isDisposed())
		{
			// give focus back to requested control.
			resetFocusControl.setFocus();
			resetFocusControl = null;
		}
	}
	
	/**
	 * The update and remove dialogs are no-ops in this read-only view.
	 */
	public void showUpdateDialog(boolean preselectQuery) {}

	public void showRemoveDialog(boolean preselectQuery) {	}	

	@Override
	public void gotOverallFocus()
	{
		super.gotOverallFocus();
	}

	/**
	 * This editing callback and those below have empty bodies, so edit, add, delete and paste
	 * requests do nothing in this view.
	 */
	public void addNewValue(Field root, List<Field> fieldPath, int pathOffset, String fieldName,
								FieldType type, Object value, MultiWriteOption multiWriteOption)
	{
	}

	public void updateFieldName(Field field, String newName)
	{
		
	}

	public void updateFieldValue(Field field, FieldType newType, Object newValue)
	{
		
	}

	public void refreshDocument()
	{
	}

	public void toggleQueryBuilder()
	{
	}

	public void addDocument()
	{
	}

	public void deleteDocument()
	{
	}

	public void addKey()
	{
	}

	public void renameKey()
	{
	}

	public void removeField()
	{
	}

	public void removeMultipleItems()
	{
	}

	public void pasteDocuments()
	{
	}

	public void editValue()
	{
	}

	public void editDocumentJson()
	{
	}

	public void addNewValue()
	{
	}

	public void addElementInTableView()
	{
	}

	public void addTableColumn()
	{
	}

	public void selectionChanged()
	{
		
	}
}
