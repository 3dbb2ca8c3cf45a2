/*
 * In-cell text editor of a double, with parsing and range checks done by EditorLogicNumber.
 */
package t3.utils.docsview.editors;

import org.eclipse.swt.widgets.Composite;

import t3.utils.docsview.editors.logic.EditorLogicNumber;

public class CellEditorNumber extends CellEditorText {

   public CellEditorNumber(Composite parent) {
      super(parent, new EditorLogicNumber());
   }
}
