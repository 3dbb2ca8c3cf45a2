/*
 * Edits symbol cells as one line of text; an EditorLogicSymbol created per editor does the
 * formatting and parsing.
 */
package t3.utils.docsview.mongodb.editors;

import org.eclipse.swt.widgets.Composite;

import t3.utils.docsview.editors.CellEditorText;
import t3.utils.docsview.mongodb.editors.logic.EditorLogicSymbol;

public class CellEditorSymbol extends CellEditorText {

   public CellEditorSymbol(Composite parent) {
      super(parent, new EditorLogicSymbol());
   }
}
