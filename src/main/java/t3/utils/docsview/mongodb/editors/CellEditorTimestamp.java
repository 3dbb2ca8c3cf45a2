/*
 * Edits timestamp cells as one line of text; an EditorLogicTimestamp created per editor does the
 * formatting and parsing.
 */
package t3.utils.docsview.mongodb.editors;

import org.eclipse.swt.widgets.Composite;

import t3.utils.docsview.editors.CellEditorText;
import t3.utils.docsview.mongodb.editors.logic.EditorLogicTimestamp;

public class CellEditorTimestamp extends CellEditorText {

   public CellEditorTimestamp(Composite parent) {
      super(parent, new EditorLogicTimestamp());
   }
}
