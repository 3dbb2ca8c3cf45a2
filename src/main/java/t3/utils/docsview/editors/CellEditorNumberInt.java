/*
 * In-cell text editor of a whole number; passing true makes EditorLogicNumberIntLong require the
 * 32-bit int range.
 */
package t3.utils.docsview.editors;

import org.eclipse.swt.widgets.Composite;

import t3.utils.docsview.editors.logic.EditorLogicNumberIntLong;

public class CellEditorNumberInt extends CellEditorText {

   public CellEditorNumberInt(Composite parent) {
      super(parent, new EditorLogicNumberIntLong(true));
   }
}
