/*
 * Handles database reference cells. The one-line label text comes from the MongoConverter held
 * here, and editing happens in a DialogEditorDBRef that gets both that converter and the cell
 * editor provider.
 */
package t3.utils.docsview.mongodb.editors;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;

import t3.utils.docsview.editors.CellEditorProvider;
import t3.utils.docsview.editors.CellEditorWithDialog;
import t3.utils.docsview.editors.DialogEditor;
import t3.utils.mongodb.MongoConverter;

/**
 * In-cell database reference editor: shows the value as one line and edits it in DialogEditorDBRef.
 */
public class CellEditorDBRef extends CellEditorWithDialog {

   private final MongoConverter mongoConverter;
   /**
    * This class never calls the provider itself; it is only passed on to each dialog it creates.
    */
   private final CellEditorProvider cellEditorProvider;

   public CellEditorDBRef(Composite parent, MongoConverter mongoConverter, CellEditorProvider cellEditorProvider) {
      super(parent);
      this.mongoConverter = mongoConverter;
      this.cellEditorProvider = cellEditorProvider;
   }

   @Override
   protected DialogEditor<?> createDialogEditor(Shell shell) {
      // Each call builds a new dialog on the given shell with the two stored collaborators.
      return new DialogEditorDBRef(shell, mongoConverter, cellEditorProvider);
   }

   @Override
   protected String toLabelText(Object value) {
      return mongoConverter.convertValueToString(value, true);
   }
}
