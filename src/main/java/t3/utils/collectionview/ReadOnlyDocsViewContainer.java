package t3.utils.collectionview;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

import t3.utils.docsview.DocsView;
import t3.utils.docsview.DocsViewContainer;
import t3.utils.document.Field;
import t3.utils.document.FieldType;
import t3.utils.gui.AccMenuItem;
import t3.utils.properties.AppProperties;
import t3.utils.swt.DpiGridDataFactory;
import t3.utils.swt.DpiGridLayoutFactory;

/**
 * A docs-view container whose documents are only read, shown in a tree under a navigation bar
 * and above a status bar; it takes no edits.
 */
public abstract class ReadOnlyDocsViewContainer extends DocsViewContainer
{
	protected ReadOnlyDocsViewContainer(Composite parent, CollectionViewerApp controller)
	{
		super(parent, SWT.NONE, controller.createDBValueConverter());
		backgroundOperationController = controller.getBackgroundOperationController();
		docsViewController = controller.getDocsViewController();
		setLayout(DpiGridLayoutFactory.swtDefaults().numColumns(1).spacing(0, 0).margins(0, 0).create());
	}

	/**
	 * Adds the navigation bar, the documents tree with its pop-up menu and the status bar below the controls there already.
	 */
	protected void createDocsView(CollectionViewerApp controller)
	{
		createNavigationBar(this, true);
		docsView = new DocsView(this, this, valueConverter, null, controller.createColComparator());
		docsView.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).grab(true, true).create());
		docsView.init(true, AppProperties.CollectionView.TREE);
		docsView.registerFocusListener(focusAdapter);
		setViewSelection(AppProperties.CollectionView.TREE);
		addPopupHandler();
		createBottomStatusBar();
	}

	protected static void addItem(Menu menu, String text, int accelerator, Runnable action)
	{
		MenuItem item = new AccMenuItem(menu, SWT.PUSH);
		item.setText(text);
		item.setAccelerator(accelerator);
		item.addListener(SWT.Selection, e -> action.run());
	}

	@Override
	public void selectionChanged()
	{
	}

	@Override
	public void updateFieldValue(Field field, FieldType newType, Object newValue)
	{
	}

	@Override
	public void updateFieldName(Field field, String newName)
	{
	}
}
