/*
 * Supplies the editors used for MongoDB document fields. Each factory method switches on the
 * FieldType and returns a new editor: a table CellEditor, a StandaloneEditor, or a modal
 * DialogEditor, plus one plain-text standalone editor that ignores the type. Any type without a
 * case yields null, so callers must check the result. Each editor that needs a converter gets its
 * own new MongoConverter, and several also receive this provider.
 */
package t3.utils.docsview.mongodb.editors;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;

import t3.utils.docsview.editors.CellEditorBoolean;
import t3.utils.docsview.editors.CellEditorDate;
import t3.utils.docsview.editors.CellEditorNumber;
import t3.utils.docsview.editors.CellEditorNumberInt;
import t3.utils.docsview.editors.CellEditorNumberLong;
import t3.utils.docsview.editors.CellEditorPattern;
import t3.utils.docsview.editors.CellEditorProvider;
import t3.utils.docsview.editors.CellEditorString;
import t3.utils.docsview.editors.DialogEditor;
import t3.utils.docsview.editors.DialogEditorMultiline;
import t3.utils.docsview.editors.DialogEditorPattern;
import t3.utils.docsview.editors.logic.EditorLogicBoolean;
import t3.utils.docsview.editors.logic.EditorLogicDate;
import t3.utils.docsview.editors.logic.EditorLogicNumber;
import t3.utils.docsview.editors.logic.EditorLogicNumberIntLong;
import t3.utils.docsview.editors.logic.EditorLogicString;
import t3.utils.docsview.editors.standalone.StandaloneDialogCellEditor;
import t3.utils.docsview.editors.standalone.StandaloneEditor;
import t3.utils.docsview.editors.standalone.StandaloneTextCellEditor;
import t3.utils.docsview.editors.standalone.StandaloneTextDialogCellEditor;
import t3.utils.docsview.mongodb.editors.logic.EditorLogicObjectId;
import t3.utils.docsview.mongodb.editors.logic.EditorLogicSymbol;
import t3.utils.docsview.mongodb.editors.logic.EditorLogicTimestamp;
import t3.utils.document.FieldType;
import t3.utils.mongodb.MongoConverter;

public class CellEditorProviderMongo extends CellEditorProvider {

   /**
    * The MongoDB-specific types (CODE, TIMESTAMP, CODE_WITH_SCOPE, OBJECT_ID, DBREF, BINARY,
    * SYMBOL) use editor classes from this package. The remaining types use the shared editors from
    * the generic editors package. Every FieldType without a case, such as a nested document type,
    * gets null.
    */
   @Override
   public CellEditor createCellEditor(FieldType fieldType, Composite parent) {
      switch (fieldType) {
         case STRING:
            // The string cell editor and the DBREF cell editor are the only cell editors that
            // receive this provider.
            return new CellEditorString(parent, this);
         case CODE:
            return new CellEditorCode(parent, new MongoConverter());
         case BOOLEAN:
            return new CellEditorBoolean(parent);
         case DATE:
            return new CellEditorDate(parent);
         case NUMBER:
            return new CellEditorNumber(parent);
         case NUMBER_INT:
            return new CellEditorNumberInt(parent);
         case NUMBER_LONG:
            return new CellEditorNumberLong(parent);
         case TIMESTAMP:
            return new CellEditorTimestamp(parent);
         case CODE_WITH_SCOPE:
            return new CellEditorCodeWScope(parent, new MongoConverter());
         case OBJECT_ID:
            return new CellEditorObjectId(parent);
         case REGEX:
            return new CellEditorPattern(parent);
         case DBREF:
            return new CellEditorDBRef(parent, new MongoConverter(), this);
         case BINARY:
            return new CellEditorBinary(parent, new MongoConverter());
         case SYMBOL:
            return new CellEditorSymbol(parent);
         default:
            return null;
      }
   }

   /**
    * Types edited as a single line of text get a StandaloneTextCellEditor paired with a matching
    * EditorLogic. CODE, CODE_WITH_SCOPE, REGEX, DBREF and BINARY get a StandaloneDialogCellEditor,
    * which receives the field type and this provider. Each of those five types also has a case in
    * createDialogEditor below.
    */
   @Override
   public StandaloneEditor createStandaloneEditor(FieldType fieldType, Composite parent) {
      switch (fieldType) {
         case STRING:
            // STRING uses a text editor that also takes a FieldType and this provider, and STRING
            // also has a multiline case in createDialogEditor.
            return new StandaloneTextDialogCellEditor(parent, new EditorLogicString(), FieldType.STRING,
                  new MongoConverter(), this);
         case CODE:
            return new StandaloneDialogCellEditor<>(parent, fieldType, new MongoConverter(), this);
         case BOOLEAN:
            return new StandaloneTextCellEditor(parent, new EditorLogicBoolean(), new MongoConverter(), this);
         case DATE:
            return new StandaloneTextCellEditor(parent, new EditorLogicDate(), new MongoConverter(), this);
         case NUMBER:
            return new StandaloneTextCellEditor(parent, new EditorLogicNumber(), new MongoConverter(), this);
         case NUMBER_INT:
            // The boolean flag selects the int variant (true) here and the long variant (false) in
            // the next case.
            return new StandaloneTextCellEditor(parent, new EditorLogicNumberIntLong(true), new MongoConverter(), this);
         case NUMBER_LONG:
            return new StandaloneTextCellEditor(parent, new EditorLogicNumberIntLong(false), new MongoConverter(),
                                                this);
         case TIMESTAMP:
            return new StandaloneTextCellEditor(parent, new EditorLogicTimestamp(), new MongoConverter(), this);
         case CODE_WITH_SCOPE:
            return new StandaloneDialogCellEditor<>(parent, fieldType, new MongoConverter(), this);
         case OBJECT_ID:
            return new StandaloneTextCellEditor(parent, new EditorLogicObjectId(), new MongoConverter(), this);
         case REGEX:
            return new StandaloneDialogCellEditor<>(parent, fieldType, new MongoConverter(), this);
         case DBREF:
            return new StandaloneDialogCellEditor<>(parent, fieldType, new MongoConverter(), this);
         case BINARY:
            return new StandaloneDialogCellEditor<>(parent, fieldType, new MongoConverter(), this);
         case SYMBOL:
            return new StandaloneTextCellEditor(parent, new EditorLogicSymbol(), new MongoConverter(), this);
         default:
            return null;
      }
   }

   /**
    * Only six types have a dialog. STRING, CODE, CODE_WITH_SCOPE, REGEX, DBREF and BINARY are
    * handled, and every other type returns null.
    */
   @Override
   public DialogEditor<?> createDialogEditor(FieldType fieldType, Shell shell) {
      switch (fieldType) {
         case STRING:
            return new DialogEditorMultiline(shell, new MongoConverter());
         case CODE:
            return new DialogEditorCode(shell, new MongoConverter());
         case CODE_WITH_SCOPE:
            return new DialogEditorCodeWScope(shell, new MongoConverter());
         case REGEX:
            return new DialogEditorPattern(shell, new MongoConverter());
         case DBREF:
            return new DialogEditorDBRef(shell, new MongoConverter(), this);
         case BINARY:
            return new DialogEditorBinary(shell, new MongoConverter());
         default:
            return null;
      }
   }

   /**
    * The result does not depend on any field type: it always uses string editing logic.
    */
   @Override
   public StandaloneEditor createStandaloneTextEditor(Composite parent) {
      return new StandaloneTextCellEditor(parent, new EditorLogicString(), new MongoConverter(), this);
   }
}
