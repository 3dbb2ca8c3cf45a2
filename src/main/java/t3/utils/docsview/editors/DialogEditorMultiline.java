/*
 * Dialog that edits one string in a resizable, wrapping multi-line text. setContent stores the
 * starting text, and createDialogArea copies it into the widget while open() builds the dialog, so
 * setContent must come first. OK copies the widget's text into newValue, which getContent then
 * returns.
 */
package t3.utils.docsview.editors;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

import t3.utils.DBValueConverter;
import t3.utils.swt.DpiGridDataFactory;
import t3.utils.swt.DpiGridLayoutFactory;

/**
 * Edits a string in a multi-line text. Enter adds a line; Ctrl+Enter presses OK.
 */
public class DialogEditorMultiline extends DialogEditor<String> {

   private Text text;
   /** Original value. */
   private String originalValue = "";
   /** New value, null until OK. */
   private String newValue;

   public DialogEditorMultiline(Shell parentShell, DBValueConverter dbValueConverter) {
      super(parentShell, dbValueConverter);
   }

   @Override
   protected void configureShell(Shell newShell) {
      super.configureShell(newShell);
      newShell.setText("Editor: String");
   }

   @Override
   protected boolean isResizable() {
      return true;
   }

   @Override
   protected Control createDialogArea(Composite parent) {
      Composite container = (Composite) super.createDialogArea(parent);
      container.setLayout(DpiGridLayoutFactory.swtDefaults().numColumns(1).equalWidth(false).spacing(10, 10).margins(10, 10).create());

      text = new Text(container, SWT.BORDER | SWT.MULTI | SWT.WRAP | SWT.V_SCROLL);
      // Hints an area 450 wide and ten text lines tall; grab lets it take the extra space when the
      // shell is resized.
      text.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).hint(450, text.getLineHeight() * 10).grab(true, true).create());
      text.setText(originalValue);
      // Clearing doit stops Ctrl+Enter from being handled as a Return traversal, so okPressed runs
      // once here; plain Enter is not caught and reaches the text.
      text.addTraverseListener(e -> {
         if (e.detail == SWT.TRAVERSE_RETURN && (e.stateMask & SWT.CTRL) != 0) {
            e.doit = false;
            okPressed();
         }
      });
      return container;
   }

   @Override
   protected void createButtonsForButtonBar(Composite parent) {
      // OK is no default button, so Enter stays in the text
      createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, false);
      createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
   }

   @Override
   public void setContent(Object content) {
      // null content keeps the current starting text, which is empty unless set before.
      if (null != content) {
         originalValue = content.toString();
      }
   }

   @Override
   public String getContent() {
      // newValue is assigned only in okPressed, so before OK or after Cancel the starting text
      // comes back.
      return null == newValue ? originalValue : newValue;
   }

   @Override
   protected void okPressed() {
      // Read before the dialog disposes the text
      newValue = text.getText();
      super.okPressed();
   }
}
