/*
 * In-cell text editor of a whole number; passing false makes EditorLogicNumberIntLong parse the
 * 64-bit long range.
 */
package t3.utils.docsview.editors;

import org.eclipse.swt.widgets.Composite;

import t3.utils.docsview.editors.logic.EditorLogicNumberIntLong;

public class CellEditorNumberLong extends CellEditorText {

   public CellEditorNumberLong(Composite parent) {
      super(parent, new EditorLogicNumberIntLong(false));
   }
}
