/*
 * Edits ObjectId cells as one line of text; an EditorLogicObjectId created per editor does the
 * formatting and parsing.
 */
package t3.utils.docsview.mongodb.editors;

import org.eclipse.swt.widgets.Composite;

import t3.utils.docsview.editors.CellEditorText;
import t3.utils.docsview.mongodb.editors.logic.EditorLogicObjectId;

public class CellEditorObjectId extends CellEditorText {

   public CellEditorObjectId(Composite parent) {
      super(parent, new EditorLogicObjectId());
   }
}
