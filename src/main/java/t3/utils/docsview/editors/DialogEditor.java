package t3.utils.docsview.editors;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.widgets.Shell;

import t3.utils.DBValueConverter;

/**
 * A modal dialog that edits one value. Hand the value in with setContent before open(), and read
 * the result with getContent after open() returned OK.
 */
public abstract class DialogEditor<T> extends Dialog {

   protected DBValueConverter dbValueConverter;

   public DialogEditor(Shell parentShell, DBValueConverter dbValueConverter) {
      super(parentShell);
      this.dbValueConverter = dbValueConverter;
   }

   public abstract void setContent(Object content);

   public abstract T getContent();
}
