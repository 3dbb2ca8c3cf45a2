/*
 * Shows only a fixed label telling the user to pick a binary subtype or type a custom value, and
 * offers no input of its own. setValue stores the given array and getValue returns that same
 * reference unchanged, so the value passes through untouched.
 */
package t3.utils.docsview.mongodb.editors.inplace;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

import t3.utils.swt.DpiGridDataFactory;
import t3.utils.swt.DpiGridLayoutFactory;

public class InstructionInPlaceBinaryEditor extends InPlaceBinaryEditor {

	byte[] data;

	public InstructionInPlaceBinaryEditor(Composite parent, int type) {
		super(parent, type);
		this.setLayout(DpiGridLayoutFactory.swtDefaults().numColumns(1).equalWidth(false).spacing(10, 10).margins(0, 0).create());

		Label guide = new Label(this, SWT.NONE);
		guide.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.TOP).span(1, 1).grab(true, true).create());
		// %n gives the platform line separator, so the two sentences are split by a blank line.
		guide.setText(String.format(
				"Select the binary subtype from the list above or type in your custom value, e.g. 0x89%n%nSubtype Ids above 0x80 are reserved for the user space."));
	}

	@Override
	public byte[] getValue() {
		return this.data;
	}

	@Override
	public void setValue(byte[] value) {
		this.data = value;
	}
}
