package t3.utils.gui;

import org.eclipse.jface.fieldassist.AutoCompleteField;
import org.eclipse.jface.fieldassist.IControlContentAdapter;
import org.eclipse.swt.widgets.Control;

/**
 * Proposes the given items while the user types into a control; an accepted proposal replaces
 * the control's text.
 */
public class AutoCompleteExtension extends AutoCompleteField {

	public AutoCompleteExtension(Control control, IControlContentAdapter adapter, String[] proposals) {
		super(control, adapter, proposals);
	}
}
