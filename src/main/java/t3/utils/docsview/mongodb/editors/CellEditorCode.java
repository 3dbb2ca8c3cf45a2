/*
 * Handles code-valued cells. The one-line label text and the editing dialog both use the
 * MongoConverter held here, so both show the value through the same converter.
 */
package t3.utils.docsview.mongodb.editors;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;

import t3.utils.docsview.editors.CellEditorWithDialog;
import t3.utils.docsview.editors.DialogEditor;
import t3.utils.mongodb.MongoConverter;

/**
 * In-cell code editor: shows the value as one line and edits it in DialogEditorCode.
 */
public class CellEditorCode extends CellEditorWithDialog {

   private final MongoConverter mongoConverter;

   public CellEditorCode(Composite parent, MongoConverter mongoConverter) {
      super(parent);
      this.mongoConverter = mongoConverter;
   }

   @Override
   protected DialogEditor<?> createDialogEditor(Shell shell) {
      // Each call builds a new DialogEditorCode on the given shell, handing it the same converter.
      return new DialogEditorCode(shell, mongoConverter);
   }

   @Override
   protected String toLabelText(Object value) {
      return mongoConverter.convertValueToString(value, true);
   }
}
