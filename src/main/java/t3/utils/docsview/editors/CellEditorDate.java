/*
 * In-cell text editor of a Date, typed and shown as ISO-8601 text through EditorLogicDate.
 */
package t3.utils.docsview.editors;

import org.eclipse.swt.widgets.Composite;

import t3.utils.docsview.editors.logic.EditorLogicDate;

public class CellEditorDate extends CellEditorText {

   public CellEditorDate(Composite parent) {
      super(parent, new EditorLogicDate());
   }
}
