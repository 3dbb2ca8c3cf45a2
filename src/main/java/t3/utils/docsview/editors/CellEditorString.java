package t3.utils.docsview.editors;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

import t3.utils.document.FieldType;

/**
 * In-cell string editor: a one-line text, and a button that opens the provider's multi-line
 * string dialog. A string with line breaks can't be edited in one line; its text is read-only in
 * the cell and the dialog edits it.
 */
public class CellEditorString extends CellEditorWithDialog {

   private final CellEditorProvider cellEditorProvider;
   // Both are set by createControl, which runs inside the super constructor: no initializers.
   private Text text;
   private Button button;

   public CellEditorString(Composite parent, CellEditorProvider cellEditorProvider) {
      super(parent);
      this.cellEditorProvider = cellEditorProvider;
   }

   @Override
   protected DialogEditor<?> createDialogEditor(Shell shell) {
      return cellEditorProvider.createDialogEditor(FieldType.STRING, shell);
   }

   @Override
   protected String toLabelText(Object value) {
      return value.toString();
   }

   @Override
   protected Control createContents(Composite cell) {
      text = new Text(cell, SWT.SINGLE);
      text.setFont(cell.getFont());
      text.setBackground(cell.getBackground());
      // Enter applies, Escape cancels
      text.addKeyListener(KeyListener.keyPressedAdapter(this::keyReleaseOccured));
      text.addTraverseListener(e -> {
         if (e.detail == SWT.TRAVERSE_ESCAPE || e.detail == SWT.TRAVERSE_RETURN) {
            e.doit = false;
         }
      });
      text.addModifyListener(e -> markDirty());
      text.addFocusListener(FocusListener.focusLostAdapter(e -> text.getDisplay().asyncExec(() -> {
         // Focus going to the dialog button keeps the editor open.
         if (!text.isDisposed() && isActivated() && !button.isDisposed() && !button.isFocusControl()) {
            focusLost();
         }
      })));
      return text;
   }

   @Override
   protected Button createButton(Composite parent) {
      button = super.createButton(parent);
      return button;
   }

   @Override
   protected void updateContents(Object value) {
      String s = null == value ? "" : value.toString();
      text.setText(s);
      text.setEditable(s.indexOf('\n') < 0 && s.indexOf('\r') < 0);
   }

   @Override
   protected Object doGetValue() {
      return text.getEditable() ? text.getText() : super.doGetValue();
   }

   @Override
   protected void doSetFocus() {
      text.selectAll();
      text.setFocus();
   }
}
