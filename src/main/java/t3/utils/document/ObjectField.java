package t3.utils.document;

import java.util.ArrayList;
import java.util.List;

/**
 * A field whose value is a list of named fields. getValue() gives that same list.
 */
public class ObjectField extends Field {
	protected final ArrayList<Field> fields = new ArrayList<>();

	public ObjectField(String name) {
		this(name, FieldType.OBJECT);
	}

	protected ObjectField(String name, FieldType type) {
		super(name, type);
		value = fields;
	}

	public void addField(Field field) {
		field.parent = this;
		fields.add(field);
	}

	/**
	 * The live list of fields, in document order.
	 */
	public List<Field> getFields() {
		return fields;
	}

	@Override
	public Field getField(String name) {
		for (Field field : fields) {
			if (field.getName().equals(name)) {
				return field;
			}
		}
		return null;
	}

	public boolean hasField(String name) {
		return getField(name) != null;
	}

	/**
	 * The field at the dotted path below this one, for example "a.b" or "a.0", or null.
	 */
	public Field getFieldWithPathName(String pathName) {
		Field curr = this;
		for (String name : pathName.split("\\.")) {
			curr = curr.getField(name);
			if (curr == null) {
				return null;
			}
		}
		return curr;
	}

	public void removeField(Field field) {
		fields.remove(field);
	}

	public void removeField(String name) {
		fields.removeIf(field -> field.getName().equals(name));
	}

	@Override
	public int getNumChildren() {
		return fields.size();
	}

	@Override
	public String toString() {
		return "{ " + fields.size() + (fields.size() == 1 ? " field }" : " fields }");
	}
}
