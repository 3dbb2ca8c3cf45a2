/*
 * Wraps one GridLayoutFactory, forwards each setting to it and returns itself for chaining. Column
 * count and equal width pass through unchanged. Every spacing and margin value is first converted
 * with SwtUtils.logical2PhysicalX for horizontal amounts or logical2PhysicalY for vertical ones.
 * create() builds a GridLayout from the settings made so far.
 */
package t3.utils.swt;

import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.swt.layout.GridLayout;

/**
 * A JFace {@link GridLayoutFactory} that takes spacing and margins in logical pixels and scales
 * them to the display's DPI.
 */
public class DpiGridLayoutFactory {

	private final GridLayoutFactory factory;

	private DpiGridLayoutFactory(GridLayoutFactory factory) {
		this.factory = factory;
	}

	public static DpiGridLayoutFactory swtDefaults() {
		return new DpiGridLayoutFactory(GridLayoutFactory.swtDefaults());
	}

	public DpiGridLayoutFactory numColumns(int numColumns) {
		factory.numColumns(numColumns);
		return this;
	}

	public DpiGridLayoutFactory equalWidth(boolean equal) {
		factory.equalWidth(equal);
		return this;
	}

	public DpiGridLayoutFactory spacing(int hSpacing, int vSpacing) {
		factory.spacing(SwtUtils.logical2PhysicalX(hSpacing), SwtUtils.logical2PhysicalY(vSpacing));
		return this;
	}

	public DpiGridLayoutFactory margins(int width, int height) {
		factory.margins(SwtUtils.logical2PhysicalX(width), SwtUtils.logical2PhysicalY(height));
		return this;
	}

	public DpiGridLayoutFactory extendedMargins(int left, int right, int top, int bottom) {
		// Left and right are horizontal amounts and top and bottom vertical ones, in the argument
		// order extendedMargins expects.
		factory.extendedMargins(SwtUtils.logical2PhysicalX(left), SwtUtils.logical2PhysicalX(right),
				SwtUtils.logical2PhysicalY(top), SwtUtils.logical2PhysicalY(bottom));
		return this;
	}

	public GridLayout create() {
		return factory.create();
	}
}
