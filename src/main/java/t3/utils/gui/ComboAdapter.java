package t3.utils.gui;

import org.eclipse.jface.fieldassist.ComboContentAdapter;

/**
 * Content adapter through which {@link AutoCompleteExtension} reads and writes the text of a
 * Combo.
 */
public class ComboAdapter extends ComboContentAdapter {
}
