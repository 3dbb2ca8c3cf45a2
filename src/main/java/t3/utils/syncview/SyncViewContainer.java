/*
 * Compares two MongoDB collections in two panes. A background thread reads every document of both
 * collections and groups them into rows keyed by _id. Each row converts both sides to documents
 * and builds a tree of DiffNodes that marks every field as same, changed, source only or target
 * only. Selecting one row shows its tree on the right. The popup menus hand document, field or
 * array-element copies to the controller; the task id from a document sync is stored, so that
 * isCurrentTask accepts only that sync's callbacks. The controller then calls back to reread a
 * row, relink ids, redraw, or run the whole comparison again.
 */
package t3.utils.syncview;

import com.mongodb.BasicDBObject;
import com.mongodb.DBCollection;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;
import com.mongodb.MongoClient;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.regex.Pattern;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ColumnViewer;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.TreeViewerColumn;
import org.eclipse.jface.viewers.ViewerColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.ProgressBar;

import t3.utils.Daemon3TThread;
import t3.utils.QueryResult;
import t3.utils.QueryResult.DocsContainer;
import t3.utils.StringHelpers;
import t3.utils.connman.Connection;
import t3.utils.docsview.DocsViewControllerCallback;
import t3.utils.docsview.mongodb.DocsViewControllerMongo;
import t3.utils.document.ArrayField;
import t3.utils.document.Document;
import t3.utils.document.Field;
import t3.utils.document.ObjectField;
import t3.utils.mongodb.MongoConverter;
import t3.utils.swt.DpiGridDataFactory;
import t3.utils.swt.DpiGridLayoutFactory;
import t3.utils.swt.SwtUtils;

/**
 * Compares the documents of a source and a target collection, matched by _id. On the left one
 * row per _id with its status; on the right the fields of the selected row, source and target
 * side by side, each difference marked. The popup menus copy documents, fields or array elements
 * from one side to the other through the documents view controller, which calls back here.
 */
public class SyncViewContainer extends Composite implements DocsViewControllerCallback {

	/**
	 * How a document or a field compares between the two sides.
	 */
	enum Difference {
		/**
		 * The colour is the background of rows and cells with that status; SAME has none, so the
		 * viewer's default background shows.
		 */
		SAME("Same", null), CHANGED("Different", new Color(255, 240, 180)), SOURCE_ONLY("Source only", new Color(200, 240, 200)), TARGET_ONLY("Target only",
				new Color(255, 210, 210));

		final String text;
		final Color color;

		Difference(String text, Color color) {
			this.text = text;
			this.color = color;
		}
	}

	/**
	 * A field name found on either side, with the field of each side (null where it is absent).
	 */
	private static class DiffNode {
		/**
		 * Null only for a row's root node; keyText and getFieldsToSync look at the parent's sides.
		 */
		final DiffNode parent;
		final String name;
		final Field left;
		final Field right;
		final List<DiffNode> children = new ArrayList<>();
		/**
		 * Set by compare once all children are compared.
		 */
		Difference difference;

		DiffNode(DiffNode parent, String name, Field left, Field right) {
			this.parent = parent;
			this.name = name;
			this.left = left;
			this.right = right;
		}

		Field getSide(SyncLocation location) {
			return (location == SyncLocation.SOURCE) ? left : right;
		}
	}

	/**
	 * The documents with one _id on both sides; either side may be missing.
	 */
	private static class SyncRow {
		/**
		 * The _id under which compare grouped the documents; after replacePartnerDocument one side
		 * may hold another _id.
		 */
		final Object id;
		DBObject left;
		DBObject right;
		/**
		 * Converted forms of left and right. findRow(Field) matches a field to its row by the
		 * identity of these roots, so they are replaced only together with left and right, through
		 * setSides.
		 */
		Document leftDoc;
		Document rightDoc;
		DiffNode root;

		SyncRow(Object id) {
			this.id = id;
		}

		DBObject getSide(SyncLocation location) {
			return (location == SyncLocation.SOURCE) ? left : right;
		}

		void setSides(DBObject left, DBObject right) {
			this.left = left;
			this.right = right;
			leftDoc = MongoConverter.convertToDocument(left, "");
			rightDoc = MongoConverter.convertToDocument(right, "");
			// Every call rebuilds both documents and the diff tree, so the status columns follow
			// whatever sides were set last.
			root = compare(null, "", leftDoc, rightDoc);
		}
	}

	private final DocsViewControllerMongo controller;
	/**
	 * Indexed by SyncLocation.ordinal(): element 0 is the source and element 1 is the target;
	 * databaseNames and collectionNames use the same order.
	 */
	private final Connection[] connections;
	private final String[] databaseNames;
	private final String[] collectionNames;
	private final MongoConverter converter = new MongoConverter();
	private final Display display;

	private final List<SyncRow> rows = new ArrayList<>();
	private final TableViewer rowsViewer;
	private final TreeViewer fieldsViewer;
	private final Button btnRetainId;
	private final Label lblStatus;
	private final ProgressBar progressBar;
	/**
	 * Id returned by the controller for the last syncRows call; callbacks carrying another id are
	 * refused by isCurrentTask.
	 */
	private int currentTaskId = 0;
	/**
	 * Raised by each compare() run; a background read applies its result only while its own number
	 * is still the latest.
	 */
	private int loadCount = 0;

	public SyncViewContainer(Composite parent, DocsViewControllerMongo controller, Connection sourceConnection, String sourceDatabase, String sourceCollection,
			Connection targetConnection, String targetDatabase, String targetCollection) {
		super(parent, SWT.NONE);
		display = parent.getDisplay();
		this.controller = controller;
		connections = new Connection[] { sourceConnection, targetConnection };
		databaseNames = new String[] { sourceDatabase, targetDatabase };
		collectionNames = new String[] { sourceCollection, targetCollection };
		setLayout(DpiGridLayoutFactory.swtDefaults().numColumns(1).create());

		Composite bar = new Composite(this, SWT.NONE);
		bar.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).grab(true, false).create());
		bar.setLayout(DpiGridLayoutFactory.swtDefaults().numColumns(3).margins(0, 0).create());
		Label lblSides = new Label(bar, SWT.NONE);
		lblSides.setText("Source: " + describe(SyncLocation.SOURCE) + "    Target: " + describe(SyncLocation.TARGET));
		lblSides.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).grab(true, false).create());
		btnRetainId = new Button(bar, SWT.CHECK);
		btnRetainId.setText("Retain _id (update in place)");
		btnRetainId.setToolTipText("Update the other side's document in place instead of removing it and inserting the copy");
		Button btnCompare = new Button(bar, SWT.PUSH);
		btnCompare.setText("Compare");
		btnCompare.addListener(SWT.Selection, e -> compare());

		SashForm sash = new SashForm(this, SWT.HORIZONTAL);
		sash.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).grab(true, true).create());
		rowsViewer = new TableViewer(sash, SWT.MULTI | SWT.FULL_SELECTION | SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL);
		rowsViewer.getTable().setHeaderVisible(true);
		rowsViewer.setContentProvider(ArrayContentProvider.getInstance());
		// Both row columns take their colour from the status of the row's root node.
		addColumn(rowsViewer, "_id", 200, o -> converter.convertValueToString(((SyncRow) o).id, false), o -> ((SyncRow) o).root.difference);
		addColumn(rowsViewer, "Status", 100, o -> ((SyncRow) o).root.difference.text, o -> ((SyncRow) o).root.difference);
		rowsViewer.addSelectionChangedListener(e -> showSelectedRow());

		fieldsViewer = new TreeViewer(sash, SWT.MULTI | SWT.FULL_SELECTION | SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL);
		fieldsViewer.getTree().setHeaderVisible(true);
		fieldsViewer.getTree().setLinesVisible(true);
		// The input is a row's root DiffNode, which is not shown itself: its children are the
		// top-level fields. A null input gives an empty tree.
		fieldsViewer.setContentProvider(new ITreeContentProvider() {
			@Override
			public Object[] getElements(Object input) {
				return (input instanceof DiffNode) ? ((DiffNode) input).children.toArray() : new Object[0];
			}

			@Override
			public Object[] getChildren(Object element) {
				return ((DiffNode) element).children.toArray();
			}

			@Override
			public Object getParent(Object element) {
				return ((DiffNode) element).parent;
			}

			@Override
			public boolean hasChildren(Object element) {
				return !((DiffNode) element).children.isEmpty();
			}
		});
		addColumn(fieldsViewer, "Key", 200, o -> keyText((DiffNode) o), o -> ((DiffNode) o).difference);
		addColumn(fieldsViewer, "Source", 250, o -> converter.convertToDisplayString(((DiffNode) o).left), o -> ((DiffNode) o).difference);
		addColumn(fieldsViewer, "Target", 250, o -> converter.convertToDisplayString(((DiffNode) o).right), o -> ((DiffNode) o).difference);
		addColumn(fieldsViewer, "Status", 100, o -> ((DiffNode) o).difference.text, o -> ((DiffNode) o).difference);
		// The rows table takes a quarter of the width and the field tree three quarters.
		sash.setWeights(new int[] { 1, 3 });

		Menu rowsMenu = new Menu(rowsViewer.getTable());
		// In this menu the SyncLocation passed is the side copied from.
		addMenuItem(rowsMenu, "Sync Selected Documents to Target", () -> syncRows(getSelected(rowsViewer, SyncRow.class), SyncLocation.SOURCE));
		addMenuItem(rowsMenu, "Sync Selected Documents to Source", () -> syncRows(getSelected(rowsViewer, SyncRow.class), SyncLocation.TARGET));
		new MenuItem(rowsMenu, SWT.SEPARATOR);
		addMenuItem(rowsMenu, "Sync All Differences to Target", () -> syncRows(getDifferentRows(), SyncLocation.SOURCE));
		addMenuItem(rowsMenu, "Sync All Differences to Source", () -> syncRows(getDifferentRows(), SyncLocation.TARGET));
		rowsViewer.getTable().setMenu(rowsMenu);

		Menu fieldsMenu = new Menu(fieldsViewer.getTree());
		// In this menu the SyncLocation is the destination, the reverse of the rows menu.
		MenuItem mnToTarget = addMenuItem(fieldsMenu, "Copy to Target", () -> syncFields(getFieldsToSync(SyncLocation.TARGET), SyncLocation.TARGET));
		MenuItem mnToSource = addMenuItem(fieldsMenu, "Copy to Source", () -> syncFields(getFieldsToSync(SyncLocation.SOURCE), SyncLocation.SOURCE));
		// Each time the menu opens, an item is enabled only if the current field selection can be
		// copied that way.
		fieldsMenu.addListener(SWT.Show, e -> {
			mnToTarget.setEnabled(!getFieldsToSync(SyncLocation.TARGET).isEmpty());
			mnToSource.setEnabled(!getFieldsToSync(SyncLocation.SOURCE).isEmpty());
		});
		fieldsViewer.getTree().setMenu(fieldsMenu);

		Composite statusBar = new Composite(this, SWT.NONE);
		statusBar.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).grab(true, false).create());
		statusBar.setLayout(DpiGridLayoutFactory.swtDefaults().numColumns(2).margins(0, 0).create());
		lblStatus = new Label(statusBar, SWT.NONE);
		lblStatus.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).grab(true, false).create());
		progressBar = new ProgressBar(statusBar, SWT.SMOOTH);
		progressBar.setVisible(false);

		// The first comparison starts as soon as the view is built.
		compare();
	}

	private String describe(SyncLocation location) {
		// Ordinal 0 is SOURCE and 1 is TARGET, matching the arrays built in the constructor.
		int i = location.ordinal();
		return connections[i].getShortString() + " / " + databaseNames[i] + "." + collectionNames[i];
	}

	private DBCollection getCollection(SyncLocation location) {
		int i = location.ordinal();
		// The client is cast to MongoClient, so reads go through the legacy DB and DBCollection
		// API.
		return ((MongoClient) connections[i].getClient()).getDB(databaseNames[i]).getCollection(collectionNames[i]);
	}

	private static void addColumn(ColumnViewer viewer, String title, int width, Function<Object, String> text, Function<Object, Difference> difference) {
		ViewerColumn column;
		if (viewer instanceof TableViewer) {
			TableViewerColumn tableColumn = new TableViewerColumn((TableViewer) viewer, SWT.LEFT);
			tableColumn.getColumn().setText(title);
			// Widths are given in 96-DPI pixels and scaled to the display; e.g. 200 becomes 400 at
			// 192 DPI.
			tableColumn.getColumn().setWidth(SwtUtils.logical2PhysicalX(width));
			column = tableColumn;
		} else {
			TreeViewerColumn treeColumn = new TreeViewerColumn((TreeViewer) viewer, SWT.LEFT);
			treeColumn.getColumn().setText(title);
			treeColumn.getColumn().setWidth(SwtUtils.logical2PhysicalX(width));
			column = treeColumn;
		}
		column.setLabelProvider(new ColumnLabelProvider() {
			@Override
			public String getText(Object element) {
				return text.apply(element);
			}

			@Override
			public Color getBackground(Object element) {
				// A null colour, as for SAME, leaves the default background.
				return difference.apply(element).color;
			}
		});
	}

	private static MenuItem addMenuItem(Menu menu, String text, Runnable action) {
		MenuItem item = new MenuItem(menu, SWT.PUSH);
		item.setText(text);
		item.addListener(SWT.Selection, e -> action.run());
		return item;
	}

	private static String keyText(DiffNode node) {
		// A child of an array shows its name in brackets, e.g. a child named 2 shows as [2];
		// fields of an object show their plain name.
		return (node.parent != null && (node.parent.left instanceof ArrayField || node.parent.right instanceof ArrayField)) ? "[" + node.name + "]" : node.name;
	}

	/**
	 * Compares two fields of the same name, either of them null where that side lacks it. Objects
	 * and arrays are compared child by child; the node lists the children of both sides, the
	 * source's first.
	 */
	private static DiffNode compare(DiffNode parent, String name, Field left, Field right) {
		DiffNode node = new DiffNode(parent, name, left, right);
		// Only a field present on both sides can be SAME; a field missing on one side is never
		// SAME.
		boolean isSame = (left != null && right != null);
		if (isSame && !isContainer(left) && !isContainer(right)) {
			// Two scalars must match in type as well as value, so equal values of different types
			// count as changed.
			isSame = left.getType() == right.getType() && valueEquals(left.getValue(), right.getValue());
		} else if (isSame) {
			// Two containers match in kind only if both are arrays or both are objects; a scalar
			// against a container differs. Their contents are then judged by the children below.
			isSame = (left instanceof ArrayField) == (right instanceof ArrayField) && isContainer(left) && isContainer(right);
		}
		// The set keeps the source's child order and appends names only the target has, each once;
		// e.g. source {a, b} and target {b, c} give a, b, c.
		LinkedHashSet<String> names = new LinkedHashSet<>();
		names.addAll(childNames(left));
		names.addAll(childNames(right));
		for (String childName : names) {
			// A side that is not a container supplies no child field, so under an
			// object-versus-scalar mismatch every child is source only or target only.
			DiffNode child = compare(node, childName, isContainer(left) ? left.getField(childName) : null, isContainer(right) ? right.getField(childName) : null);
			node.children.add(child);
			// Any child that is not SAME makes the parent CHANGED.
			isSame &= (child.difference == Difference.SAME);
		}
		// A missing side decides first: a field only the source holds is SOURCE_ONLY, even though
		// its children were compared as well.
		node.difference = (right == null) ? Difference.SOURCE_ONLY : (left == null) ? Difference.TARGET_ONLY : isSame ? Difference.SAME : Difference.CHANGED;
		return node;
	}

	private static boolean isContainer(Field field) {
		return field instanceof ObjectField || field instanceof ArrayField;
	}

	private static List<String> childNames(Field field) {
		List<String> names = new ArrayList<>();
		if (field instanceof ObjectField) {
			((ObjectField) field).getFields().forEach(f -> names.add(f.getName()));
		} else if (field instanceof ArrayField) {
			((ArrayField) field).getElements().forEach(f -> names.add(f.getName()));
		}
		return names;
	}

	private static boolean valueEquals(Object a, Object b) {
		// Pattern has no value equality of its own, so regexes compare by pattern text and flags.
		// deepEquals also compares arrays, such as byte arrays, element by element.
		if (a instanceof Pattern && b instanceof Pattern) {
			return ((Pattern) a).pattern().equals(((Pattern) b).pattern()) && ((Pattern) a).flags() == ((Pattern) b).flags();
		}
		return Objects.deepEquals(a, b);
	}

	/**
	 * Reads both collections anew and matches their documents by _id: the source's in _id order,
	 * then those only in the target.
	 */
	private void compare() {
		// Captured so that this run can tell later whether a newer compare started.
		final int load = ++loadCount;
		showStatus("Comparing " + describe(SyncLocation.SOURCE) + " with " + describe(SyncLocation.TARGET) + "...", true);
		new Daemon3TThread(() -> {
			try {
				Map<Object, SyncRow> matched = new LinkedHashMap<>();
				for (SyncLocation location : SyncLocation.values()) {
					// Each document joins the row of its _id, so an id present on both sides meets
					// the same row through computeIfAbsent.
					try (DBCursor cursor = getCollection(location).find().sort(new BasicDBObject("_id", 1))) {
						for (DBObject obj : cursor) {
							SyncRow row = matched.computeIfAbsent(obj.get("_id"), SyncRow::new);
							if (location == SyncLocation.SOURCE) {
								row.left = obj;
							} else {
								row.right = obj;
							}
						}
					}
				}
				// The diff trees are built on this background thread, before the UI thread takes
				// the rows.
				matched.values().forEach(row -> row.setSides(row.left, row.right));
				asyncExecOnUiThread(() -> {
					// The result is dropped if the view was closed or a newer compare started
					// meanwhile; only the newest run fills the table.
					if (isDisposed() || load != loadCount) {
						return;
					}
					rows.clear();
					rows.addAll(matched.values());
					rowsViewer.setInput(rows);
					// The field tree shows a row only if exactly one row is still selected.
					showSelectedRow();
					operationDone();
				});
			} catch (Exception ex) {
				asyncExecOnUiThread(() -> {
					if (!isDisposed() && load == loadCount) {
						operationFailed("Compare", "Failed to read the documents:\n\n" + ex.getMessage());
					}
				});
			}
		}, "compare collections").start();
	}

	/**
	 * Reads the row's documents anew on both sides.
	 */
	private void reloadRow(SyncRow row) {
		new Daemon3TThread(() -> {
			try {
				// Both reads run off the UI thread; the row itself is changed only on the UI
				// thread.
				DBObject left = getCollection(SyncLocation.SOURCE).findOne(new BasicDBObject("_id", row.id));
				DBObject right = getCollection(SyncLocation.TARGET).findOne(new BasicDBObject("_id", row.id));
				asyncExecOnUiThread(() -> {
					if (isDisposed()) {
						return;
					}
					row.setSides(left, right);
					// A row whose document is gone on both sides leaves the table.
					if (left == null && right == null) {
						rows.remove(row);
					}
					refreshRows();
				});
			} catch (Exception ex) {
				asyncExecOnUiThread(() -> {
					if (!isDisposed()) {
						operationFailed("Compare", "Failed to read the document:\n\n" + ex.getMessage());
					}
				});
			}
		}, "compare document").start();
	}

	private void refreshRows() {
		rowsViewer.refresh();
		showSelectedRow();
		showCounts();
	}

	private void showSelectedRow() {
		List<SyncRow> selected = getSelected(rowsViewer, SyncRow.class);
		// The field tree shows one row only; no selection or several selected rows leave it empty.
		fieldsViewer.setInput(selected.size() == 1 ? selected.get(0).root : null);
		// The whole tree is expanded so that nested differences are visible without clicking.
		fieldsViewer.expandAll();
	}

	private void showCounts() {
		int[] counts = new int[Difference.values().length];
		// Counts are indexed by Difference ordinal. E.g. three rows, two SAME and one CHANGED, end
		// the text with ": 2 same, 1 different, 0 source only, 0 target only".
		rows.forEach(row -> counts[row.root.difference.ordinal()]++);
		StringBuilder text = new StringBuilder(rows.size() + StringHelpers.pluralise(" document", rows.size()) + " compared:");
		for (Difference difference : Difference.values()) {
			text.append(difference.ordinal() == 0 ? " " : ", ").append(counts[difference.ordinal()]).append(" ").append(difference.text.toLowerCase());
		}
		lblStatus.setText(text.toString());
	}

	private void showStatus(String text, boolean isBusy) {
		lblStatus.setText(text);
		progressBar.setSelection(0);
		progressBar.setVisible(isBusy);
		// Laid out again so the label fits its new text and the progress bar shows or hides.
		lblStatus.getParent().layout();
	}

	@SuppressWarnings("unchecked")
	private static <T> List<T> getSelected(ColumnViewer viewer, Class<T> type) {
		// The selection is copied into a new list, so the caller may keep it after the selection
		// changes.
		return new ArrayList<>(((IStructuredSelection) viewer.getSelection()).toList());
	}

	private List<SyncRow> getDifferentRows() {
		List<SyncRow> different = new ArrayList<>();
		// Every row that is changed or present on one side only.
		rows.stream().filter(row -> row.root.difference != Difference.SAME).forEach(different::add);
		return different;
	}

	private SyncRow findRow(Object docId, SyncLocation location) {
		for (SyncRow row : rows) {
			DBObject side = row.getSide(location);
			// Matches the _id stored in that side's document, which may differ from row.id once
			// replacePartnerDocument gave the side a copy with a partner id.
			if (side != null && Objects.equals(side.get("_id"), docId)) {
				return row;
			}
		}
		return null;
	}

	private SyncRow findRow(Field field) {
		// First the field's document tree is matched by identity. Failing that, e.g. for a field
		// from a document the controller built anew, the row is looked up by the document's _id,
		// source side first.
		Document root = field.getDocRoot();
		for (SyncRow row : rows) {
			if (row.leftDoc == root || row.rightDoc == root) {
				return row;
			}
		}
		Object id = field.getRawDocIdValue(converter);
		SyncRow row = findRow(id, SyncLocation.SOURCE);
		return (row != null) ? row : findRow(id, SyncLocation.TARGET);
	}

	/**
	 * Copies the rows' documents from the source side to the other; rows that only the other side
	 * holds are removed from it once the user agrees.
	 */
	private void syncRows(List<SyncRow> selected, SyncLocation source) {
		List<SyncPair> pairs = new ArrayList<>();
		List<Object> removeIds = new ArrayList<>();
		for (SyncRow row : selected) {
			// A row that the copying side holds becomes a pair. An id is set only for the sides
			// that have the document, so a null id marks a side without one.
			if (row.getSide(source) != null) {
				pairs.add(new SyncPair(row.left == null ? null : row.id, row.right == null ? null : row.id));
			} else {
				// The copying side lacks this document, so it exists only on the other side, and
				// syncing means removing it there.
				removeIds.add(row.id);
			}
		}
		String otherSide = (source == SyncLocation.SOURCE) ? "target" : "source";
		// Declining drops only the removals; the copies still go ahead.
		if (!removeIds.isEmpty() && !MessageDialog.openQuestion(getShell(), "Synchronize Documents",
				"Remove " + removeIds.size() + StringHelpers.pluralise(" document", removeIds.size()) + " that only the " + otherSide + " collection holds?")) {
			removeIds.clear();
		}
		// Nothing is left to do, e.g. for an empty selection or when the only removals were
		// declined.
		if (pairs.isEmpty() && removeIds.isEmpty()) {
			return;
		}
		SyncLocation target = source.getOppositeLocation();
		int s = source.ordinal();
		int t = target.ordinal();
		showStatus("Synchronizing documents to the " + otherSide + "...", true);
		// The returned id marks this sync as the current one, and isCurrentTask refuses callbacks
		// from earlier ones. The retain-_id setting is read once, when the sync starts.
		currentTaskId = controller.syncDocumentsTo(pairs, removeIds, source, btnRetainId.getSelection(), connections[s], databaseNames[s], collectionNames[s], connections[t],
				databaseNames[t], collectionNames[t], this, true, true);
	}

	/**
	 * The fields of the selected nodes on the side opposite the destination, if they can be copied:
	 * one field, or elements of one array, where both documents exist and the values differ.
	 */
	private List<Field> getFieldsToSync(SyncLocation destination) {
		List<Field> fields = new ArrayList<>();
		List<DiffNode> nodes = getSelected(fieldsViewer, DiffNode.class);
		for (DiffNode node : nodes) {
			// The field is read from the side copied from, opposite the destination.
			Field field = node.getSide(destination.getOppositeLocation());
			// Any selected node that cannot be copied empties the whole result, and that disables
			// the menu item: a side without the field, an unchanged node, a row root, or a parent
			// missing on either side. Several nodes pass only if all are elements of one array and
			// siblings of the first node.
			if (field == null || node.difference == Difference.SAME || node.parent == null || node.parent.left == null || node.parent.right == null
					|| (nodes.size() > 1 && (!(field.getParent() instanceof ArrayField) || node.parent != nodes.get(0).parent))) {
				return new ArrayList<>();
			}
			fields.add(field);
		}
		return fields;
	}

	private void syncFields(List<Field> fields, SyncLocation destination) {
		if (fields.isEmpty()) {
			return;
		}
		// All the fields come from one document, so the row of the first field stands for all of
		// them.
		SyncRow row = findRow(fields.get(0));
		// Stops if the row is no longer found or its destination document is gone.
		if (row == null || row.getSide(destination) == null) {
			return;
		}
		int s = destination.getOppositeLocation().ordinal();
		int t = destination.ordinal();
		Object destinationDocId = row.getSide(destination).get("_id");
		showStatus("Copying to the " + destination.name().toLowerCase() + "...", true);
		// Array elements go to syncArrayElementsTo together. Otherwise exactly one field is
		// copied, since getFieldsToSync lets several fields through only under an array.
		if (fields.get(0).getParent() instanceof ArrayField) {
			controller.syncArrayElementsTo(fields, destination, destinationDocId, connections[s], databaseNames[s], collectionNames[s], connections[t], databaseNames[t],
					collectionNames[t], this, true);
		} else {
			controller.syncFieldTo(fields.get(0), destination, destinationDocId, connections[s], databaseNames[s], collectionNames[s], connections[t], databaseNames[t],
					collectionNames[t], this, true);
		}
	}

	/**
	 * A field was written on one side: the field's documents are read anew and compared.
	 */
	public void refreshDifferenceForField(Field field) {
		SyncRow row = findRow(field);
		if (row != null) {
			reloadRow(row);
		}
	}

	/**
	 * The document with this id on this side was copied to the other side, where it now has the
	 * partner id: the row's other side takes the copy.
	 */
	public void replacePartnerDocument(Object docId, SyncLocation location, Object partnerDocId) {
		SyncRow row = findRow(docId, location);
		if (row == null) {
			return;
		}
		// The other side is built locally from this side's fields under the partner _id, instead
		// of being read back; the table is not refreshed here.
		BasicDBObject copy = new BasicDBObject(row.getSide(location).toMap());
		copy.put("_id", partnerDocId);
		if (location == SyncLocation.SOURCE) {
			row.setSides(row.left, copy);
		} else {
			row.setSides(copy, row.right);
		}
	}

	/**
	 * The document with this id was removed from this side.
	 */
	public void removeRow(Object docId, SyncLocation location) {
		SyncRow row = findRow(docId, location);
		if (row == null) {
			return;
		}
		if (location == SyncLocation.SOURCE) {
			row.setSides(null, row.right);
		} else {
			row.setSides(row.left, null);
		}
		// A row empty on both sides is dropped before the table is redrawn.
		if (row.left == null && row.right == null) {
			rows.remove(row);
		}
		refreshRows();
	}

	/**
	 * Shows the difference of the row holding the document with this id on this side anew.
	 */
	public void refreshDifferenceForDocument(Object docId, SyncLocation location) {
		if (findRow(docId, location) != null) {
			refreshRows();
		}
	}

	@Override
	public SyncViewContainer getSyncViewContainer() {
		return this;
	}

	@Override
	public void asyncExecOnUiThread(Runnable runnable) {
		// Once the display is gone, work posted from background threads is dropped.
		if (!display.isDisposed()) {
			display.asyncExec(runnable);
		}
	}

	@Override
	public boolean isCurrentTask(int taskId) {
		// After disposal every task counts as stale.
		return !isDisposed() && taskId == currentTaskId;
	}

	@Override
	public void showErrorMessage(String title, String message) {
		MessageDialog.openError(getShell(), title, message);
	}

	@Override
	public void showInfoMessage(String title, String message) {
		MessageDialog.openInformation(getShell(), title, message);
	}

	@Override
	public void operationDone() {
		progressBar.setVisible(false);
		showCounts();
	}

	@Override
	public void operationDone(String title, String message) {
		operationDone();
		showInfoMessage(title, message);
	}

	@Override
	public void operationDone(String title, String message, boolean showRefreshOption) {
		// The refresh option has no effect here.
		operationDone(title, message);
	}

	@Override
	public void operationFailed(String title, String message) {
		showStatus(title + " failed.", false);
		showErrorMessage(title, message);
	}

	@Override
	public void showResult(QueryResult result, boolean displayDocsCount) {
		// The query result is not used; the table is just redrawn from the rows already held.
		refreshRows();
	}

	@Override
	public void queryFailed(String errMsg) {
		operationFailed("Compare", errMsg);
	}

	@Override
	public void refresh() {
		compare();
	}

	@Override
	public void refreshDocument(Document doc) {
		// A Document is passed as a Field, so its row is found from its root.
		refreshDifferenceForField(doc);
	}

	@Override
	public void documentRefreshed(Document oldDoc, Document newDoc) {
		refreshDifferenceForField(newDoc);
	}

	@Override
	public void fieldValueUpdated(Field field) {
		// Only redraws the tree; statuses are recomputed only when the row is read anew.
		fieldsViewer.refresh();
	}

	@Override
	public void fieldValueUpdateFailed(Field field, Object oldValue, String errMsg) {
		refreshDifferenceForField(field);
		showErrorMessage("Failed to set value", errMsg);
	}

	@Override
	public void fieldNameUpdateFailed(Field field, String oldName, String errMsg) {
		refreshDifferenceForField(field);
		showErrorMessage("Failed to rename field", errMsg);
	}

	@Override
	public void fieldChanged(Field field, FieldChangeType changeType) {
		refreshDifferenceForField(field);
	}

	@Override
	public void removeField(Field field) {
		refreshDifferenceForField(field);
	}

	@Override
	public void docsContainerChanged(DocsContainer docsContainer) {
		refreshRows();
	}

	@Override
	public void updateProgress(long count, long target) {
		// A positive target becomes the maximum, capped at Integer.MAX_VALUE, and zero or less
		// falls back to 100; e.g. count 30 of target 120 fills a quarter of the bar.
		progressBar.setMaximum(target > 0 ? (int) Math.min(target, Integer.MAX_VALUE) : 100);
		progressBar.setSelection((int) Math.min(count, Integer.MAX_VALUE));
	}

	@Override
	public void updateStatus(String message, int lineIndex) {
		// lineIndex has no effect, since all messages share one label.
		lblStatus.setText(message);
	}
}
