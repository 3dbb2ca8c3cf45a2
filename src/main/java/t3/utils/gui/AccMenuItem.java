package t3.utils.gui;

import org.eclipse.jface.action.LegacyActionTools;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

/**
 * A menu item that shows its accelerator after its text ("Copy Value\tCtrl+C"), so that the key
 * is displayed in pop-up menus too. Text and accelerator may be set in either order.
 */
public class AccMenuItem extends MenuItem {

	private String label = "";

	public AccMenuItem(Menu parent, int style) {
		super(parent, style);
	}

	@Override
	public void setText(String text) {
		label = text;
		updateText();
	}

	@Override
	public void setAccelerator(int accelerator) {
		super.setAccelerator(accelerator);
		updateText();
	}

	private void updateText() {
		int accelerator = getAccelerator();
		super.setText(accelerator == 0 ? label : label + "\t" + LegacyActionTools.convertAccelerator(accelerator));
	}

	@Override
	protected void checkSubclass() {
		// Subclassing MenuItem is allowed here.
	}
}
