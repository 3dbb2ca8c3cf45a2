/*
 * Dialog that edits a BSON CodeWScope on two tabs: the code text, and the scope as JSON. Content
 * is cached and copied into both documents once they exist; the scope is serialised through the
 * converter's JSON serializer, and a null scope is shown as an empty document. okPressed parses
 * the scope text back with JsonParserMongoDB into scopeAsBSON, and only a successful parse closes
 * the dialog. getContent pairs the current code text with that parsed scope, so before a
 * successful OK the scope it returns is null.
 */
package t3.utils.docsview.mongodb.editors;

import org.bson.BSONObject;
import org.bson.BasicBSONObject;
import org.bson.types.CodeWScope;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.text.IDocument;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;

import t3.utils.DBValueConverter;
import t3.utils.DBValueSerializer;
import t3.utils.docsview.editors.DialogEditor;
import t3.utils.editors.json.JsonEditor;
import t3.utils.json.JsonParseException;
import t3.utils.mongodb.json.parser.JsonParserMongoDB;
import t3.utils.swt.DpiGridDataFactory;
import t3.utils.swt.DpiGridLayoutFactory;
import t3.utils.swt.SwtUtils;

public class DialogEditorCodeWScope extends DialogEditor<CodeWScope> {

   /**
    * Holds the last non-null value given to setContent. assignContent casts it to CodeWScope.
    */
   private Object contentCache;

   private JsonEditor editorCode;
   private JsonEditor editorScope;

   private IDocument documentCode;
   private IDocument documentScope;

   /**
    * Stays null until okPressed parses the scope text. A failed parse leaves the previous value
    * unchanged.
    */
   private BSONObject scopeAsBSON = null;
   /**
    * Kept as fields so that okPressed can bring the Scope tab forward when its JSON is invalid.
    */
   TabFolder tabFolder;
   TabItem tabItemScope;

   public DialogEditorCodeWScope(Shell parentShell, DBValueConverter dbValueConverter) {
      super(parentShell, dbValueConverter);
   }

   @Override
   protected void configureShell(Shell newShell) {
      super.configureShell(newShell);
      newShell.setText("Editor: Code with Scope");
   }

   @Override
   protected boolean isResizable() {
      return true;
   }

   @Override
   protected Control createDialogArea(Composite parent) {
      // Setup
      Composite container = (Composite) super.createDialogArea(parent);
      container.setLayout(DpiGridLayoutFactory.swtDefaults().numColumns(1).equalWidth(false).spacing(10, 10).margins(10, 10).create());

      // TabFolder
      tabFolder = new TabFolder(container, SWT.NONE);
      tabFolder.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).grab(true, true).create());

      // Create the Code page
      TabItem tabItemCode = new TabItem(tabFolder, SWT.NONE);
      tabItemCode.setText("Code");
      Composite compositeCode = new Composite(tabFolder, SWT.NONE);
      tabItemCode.setControl(compositeCode);
      compositeCode.setLayout(DpiGridLayoutFactory.swtDefaults().numColumns(1).equalWidth(false).create());

      // Code Editor
      editorCode = new JsonEditor(compositeCode, SWT.NONE, 13);
      editorCode.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).grab(true, true).hint(450, SwtUtils.physical2LogicalY(editorCode.getLineHeight() * 10))
            .create());
      documentCode = editorCode.getDocument();

      // Create the Scope page
      tabItemScope = new TabItem(tabFolder, SWT.NONE);
      tabItemScope.setText("Scope");
      Composite compositeScope = new Composite(tabFolder, SWT.NONE);
      tabItemScope.setControl(compositeScope);
      compositeScope.setLayout(DpiGridLayoutFactory.swtDefaults().numColumns(1).equalWidth(false).create());

      // Scope Editor
      editorScope = new JsonEditor(compositeScope, SWT.NONE, 13);
      editorScope.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).grab(true, true).hint(450, SwtUtils.physical2LogicalY(editorScope.getLineHeight() * 10))
            .create());
      documentScope = editorScope.getDocument();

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
      if (null == content) {
         return;
      }
      contentCache = content;
      assignContent();
   }

   private void assignContent() {
      // Both documents and a cached value are required, so assignContent works in either call
      // order: from setContent before the dialog opens, or from createDialogArea after it.
      if (documentCode == null || documentScope == null || contentCache == null) {
         return;
      }
      CodeWScope cws = (CodeWScope) contentCache;
      documentCode.set(cws.getCode());
      BSONObject scope = cws.getScope();
      // A missing scope is shown as the serialised form of an empty document, so the Scope tab
      // always holds JSON that okPressed can parse.
      if (null == scope) {
         scope = new BasicBSONObject();
      }
      // dbValueConverter is the converter passed to the constructor and held by the superclass.
      DBValueSerializer.Result jsonResult = dbValueConverter.getJsonSerializer().serialize(scope);
      documentScope.set(jsonResult.text);
   }

   @Override
   public CodeWScope getContent() {
      return new CodeWScope(documentCode.get(), scopeAsBSON);
   }

   @Override
   protected void okPressed() {
      // Test if Scope is valid
      try {
         String scopeAsString = documentScope.get();
         // Empty text gives an empty scope instead of a parse error. Text made only of whitespace
         // has a non-zero length and still goes to the parser.
         if (scopeAsString.length() > 0) {
            JsonParserMongoDB parser = new JsonParserMongoDB();
            this.scopeAsBSON = parser.parse(documentScope.get());
         } else {
            this.scopeAsBSON = new BasicBSONObject();
         }
      } catch (JsonParseException e) {
         MessageDialog.openError(getShell(), "Error",
               String.format("The provided Scope seems not to be a valid JSON document.%n%nPlease update the content of the Scope"));
         // Switching to the Scope tab replaces whatever tab the user had open. The return keeps
         // the dialog open so the scope can be corrected.
         tabFolder.setSelection(tabItemScope); // selection overwrites the previous user selection
         return;
      }
      super.okPressed();
   }

   @Override
   protected void initializeBounds() {
      // As in the Code dialog, the initial size becomes the minimum size.
      super.initializeBounds();
      getShell().setMinimumSize(getShell().getSize());
   }
}
