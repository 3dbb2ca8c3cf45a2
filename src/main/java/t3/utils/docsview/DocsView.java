package t3.utils.docsview;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.function.BiFunction;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ColumnViewerEditor;
import org.eclipse.jface.viewers.ColumnViewerEditorActivationEvent;
import org.eclipse.jface.viewers.ColumnViewerEditorActivationStrategy;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.TreeViewerColumn;
import org.eclipse.jface.viewers.TreeViewerEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.Text;

import t3.utils.DBValueConverter;
import t3.utils.document.ArrayField;
import t3.utils.document.Document;
import t3.utils.document.Field;
import t3.utils.document.FieldType;
import t3.utils.document.ObjectField;
import t3.utils.properties.AppProperties;
import t3.utils.swt.SwtUtils;

/**
 * Shows a page of documents as a tree of fields (key, value, type), as a table with one row per
 * document and one column per top-level field, or as JSON text. Sorting the table by a column
 * uses the given comparator. Unless read-only, a value or key is edited in the tree by a double
 * click, and the edit goes to the container.
 */
public class DocsView extends Composite
{
	/**
	 * Which items the popup menu offers for the current selection.
	 */
	public static class MenuItemStates
	{
		/** A single item is selected. */
		public boolean mnCollectionCopyValue;
		/** Several items are selected. */
		public boolean mnCollectionCopyMultiple;
	}

	/**
	 * The tree of documents and their fields.
	 */
	public class DocsTreeView extends Composite
	{
		private final TreeViewer treeViewer;
		private final TreeViewerColumn colKey;
		private final TreeViewerColumn colValue;

		DocsTreeView(Composite parent)
		{
			super(parent, SWT.NONE);
			setLayout(new org.eclipse.swt.layout.FillLayout());
			treeViewer = new TreeViewer(this, SWT.MULTI | SWT.FULL_SELECTION | SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL);
			treeViewer.getTree().setHeaderVisible(true);
			treeViewer.getTree().setLinesVisible(true);
			treeViewer.setContentProvider(new FieldTreeContentProvider());

			colKey = createTreeColumn("Key", 250, f -> keyText(f));
			colValue = createTreeColumn("Value", 300, f -> valueText(f));
			createTreeColumn("Type", 120, f -> String.valueOf(f.getType()));
		}

		public TreeViewer getTreeViewer()
		{
			return treeViewer;
		}

		private TreeViewerColumn createTreeColumn(String title, int width, java.util.function.Function<Field, String> text)
		{
			TreeViewerColumn col = new TreeViewerColumn(treeViewer, SWT.LEFT);
			col.getColumn().setText(title);
			col.getColumn().setWidth(SwtUtils.logical2PhysicalX(width));
			col.getColumn().setMoveable(true);
			col.setLabelProvider(new ColumnLabelProvider()
			{
				@Override
				public String getText(Object element)
				{
					return (element instanceof Field) ? text.apply((Field) element) : "";
				}
			});
			return col;
		}
	}

	private static class FieldTreeContentProvider implements ITreeContentProvider
	{
		@Override
		public Object[] getElements(Object input)
		{
			return (input instanceof List) ? ((List<?>) input).toArray() : new Object[0];
		}

		@Override
		public Object[] getChildren(Object element)
		{
			if (element instanceof ArrayField) return ((ArrayField) element).getElements().toArray();
			if (element instanceof ObjectField) return ((ObjectField) element).getFields().toArray();
			return new Object[0];
		}

		@Override
		public Object getParent(Object element)
		{
			return (element instanceof Field) ? ((Field) element).getParent() : null;
		}

		@Override
		public boolean hasChildren(Object element)
		{
			return getChildren(element).length > 0;
		}
	}

	private final DocsViewContainer container;
	private final DBValueConverter valueConverter;
	private final BiFunction<FieldType, Composite, CellEditor> cellEditorFactory;
	private final DocsTableViewComparator comparator;
	private final StackLayout stackLayout = new StackLayout();
	private final DocsTreeView treeView;
	private final Composite tableArea;
	private final TableViewer tableViewer;
	private final Text jsonText;
	private AppProperties.CollectionView currentView = AppProperties.CollectionView.TREE;
	private List<Document> documents = new ArrayList<>();
	private StructuredViewer activeViewer;

	/**
	 * @param container          receives selection changes and edits
	 * @param valueConverter     gives the text of the values
	 * @param cellEditorFactory  gives the editor of a value of a type; null lets no value be
	 *                           edited
	 * @param comparator         sorts the table
	 */
	public DocsView(Composite parent, DocsViewContainer container, DBValueConverter valueConverter,
				BiFunction<FieldType, Composite, CellEditor> cellEditorFactory, DocsTableViewComparator comparator)
	{
		super(parent, SWT.NONE);
		this.container = container;
		this.valueConverter = valueConverter;
		this.cellEditorFactory = cellEditorFactory;
		this.comparator = comparator;
		setLayout(stackLayout);

		treeView = new DocsTreeView(this);

		tableArea = new Composite(this, SWT.NONE);
		tableArea.setLayout(new org.eclipse.swt.layout.FillLayout());
		tableViewer = new TableViewer(tableArea, SWT.MULTI | SWT.FULL_SELECTION | SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL);
		tableViewer.getTable().setHeaderVisible(true);
		tableViewer.getTable().setLinesVisible(true);
		tableViewer.setContentProvider(ArrayContentProvider.getInstance());
		if (comparator != null)
		{
			tableViewer.setComparator(comparator);
		}

		jsonText = new Text(this, SWT.MULTI | SWT.READ_ONLY | SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL);

		treeView.getTreeViewer().addSelectionChangedListener(e -> container.selectionChanged());
		tableViewer.addSelectionChangedListener(e -> container.selectionChanged());
	}

	/**
	 * Sets up editing and shows the initial view.
	 *
	 * @param isReadOnly if true, nothing can be edited in place
	 */
	public void init(boolean isReadOnly, AppProperties.CollectionView initView)
	{
		if (!isReadOnly)
		{
			addTreeEditing();
		}
		showView(initView);
	}

	public void registerFocusListener(FocusListener listener)
	{
		for (Control c : getViewControls())
		{
			c.addFocusListener(listener);
		}
	}

	/**
	 * @return the controls that show the documents, one per kind of view
	 */
	public Control[] getViewControls()
	{
		return new Control[] { treeView.getTreeViewer().getControl(), tableViewer.getControl(), jsonText };
	}

	public DocsTreeView getDocsTreeView()
	{
		return treeView;
	}

	public void showView(AppProperties.CollectionView view)
	{
		currentView = view;
		if (view == AppProperties.CollectionView.TABLE)
		{
			activeViewer = tableViewer;
			stackLayout.topControl = tableArea;
		}
		else if (view == AppProperties.CollectionView.JSON)
		{
			activeViewer = null;
			stackLayout.topControl = jsonText;
			refreshJsonText();
		}
		else
		{
			activeViewer = treeView.getTreeViewer();
			stackLayout.topControl = treeView;
		}
		layout(true, true);
	}

	/**
	 * Shows these documents in both views.
	 */
	public void setDocuments(List<Document> docs)
	{
		documents = new ArrayList<>(docs);
		treeView.getTreeViewer().setInput(documents);
		rebuildTableColumns();
		tableViewer.setInput(documents);
		refreshJsonText();
	}

	public void refresh()
	{
		treeView.getTreeViewer().refresh();
		rebuildTableColumns();
		tableViewer.refresh();
		refreshJsonText();
	}

	/**
	 * The JSON text is made only while it is shown.
	 */
	private void refreshJsonText()
	{
		if (currentView != AppProperties.CollectionView.JSON) return;
		StringBuilder text = new StringBuilder();
		for (Document doc : documents)
		{
			if (text.length() > 0) text.append('\n');
			text.append(valueConverter.getJsonSerializer().serialize(doc).text);
		}
		jsonText.setText(text.toString());
	}

	/**
	 * Shows the field's value, name and children anew.
	 */
	public void refreshField(Field field)
	{
		treeView.getTreeViewer().refresh(field, true);
		Document root = field.getDocRoot();
		if (root != null)
		{
			rebuildTableColumns();
			tableViewer.refresh(root, true);
		}
		refreshJsonText();
	}

	public void refreshDocument(Document doc)
	{
		refreshField(doc);
	}

	/**
	 * Puts newDoc where oldDoc is shown, keeping it expanded if oldDoc was.
	 */
	public void replaceDocument(Document oldDoc, Document newDoc)
	{
		for (int i = 0; i < documents.size(); i++)
		{
			if (documents.get(i) == oldDoc)
			{
				boolean isExpanded = treeView.getTreeViewer().getExpandedState(oldDoc);
				documents.set(i, newDoc);
				refresh();
				treeView.getTreeViewer().setExpandedState(newDoc, isExpanded);
				return;
			}
		}
	}

	public int getSelectionCount()
	{
		return getSelectedFields().size();
	}

	/**
	 * @return the selected fields of the view shown; in the table these are documents, in the
	 *         JSON text there are none
	 */
	public List<Field> getSelectedFields()
	{
		List<Field> fields = new ArrayList<>();
		if (activeViewer == null) return fields;
		for (Object o : ((IStructuredSelection) activeViewer.getSelection()).toList())
		{
			if (o instanceof Field) fields.add((Field) o);
		}
		return fields;
	}

	public MenuItemStates getMenuItemStates()
	{
		int n = getSelectionCount();
		MenuItemStates states = new MenuItemStates();
		states.mnCollectionCopyValue = (n == 1);
		states.mnCollectionCopyMultiple = (n > 1);
		return states;
	}

	private String keyText(Field field)
	{
		Field parent = field.getParent();
		// array elements are named by their index
		return (parent instanceof ArrayField) ? "[" + field.getName() + "]" : field.getName();
	}

	private String valueText(Field field)
	{
		return valueConverter.convertToDisplayString(field);
	}

	/**
	 * One column per top-level field name found in the documents, in order of appearance, the
	 * id first.
	 */
	private void rebuildTableColumns()
	{
		LinkedHashSet<String> names = new LinkedHashSet<>();
		String idName = null;
		for (Document doc : documents)
		{
			Field id = doc.getIdField();
			if (idName == null && id != null)
			{
				idName = id.getName();
				names.add(idName);
			}
			for (Field f : doc.getFields())
			{
				names.add(f.getName());
			}
		}
		List<String> current = new ArrayList<>();
		for (TableColumn c : tableViewer.getTable().getColumns())
		{
			current.add(c.getText());
		}
		if (current.equals(new ArrayList<>(names))) return;

		tableViewer.getTable().setRedraw(false);
		for (TableColumn c : tableViewer.getTable().getColumns())
		{
			c.dispose();
		}
		for (String name : names)
		{
			createTableColumn(name, Objects.equals(name, idName) ? DocsTableViewComparator.ColumnType.ID_FIELD : DocsTableViewComparator.ColumnType.FIELD);
		}
		tableViewer.getTable().setRedraw(true);
	}

	private void createTableColumn(String name, DocsTableViewComparator.ColumnType columnType)
	{
		TableViewerColumn col = new TableViewerColumn(tableViewer, SWT.LEFT);
		col.getColumn().setText(name);
		col.getColumn().setWidth(SwtUtils.logical2PhysicalX(150));
		col.getColumn().setMoveable(true);
		col.setLabelProvider(new ColumnLabelProvider()
		{
			@Override
			public String getText(Object element)
			{
				Field f = (element instanceof Field) ? ((Field) element).getField(name) : null;
				return (f == null) ? "" : valueText(f);
			}
		});
		if (comparator == null) return;
		col.getColumn().addListener(SWT.Selection, e ->
		{
			DocsTableViewComparator.SortInfo curr = comparator.getSortInfo();
			// Each click on the same column goes ascending, descending, unsorted.
			int direction = SWT.DOWN;
			if (Objects.equals(curr.colName, name))
			{
				direction = (curr.direction == SWT.DOWN) ? SWT.UP : (curr.direction == SWT.UP) ? SWT.NONE : SWT.DOWN;
			}
			comparator.setSortInfo(new DocsTableViewComparator.SortInfo(direction, columnType, name, Collections.emptyList()));
			tableViewer.getTable().setSortColumn(direction == SWT.NONE ? null : col.getColumn());
			tableViewer.getTable().setSortDirection(direction);
			tableViewer.refresh();
		});
	}

	/**
	 * A double click (or F2) edits the key or the value of a field in the tree. Keys of documents
	 * and array elements, and values of objects and arrays, are not edited here.
	 */
	private void addTreeEditing()
	{
		TreeViewer treeViewer = treeView.getTreeViewer();
		ColumnViewerEditorActivationStrategy activation = new ColumnViewerEditorActivationStrategy(treeViewer)
		{
			@Override
			protected boolean isEditorActivationEvent(ColumnViewerEditorActivationEvent event)
			{
				return event.eventType == ColumnViewerEditorActivationEvent.MOUSE_DOUBLE_CLICK_SELECTION
							|| event.eventType == ColumnViewerEditorActivationEvent.PROGRAMMATIC
							|| (event.eventType == ColumnViewerEditorActivationEvent.KEY_PRESSED && event.keyCode == SWT.F2);
			}
		};
		TreeViewerEditor.create(treeViewer, activation, ColumnViewerEditor.TABBING_HORIZONTAL | ColumnViewerEditor.KEYBOARD_ACTIVATION);

		treeView.colKey.setEditingSupport(new EditingSupport(treeViewer)
		{
			@Override
			protected boolean canEdit(Object element)
			{
				Field f = (Field) element;
				return !(f instanceof Document) && !(f.getParent() instanceof ArrayField);
			}

			@Override
			protected CellEditor getCellEditor(Object element)
			{
				return new TextCellEditor(treeViewer.getTree());
			}

			@Override
			protected Object getValue(Object element)
			{
				return ((Field) element).getName();
			}

			@Override
			protected void setValue(Object element, Object value)
			{
				Field f = (Field) element;
				String newName = String.valueOf(value);
				if (!newName.isEmpty() && !newName.equals(f.getName()))
				{
					container.updateFieldName(f, newName);
				}
			}
		});

		if (cellEditorFactory == null) return;
		treeView.colValue.setEditingSupport(new EditingSupport(treeViewer)
		{
			@Override
			protected boolean canEdit(Object element)
			{
				return !(element instanceof ObjectField) && !(element instanceof ArrayField);
			}

			@Override
			protected CellEditor getCellEditor(Object element)
			{
				return cellEditorFactory.apply(((Field) element).getType(), treeViewer.getTree());
			}

			@Override
			protected Object getValue(Object element)
			{
				return ((Field) element).getValue();
			}

			@Override
			protected void setValue(Object element, Object value)
			{
				Field f = (Field) element;
				if (value != null && !value.equals(f.getValue()))
				{
					container.updateFieldValue(f, f.getType(), value);
				}
			}
		});
	}
}
