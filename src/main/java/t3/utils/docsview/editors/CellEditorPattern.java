package t3.utils.docsview.editors;

import java.util.regex.Pattern;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;

/**
 * In-cell regular expression editor: shows /pattern/flags and edits in DialogEditorPattern.
 */
public class CellEditorPattern extends CellEditorWithDialog {

   public CellEditorPattern(Composite parent) {
      super(parent);
   }

   @Override
   protected DialogEditor<?> createDialogEditor(Shell shell) {
      // The pattern dialog needs no value converter.
      return new DialogEditorPattern(shell, null);
   }

   @Override
   protected String toLabelText(Object value) {
      if (value instanceof Pattern) {
         return DialogEditorPattern.toSlashForm((Pattern) value);
      }
      return value.toString();
   }
}
