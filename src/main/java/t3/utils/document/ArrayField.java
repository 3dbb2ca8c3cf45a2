package t3.utils.document;

import java.util.ArrayList;
import java.util.List;

/**
 * A field whose value is a list of elements. Each element is named by its index, so element
 * names are part of path names. getValue() gives the list of elements.
 */
public class ArrayField extends Field {
	protected final ArrayList<Field> elements = new ArrayList<>();

	public ArrayField(String name) {
		super(name, FieldType.ARRAY);
		value = elements;
	}

	public void addElement(Field element) {
		element.parent = this;
		element.name = Integer.toString(elements.size());
		elements.add(element);
	}

	public List<Field> getElements() {
		return elements;
	}

	public Field getElement(int index) {
		return index >= 0 && index < elements.size() ? elements.get(index) : null;
	}

	public Field getElement(String index) {
		try {
			return getElement(Integer.parseInt(index));
		} catch (NumberFormatException ex) {
			return null;
		}
	}

	@Override
	public Field getField(String name) {
		return getElement(name);
	}

	public void removeElement(int index) {
		elements.remove(index);
	}

	public void removeFirstElement() {
		if (!elements.isEmpty()) {
			elements.remove(0);
		}
	}

	public void removeLastElement() {
		if (!elements.isEmpty()) {
			elements.remove(elements.size() - 1);
		}
	}

	/**
	 * Names the elements by their current index again, after elements were removed.
	 */
	public void renumerateElements() {
		for (int i = 0; i < elements.size(); i++) {
			elements.get(i).name = Integer.toString(i);
		}
	}

	@Override
	public int getNumChildren() {
		return elements.size();
	}

	@Override
	public String toString() {
		return "[ " + elements.size() + (elements.size() == 1 ? " element ]" : " elements ]");
	}
}
