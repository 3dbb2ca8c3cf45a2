package t3.utils.document;

import java.util.ArrayList;
import java.util.List;

import t3.utils.DBValueConverter;

/**
 * A named, typed value in a document tree. ObjectField and ArrayField hold children; every node
 * knows its parent, and the root of a tree read from the database is a Document.
 */
public class Field {
	/**
	 * Replaces the display text of a value, for example a byte count shown as "1.5 KB".
	 */
	@FunctionalInterface
	public interface Decorator {
		String getHumanReadableDisplayString();
	}

	protected Field parent;
	protected String name;
	protected FieldType type;
	protected Object value;
	protected Decorator decorator;

	public Field(String name, FieldType type) {
		this(null, name, type, null);
	}

	public Field(String name, FieldType type, Object value) {
		this(null, name, type, value);
	}

	public Field(Field parent, String name, FieldType type, Object value) {
		this.parent = parent;
		this.name = name;
		this.type = type;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public FieldType getType() {
		return type;
	}

	public void setType(FieldType type) {
		this.type = type;
	}

	public Object getValue() {
		return value;
	}

	public void setValue(Object value) {
		this.value = value;
	}

	public Field getParent() {
		return parent;
	}

	/**
	 * The nearest ancestor that is an array, or null.
	 */
	public ArrayField getParentArray() {
		for (Field f = parent; f != null; f = f.parent) {
			if (f instanceof ArrayField) {
				return (ArrayField) f;
			}
		}
		return null;
	}

	/**
	 * The root of the tree if it is a Document, otherwise null.
	 */
	public Document getDocRoot() {
		Field root = this;
		while (root.parent != null) {
			root = root.parent;
		}
		return root instanceof Document ? (Document) root : null;
	}

	public boolean isTopLevelField() {
		return parent != null && parent.parent == null;
	}

	/**
	 * The names from below the root down to this field; array elements are named by their index.
	 * The root itself gives an empty list.
	 */
	public List<String> getPathNameAsList() {
		List<String> path = new ArrayList<>();
		for (Field f = this; f.parent != null; f = f.parent) {
			path.add(0, f.name);
		}
		return path;
	}

	/**
	 * The dotted path from below the root, for example "a.0.b"; "" for the root.
	 */
	public String getPathName() {
		return String.join(".", getPathNameAsList());
	}

	/**
	 * The raw _id value of the document this field belongs to, or null.
	 */
	public Object getRawDocIdValue(DBValueConverter converter) {
		Document doc = getDocRoot();
		return doc == null ? null : doc.getRawIdValue(converter);
	}

	/**
	 * The child with the given name; a scalar field has none.
	 */
	public Field getField(String name) {
		return null;
	}

	/**
	 * Walks down the child names of path from index start. Null if a step is missing.
	 */
	public Field getFieldWithPath(List<String> path, int start) {
		Field curr = this;
		for (int i = start; i < path.size() && curr != null; i++) {
			curr = curr.getField(path.get(i));
		}
		return curr;
	}

	public int getNumChildren() {
		return 0;
	}

	public Decorator getDecoratorOrNull() {
		return decorator;
	}

	public void setDecorator(Decorator decorator) {
		this.decorator = decorator;
	}

	/**
	 * The value's text.
	 */
	@Override
	public String toString() {
		return String.valueOf(value);
	}
}
