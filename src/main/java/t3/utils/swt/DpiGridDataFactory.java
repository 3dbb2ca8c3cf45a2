package t3.utils.swt;

import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;

/**
 * A JFace {@link GridDataFactory} that takes size hints in logical pixels and scales them to
 * the display's DPI. SWT.DEFAULT hints stay as they are.
 */
public class DpiGridDataFactory {

	private final GridDataFactory factory;

	private DpiGridDataFactory(GridDataFactory factory) {
		this.factory = factory;
	}

	public static DpiGridDataFactory swtDefaults() {
		return new DpiGridDataFactory(GridDataFactory.swtDefaults());
	}

	public DpiGridDataFactory align(int hAlign, int vAlign) {
		factory.align(hAlign, vAlign);
		return this;
	}

	public DpiGridDataFactory grab(boolean horizontal, boolean vertical) {
		factory.grab(horizontal, vertical);
		return this;
	}

	public DpiGridDataFactory span(int hSpan, int vSpan) {
		factory.span(hSpan, vSpan);
		return this;
	}

	public DpiGridDataFactory hint(int xHint, int yHint) {
		factory.hint(xHint == SWT.DEFAULT ? xHint : SwtUtils.logical2PhysicalX(xHint),
				yHint == SWT.DEFAULT ? yHint : SwtUtils.logical2PhysicalY(yHint));
		return this;
	}

	public GridData create() {
		return factory.create();
	}
}
