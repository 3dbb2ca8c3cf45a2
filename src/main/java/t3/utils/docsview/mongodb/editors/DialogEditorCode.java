/*
 * Dialog that edits the code text of a BSON Code value in a JsonEditor. setContent may be called
 * before or after the dialog area exists: the value is cached, and assignContent copies it into
 * the document only once both the document and the cached value are present. getContent always
 * builds a new Code from the current document text, so it needs the dialog area to have been
 * created.
 */
package t3.utils.docsview.mongodb.editors;

import org.bson.types.Code;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.text.IDocument;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

import t3.utils.DBValueConverter;
import t3.utils.docsview.editors.DialogEditor;
import t3.utils.editors.json.JsonEditor;
import t3.utils.swt.DpiGridDataFactory;
import t3.utils.swt.DpiGridLayoutFactory;
import t3.utils.swt.SwtUtils;

public class DialogEditorCode extends DialogEditor<Code> {

   private JsonEditor jsonEditor;

   /**
    * Holds the last non-null value given to setContent. assignContent casts it to Code.
    */
   private Object contentCache;
   private IDocument document;

   public DialogEditorCode(Shell parentShell, DBValueConverter dbValueConverter) {
      super(parentShell, dbValueConverter);
   }

   @Override
   protected boolean isResizable() {
      return true;
   }

   @Override
   protected void configureShell(Shell newShell) {
      super.configureShell(newShell);
      newShell.setText("Editor: Code");
   }

   @Override
   protected Control createDialogArea(Composite parent) {
      // Setup
      Composite container = (Composite) super.createDialogArea(parent);
      container.setLayout(DpiGridLayoutFactory.swtDefaults().numColumns(1).equalWidth(false).spacing(10, 10).margins(10, 10).create());

      // JSON Editor
      jsonEditor = new JsonEditor(container, SWT.NONE, 13);
      // The height hint is ten editor lines, with one line height converted from physical to
      // logical pixels and then multiplied by ten.
      jsonEditor.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).grab(true, true).hint(450, SwtUtils.physical2LogicalY(jsonEditor.getLineHeight()) * 10)
            .create());
      document = jsonEditor.getDocument();
      assignContent();
      return container;
   }

   @Override
   protected void createButtonsForButtonBar(Composite parent) {
      // create OK and Cancel buttons by default
      createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
      createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
   }

   @Override
   public void setContent(Object content) {
      // A null value is ignored and keeps any earlier content.
      if (null == content) {
         return;
      }
      contentCache = content;
      assignContent();
   }

   private void assignContent() {
      if (document != null && contentCache != null) {
         document.set(((Code) contentCache).getCode());
      }
   }

   @Override
   public Code getContent() {
      return new Code(document.get());
   }

   @Override
   protected void initializeBounds() {
      super.initializeBounds();
      getShell().setMinimumSize(getShell().getSize());
   }

}
