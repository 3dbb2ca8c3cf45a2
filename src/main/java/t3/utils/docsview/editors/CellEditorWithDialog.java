package t3.utils.docsview.editors;

import org.eclipse.jface.viewers.DialogCellEditor;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

/**
 * In-cell editor that shows the value as one line of text and edits it in a DialogEditor opened by
 * the cell's button. OK applies the dialog's value, Cancel leaves the cell unchanged.
 */
public abstract class CellEditorWithDialog extends DialogCellEditor {

   protected CellEditorWithDialog(Composite parent) {
      super(parent);
   }

   protected abstract DialogEditor<?> createDialogEditor(Shell shell);

   /**
    * The one-line text shown in the cell for a non-null value.
    */
   protected abstract String toLabelText(Object value);

   @Override
   protected Object openDialogBox(Control cellEditorWindow) {
      DialogEditor<?> dialog = createDialogEditor(cellEditorWindow.getShell());
      dialog.setContent(getValue());
      return dialog.open() == Window.OK ? dialog.getContent() : null;
   }

   @Override
   protected void updateContents(Object value) {
      // Also called from the constructor, before a subclass has set its fields.
      super.updateContents(null == value ? null : toLabelText(value));
   }
}
