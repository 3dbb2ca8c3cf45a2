package t3.utils.docsview.editors.standalone;

import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;

import t3.utils.DBValueConverter;
import t3.utils.docsview.editors.CellEditorProvider;
import t3.utils.docsview.editors.DialogEditor;
import t3.utils.docsview.editors.logic.EditorLogic;
import t3.utils.document.FieldType;

/**
 * Standalone text editor with a button that opens the provider's dialog editor for the type. A
 * value with line breaks can't be edited in one line: its text is read-only and the dialog edits
 * it.
 */
public class StandaloneTextDialogCellEditor extends StandaloneTextCellEditor {

   private final FieldType fieldType;
   private Object value;

   public StandaloneTextDialogCellEditor(Composite parent, EditorLogic editorLogic, FieldType fieldType,
                                         DBValueConverter dbValueConverter, CellEditorProvider cellEditorProvider) {
      super(parent, editorLogic, dbValueConverter, cellEditorProvider);
      this.fieldType = fieldType;
      ((GridLayout) getLayout()).numColumns = 2;

      Button button = new Button(this, SWT.PUSH);
      button.setText("...");
      button.addListener(SWT.Selection, e -> openDialog());
   }

   private void openDialog() {
      DialogEditor<?> dialog = cellEditorProvider.createDialogEditor(fieldType, getShell());
      dialog.setContent(getValue());
      if (dialog.open() == Window.OK) {
         setValue(dialog.getContent());
      }
   }

   @Override
   public void setValue(Object value) {
      this.value = value;
      String s = editorLogic.format(value);
      text.setEditable(s.indexOf('\n') < 0 && s.indexOf('\r') < 0);
      super.setValue(value);
   }

   @Override
   public Object getValue() {
      return text.getEditable() ? super.getValue() : value;
   }
}
