package t3.utils.docsview.editors;

import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.swt.widgets.Composite;

import t3.utils.docsview.editors.logic.EditorLogic;

/**
 * In-cell text editor of a typed value. The value is shown through the editor logic and the typed
 * text is parsed back into the type; text that doesn't fit makes the value invalid, so the viewer
 * doesn't save it and the cell keeps its old value.
 */
public class CellEditorText extends TextCellEditor {

   protected final EditorLogic editorLogic;

   public CellEditorText(Composite parent, EditorLogic editorLogic) {
      super(parent);
      this.editorLogic = editorLogic;
      // setValue checks the typed value, edits check the text
      setValidator(value -> value instanceof String ? editorLogic.validate((String) value) : null);
   }

   @Override
   protected void doSetValue(Object value) {
      super.doSetValue(editorLogic.format(value));
   }

   @Override
   protected Object doGetValue() {
      try {
         return editorLogic.parse((String) super.doGetValue());
      } catch (IllegalArgumentException e) {
         return null;
      }
   }
}
