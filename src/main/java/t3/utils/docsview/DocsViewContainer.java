package t3.utils.docsview;

import com.google.common.base.Strings;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.ProgressBar;

import t3.utils.DBValueConverter;
import t3.utils.QueryResult;
import t3.utils.backgroundoperationui.BackgroundOperationController;
import t3.utils.document.ArrayField;
import t3.utils.document.Document;
import t3.utils.document.Field;
import t3.utils.document.FieldType;
import t3.utils.document.ObjectField;
import t3.utils.export.ExportSource;
import t3.utils.gui.ImageSource;
import t3.utils.properties.AppProperties;
import t3.utils.swt.DpiGridDataFactory;
import t3.utils.swt.DpiGridLayoutFactory;

/**
 * Base of the views that show a result of documents page by page: a navigation bar (first,
 * previous, next and last page, page size, tree or table), the {@link DocsView}, a status bar
 * with progress and Cancel, a popup menu and copying to the clipboard. The documents read so far
 * are kept in a page cache; a subclass reads the pages that are not cached.
 */
public abstract class DocsViewContainer extends Composite implements DocsViewControllerCallback
{
	private static final String[] PAGE_SIZES = { "10", "20", "50", "100", "200", "500", "1000" };

	protected static final int DEFAULT_PAGE_SIZE = 50;

	/**
	 * The documents read so far, by their index in the result.
	 */
	public static class PageCache
	{
		private final TreeMap<Integer, Document> docs = new TreeMap<>();
		// Set once the end of the result is known: no document follows the last one cached.
		private boolean isComplete = false;

		public boolean isEmpty()
		{
			return docs.isEmpty();
		}

		public void clear()
		{
			docs.clear();
			isComplete = false;
		}

		public void put(int firstDocIndex, List<Document> page)
		{
			for (int i = 0; i < page.size(); i++)
			{
				docs.put(firstDocIndex + i, page.get(i));
			}
		}

		void setComplete(boolean isComplete)
		{
			this.isComplete = isComplete;
		}

		/**
		 * @return the index after the last document cached
		 */
		public int getEndIndex()
		{
			return docs.isEmpty() ? 0 : docs.lastKey() + 1;
		}

		/**
		 * @return how many documents of the page, from the first one not cached to the page's
		 *         end, are still to be read
		 */
		public int getNumberOfMissingDocs(int pageStartIndex, int pageSize)
		{
			int end = pageStartIndex + pageSize;
			if (isComplete) end = Math.min(end, getEndIndex());
			for (int i = pageStartIndex; i < end; i++)
			{
				if (!docs.containsKey(i)) return pageStartIndex + pageSize - i;
			}
			return 0;
		}

		public boolean hasFullPage(int pageStartIndex, int pageSize)
		{
			return getNumberOfMissingDocs(pageStartIndex, pageSize) == 0;
		}

		/**
		 * @return the cached documents from the page's start up to its end or the first one
		 *         missing
		 */
		public List<Document> getPage(int pageStartIndex, int pageSize)
		{
			List<Document> page = new ArrayList<>();
			for (int i = pageStartIndex; i < pageStartIndex + pageSize && docs.containsKey(i); i++)
			{
				page.add(docs.get(i));
			}
			return page;
		}

		/**
		 * @return all cached documents in result order
		 */
		public List<Document> getCache()
		{
			return new ArrayList<>(docs.values());
		}

		void replace(Document oldDoc, Document newDoc)
		{
			for (Map.Entry<Integer, Document> e : docs.entrySet())
			{
				if (e.getValue() == oldDoc) e.setValue(newDoc);
			}
		}
	}

	protected BackgroundOperationController backgroundOperationController;
	protected DocsViewController docsViewController;
	protected DocsView docsView;
	protected final DBValueConverter valueConverter;
	protected final PageCache pageCache = new PageCache();
	protected int currPageSize = DEFAULT_PAGE_SIZE;
	protected int currPageStartIndex = 0;
	protected int currentTaskId = 0;
	protected boolean isCancelableOp = false;

	/**
	 * How long the last read took; null while a read runs.
	 */
	protected Duration duration;

	protected final Image iconCopy16x16 = ImageSource.getImage("/t3/utils/docsview/icons/copy-16.png");
	protected final Image iconBlank16x16 = ImageSource.getImage("/t3/utils/docsview/icons/blank-16.png");
	protected final Image iconCopyMultiple16x16 = ImageSource.getImage("/t3/utils/docsview/icons/copy-multiple-16.png");

	protected final FocusListener focusAdapter = new FocusAdapter()
	{
		@Override
		public void focusGained(FocusEvent e)
		{
			gotOverallFocus();
		}
	};

	private final Display display;
	// The cursor the last result left open, if more documents follow.
	private Object resultCursor = null;
	private Instant operationStart = Instant.now();

	private Button btnFirst;
	private Button btnPrevious;
	private Button btnNext;
	private Button btnLast;
	private Label lblPage;
	private Combo cmbPageSize;
	private Button btnTreeView;
	private Button btnTableView;
	private Button btnJsonView;

	private Label lblStatus;
	private ProgressBar progressBar;
	private Label lblProgress;
	private Button btnCancel;

	public DocsViewContainer(Composite parent, int style, DBValueConverter valueConverter)
	{
		super(parent, style);
		this.display = parent.getDisplay();
		this.valueConverter = valueConverter;
	}

	/**
	 * Reads the page, from the cache or else from the result, and shows it.
	 */
	public abstract void retrievePage(int pageStartIndex, int pageSize);

	/**
	 * The user cancelled the running operation.
	 */
	protected abstract void cancelTask();

	/**
	 * Fills the popup menu, emptied before each showing, for the current selection.
	 */
	protected abstract void fillPopupMenu(Menu menu, DocsView.MenuItemStates states);

	public abstract void selectionChanged();

	/**
	 * A value was edited in the view.
	 */
	public abstract void updateFieldValue(Field field, FieldType newType, Object newValue);

	/**
	 * A key was renamed in the view.
	 */
	public abstract void updateFieldName(Field field, String newName);

	/**
	 * Called when a control of the view gains the focus.
	 */
	public void gotOverallFocus()
	{
	}

	/**
	 * Creates the bar with the page buttons and the page size.
	 *
	 * @param isShowViewSelection if true, the bar also lets the user pick tree, table or JSON
	 */
	protected void createNavigationBar(Composite parent, boolean isShowViewSelection)
	{
		Composite bar = new Composite(parent, SWT.NONE);
		bar.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).grab(true, false).create());
		bar.setLayout(DpiGridLayoutFactory.swtDefaults().numColumns(isShowViewSelection ? 11 : 8).equalWidth(false).margins(2, 2).create());

		btnFirst = createNavButton(bar, "|<", "First page", () -> retrievePage(0, currPageSize));
		btnPrevious = createNavButton(bar, "<", "Previous page", () -> retrievePage(Math.max(0, currPageStartIndex - currPageSize), currPageSize));
		lblPage = new Label(bar, SWT.CENTER);
		lblPage.setLayoutData(DpiGridDataFactory.swtDefaults().hint(120, SWT.DEFAULT).create());
		btnNext = createNavButton(bar, ">", "Next page", () -> retrievePage(currPageStartIndex + currPageSize, currPageSize));
		btnLast = createNavButton(bar, ">|", "Last page", this::retrieveLastPage);

		new Label(bar, SWT.NONE).setText("Page size:");
		cmbPageSize = new Combo(bar, SWT.DROP_DOWN | SWT.READ_ONLY);
		cmbPageSize.setItems(PAGE_SIZES);
		cmbPageSize.setText(String.valueOf(currPageSize));
		cmbPageSize.addListener(SWT.Selection, e ->
		{
			currPageSize = Integer.parseInt(cmbPageSize.getText());
			retrievePage(currPageStartIndex, currPageSize);
		});

		Label spacer = new Label(bar, SWT.NONE);
		spacer.setLayoutData(DpiGridDataFactory.swtDefaults().grab(true, false).create());

		if (isShowViewSelection)
		{
			btnTreeView = new Button(bar, SWT.RADIO);
			btnTreeView.setText("Tree");
			btnTreeView.addListener(SWT.Selection, e -> onViewSelected(btnTreeView, AppProperties.CollectionView.TREE));
			btnTableView = new Button(bar, SWT.RADIO);
			btnTableView.setText("Table");
			btnTableView.addListener(SWT.Selection, e -> onViewSelected(btnTableView, AppProperties.CollectionView.TABLE));
			btnJsonView = new Button(bar, SWT.RADIO);
			btnJsonView.setText("JSON");
			btnJsonView.addListener(SWT.Selection, e -> onViewSelected(btnJsonView, AppProperties.CollectionView.JSON));
		}
		enableNavigation(true);
	}

	private Button createNavButton(Composite bar, String text, String toolTip, Runnable action)
	{
		Button btn = new Button(bar, SWT.PUSH);
		btn.setText(text);
		btn.setToolTipText(toolTip);
		btn.addListener(SWT.Selection, e -> action.run());
		return btn;
	}

	private void onViewSelected(Button btn, AppProperties.CollectionView view)
	{
		if (btn.getSelection() && docsView != null)
		{
			docsView.showView(view);
		}
	}

	/**
	 * Shows the last page: by default the last one cached, once the end of the result is known.
	 */
	protected void retrieveLastPage()
	{
		retrievePage(Math.max(0, (pageCache.getEndIndex() - 1) / currPageSize * currPageSize), currPageSize);
	}

	/**
	 * @return true if {@link #retrieveLastPage()} can read the last page before the end of the
	 *         result is known
	 */
	protected boolean canReadLastPage()
	{
		return false;
	}

	/**
	 * Shows the documents as a tree, a table or JSON.
	 */
	protected void setViewSelection(AppProperties.CollectionView view)
	{
		if (btnTreeView != null)
		{
			btnTreeView.setSelection(view == AppProperties.CollectionView.TREE);
			btnTableView.setSelection(view == AppProperties.CollectionView.TABLE);
			btnJsonView.setSelection(view == AppProperties.CollectionView.JSON);
		}
		docsView.showView(view);
	}

	/**
	 * Creates the status bar: the status, the progress and the Cancel button of an operation.
	 */
	protected void createBottomStatusBar()
	{
		Composite bar = new Composite(this, SWT.NONE);
		bar.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).grab(true, false).create());
		bar.setLayout(DpiGridLayoutFactory.swtDefaults().numColumns(4).equalWidth(false).margins(2, 2).create());

		lblStatus = new Label(bar, SWT.NONE);
		lblStatus.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).grab(true, false).create());
		lblProgress = new Label(bar, SWT.NONE);
		lblProgress.setLayoutData(DpiGridDataFactory.swtDefaults().hint(150, SWT.DEFAULT).create());
		progressBar = new ProgressBar(bar, SWT.SMOOTH);
		progressBar.setLayoutData(DpiGridDataFactory.swtDefaults().hint(150, SWT.DEFAULT).create());
		btnCancel = new Button(bar, SWT.PUSH);
		btnCancel.setText("Cancel");
		btnCancel.addListener(SWT.Selection, e ->
		{
			if (isCancelableOp) cancelTask();
		});
		setBusy(false);
	}

	private void setBusy(boolean isBusy)
	{
		if (progressBar == null) return;
		progressBar.setSelection(0);
		progressBar.setVisible(isBusy);
		btnCancel.setVisible(isBusy);
		lblProgress.setText("");
	}

	/**
	 * Adds the popup menu, filled by {@link #fillPopupMenu}, and the copy keys of its items to
	 * the controls of the docs view.
	 */
	protected void addPopupHandler()
	{
		for (Control control : docsView.getViewControls())
		{
			Menu menu = new Menu(control);
			menu.addListener(SWT.Show, e ->
			{
				for (MenuItem item : menu.getItems())
				{
					item.dispose();
				}
				fillPopupMenu(menu, docsView.getMenuItemStates());
			});
			control.setMenu(menu);
			control.addListener(SWT.KeyDown, this::onKeyDown);
		}
	}

	/**
	 * Ctrl+C copies the value as text (the items, when several are selected), Shift+Alt+C the
	 * value, Ctrl+Alt+C the field and Shift+Ctrl+C the documents.
	 */
	private void onKeyDown(Event e)
	{
		if (e.keyCode != 'c') return;
		int mods = e.stateMask & SWT.MODIFIER_MASK;
		boolean isSingle = docsView.getSelectionCount() == 1;
		if (mods == SWT.MOD1)
		{
			copySelectionToClipboard(isSingle ? CopyFormat.VALUE_AS_TEXT : CopyFormat.FIELD);
		}
		else if (mods == (SWT.SHIFT | SWT.ALT) && isSingle)
		{
			copySelectionToClipboard(CopyFormat.VALUE);
		}
		else if (mods == (SWT.MOD1 | SWT.ALT) && isSingle)
		{
			copySelectionToClipboard(CopyFormat.FIELD);
		}
		else if (mods == (SWT.SHIFT | SWT.MOD1))
		{
			copyDocumentsToClipboard();
		}
		else return;
		e.doit = false;
	}

	/**
	 * Copies the selected field in the format, or several selected items as JSON.
	 */
	protected void copySelectionToClipboard(CopyFormat format)
	{
		List<Field> selection = docsView.getSelectedFields();
		if (selection.isEmpty()) return;
		String text = (selection.size() == 1) ? docsViewController.copySelectedFieldToClipboard(this, selection.get(0), format)
					: docsViewController.copyMultipleItemsToClipboard(this, selection);
		setClipboardText(text);
	}

	/**
	 * Copies the documents of the selected items as JSON.
	 */
	protected void copyDocumentsToClipboard()
	{
		List<Field> selection = docsView.getSelectedFields();
		if (selection.isEmpty()) return;
		List<Field> docs = new ArrayList<>(docsViewController.extractSelectedDocuments(selection));
		setClipboardText(docsViewController.copyMultipleItemsToClipboard(this, docs));
	}

	private void setClipboardText(String text)
	{
		if (text == null)
		{
			showErrorMessage("Copy", "The selection could not be copied.");
			return;
		}
		if (text.isEmpty()) return;
		Clipboard clipboard = new Clipboard(display);
		try
		{
			clipboard.setContents(new Object[] { text }, new Transfer[] { TextTransfer.getInstance() });
		}
		finally
		{
			clipboard.dispose();
		}
	}

	/**
	 * An export has started; exporting the whole result takes its cursor, so the result is
	 * cleared.
	 */
	protected void onExportStarted(ExportSource source)
	{
		if (source == ExportSource.CURRENT_RESULT)
		{
			clearPreviousQuery();
		}
	}

	/**
	 * Forgets the result shown and its cached documents.
	 */
	protected void clearPreviousQuery()
	{
		pageCache.clear();
		resultCursor = null;
		currPageStartIndex = 0;
		docsView.setDocuments(Collections.emptyList());
		lblPage.setText("");
		enableNavigation(true);
	}

	/**
	 * @return true if no document follows the ones cached
	 */
	protected boolean isEOF()
	{
		return resultCursor == null;
	}

	/**
	 * Shows the cached documents of the page.
	 */
	protected void displayCachedPage(int pageStartIndex, int pageSize)
	{
		currPageStartIndex = pageStartIndex;
		currPageSize = pageSize;
		List<Document> page = pageCache.getPage(pageStartIndex, pageSize);
		docsView.setDocuments(page);
		lblPage.setText(page.isEmpty() ? "No documents" : (pageStartIndex + 1) + " - " + (pageStartIndex + page.size()));
		lblPage.getParent().layout();
		enableNavigation(true);
	}

	protected void enableNavigation(boolean enable)
	{
		if (btnFirst == null) return;
		boolean hasPrevious = currPageStartIndex > 0;
		boolean hasCachedNext = currPageStartIndex + currPageSize < pageCache.getEndIndex();
		boolean isEOF = isEOF();
		btnFirst.setEnabled(enable && hasPrevious);
		btnPrevious.setEnabled(enable && hasPrevious);
		btnNext.setEnabled(enable && (hasCachedNext || !isEOF));
		btnLast.setEnabled(enable && (isEOF ? hasCachedNext : canReadLastPage()));
		cmbPageSize.setEnabled(enable);
	}

	/**
	 * Shows an operation in the status bar.
	 *
	 * @param isBusy        if true, the progress and the Cancel button are shown
	 * @param isCancelable  whether Cancel stops the operation
	 */
	protected void showOperationStatus(String message, boolean isBusy, boolean isCancelable)
	{
		operationStart = Instant.now();
		duration = null;
		isCancelableOp = isCancelable;
		lblStatus.setText(message);
		setBusy(isBusy);
		lblStatus.getParent().layout();
	}

	@Override
	public boolean isCurrentTask(int taskId)
	{
		return !isDisposed() && taskId == currentTaskId;
	}

	@Override
	public void asyncExecOnUiThread(Runnable runnable)
	{
		if (!display.isDisposed())
		{
			display.asyncExec(runnable);
		}
	}

	@Override
	public void showResult(QueryResult result, boolean displayDocsCount)
	{
		if (result == null) return;
		List<Document> docs = result.getDocsContainer().getDocuments();
		pageCache.put(result.getFirstDocIndex(), docs);
		resultCursor = result.getCursor();
		duration = (result.getDuration() != null) ? result.getDuration() : Duration.between(operationStart, Instant.now());
		if (isEOF())
		{
			pageCache.setComplete(true);
		}
		displayCachedPage(result.getPageStartIndex(), currPageSize);
		if (displayDocsCount)
		{
			lblStatus.setText(docs.size() + " document(s) read in " + duration.toMillis() / 1000.0 + " sec.");
		}
	}

	@Override
	public void operationDone()
	{
		isCancelableOp = false;
		setBusy(false);
	}

	@Override
	public void operationDone(String title, String message)
	{
		operationDone();
		if (!Strings.isNullOrEmpty(message))
		{
			lblStatus.setText(message);
			showInfoMessage(title, message);
		}
	}

	@Override
	public void operationDone(String title, String message, boolean showRefreshOption)
	{
		if (!showRefreshOption)
		{
			operationDone(title, message);
			return;
		}
		operationDone();
		lblStatus.setText(message);
		if (MessageDialog.openQuestion(getShell(), title, message + "\n\nRefresh the view?"))
		{
			refresh();
		}
	}

	@Override
	public void operationFailed(String title, String message)
	{
		operationDone();
		lblStatus.setText(title + " failed.");
		showErrorMessage(title, message);
	}

	@Override
	public void queryFailed(String errMsg)
	{
		operationFailed("Query", errMsg);
		enableNavigation(true);
	}

	@Override
	public void showErrorMessage(String title, String message)
	{
		MessageDialog.openError(getShell(), title, message);
	}

	@Override
	public void showInfoMessage(String title, String message)
	{
		MessageDialog.openInformation(getShell(), title, message);
	}

	@Override
	public void updateProgress(long count, long target)
	{
		boolean isKnownTarget = target > 0 && target < Integer.MAX_VALUE;
		progressBar.setMaximum(isKnownTarget ? (int) target : 100);
		progressBar.setSelection(isKnownTarget ? (int) Math.min(count, target) : 0);
		lblProgress.setText(target < 0 ? "" : count + (isKnownTarget ? " of " + target : ""));
	}

	@Override
	public void updateStatus(String message, int lineIndex)
	{
		lblStatus.setText(message);
	}

	/**
	 * Shows the documents anew; subclasses that can read them again do so.
	 */
	@Override
	public void refresh()
	{
		docsView.refresh();
	}

	@Override
	public void refreshDocument(Document doc)
	{
		docsView.refreshDocument(doc);
	}

	@Override
	public void documentRefreshed(Document oldDoc, Document newDoc)
	{
		pageCache.replace(oldDoc, newDoc);
		docsView.replaceDocument(oldDoc, newDoc);
	}

	@Override
	public void fieldValueUpdated(Field field)
	{
		docsView.refreshField(field);
	}

	@Override
	public void fieldValueUpdateFailed(Field field, Object oldValue, String errMsg)
	{
		field.setValue(oldValue);
		docsView.refreshField(field);
		showErrorMessage("Failed to set value", errMsg);
	}

	@Override
	public void fieldNameUpdateFailed(Field field, String oldName, String errMsg)
	{
		field.setName(oldName);
		docsView.refreshField(field);
		showErrorMessage("Failed to rename field", errMsg);
	}

	@Override
	public void fieldChanged(Field field, FieldChangeType changeType)
	{
		docsView.refreshField(field);
	}

	@Override
	public void docsContainerChanged(QueryResult.DocsContainer docsContainer)
	{
		docsView.refresh();
	}

	@Override
	public void removeField(Field field)
	{
		Field parent = field.getParent();
		if (parent instanceof ArrayField)
		{
			ArrayField array = (ArrayField) parent;
			array.removeElement(array.getElements().indexOf(field));
			array.renumerateElements();
		}
		else if (parent instanceof ObjectField)
		{
			((ObjectField) parent).removeField(field);
		}
		if (parent != null)
		{
			docsView.refreshField(parent);
		}
	}
}
