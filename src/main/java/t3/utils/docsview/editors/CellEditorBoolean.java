/*
 * In-cell text editor of a boolean, whose parsing and checks come from EditorLogicBoolean.
 */
package t3.utils.docsview.editors;

import org.eclipse.swt.widgets.Composite;

import t3.utils.docsview.editors.logic.EditorLogicBoolean;

public class CellEditorBoolean extends CellEditorText {

   public CellEditorBoolean(Composite parent) {
      super(parent, new EditorLogicBoolean());
   }
}
