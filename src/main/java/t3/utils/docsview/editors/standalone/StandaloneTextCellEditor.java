/*
 * Form editor that holds a typed value as one line of text: setValue writes the editor logic's
 * format of the value, and getValue parses the current text back, giving null when parsing fails.
 * A modify listener re-validates after every change, those from setValue included, and marks
 * refused text. Subclasses may add widgets to the grid and make the text read-only.
 */
package t3.utils.docsview.editors.standalone;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

import t3.utils.DBValueConverter;
import t3.utils.docsview.editors.CellEditorProvider;
import t3.utils.docsview.editors.logic.EditorLogic;
import t3.utils.swt.DpiGridDataFactory;
import t3.utils.swt.DpiGridLayoutFactory;

/**
 * Standalone text editor of a typed value. Text that doesn't fit the type is shown in red, with
 * the reason as tooltip, and getValue gives null for it.
 */
public class StandaloneTextCellEditor extends StandaloneEditor {

   protected final EditorLogic editorLogic;
   protected final CellEditorProvider cellEditorProvider;
   protected final Text text;

   public StandaloneTextCellEditor(Composite parent, EditorLogic editorLogic, DBValueConverter dbValueConverter,
                                   CellEditorProvider cellEditorProvider) {
      super(parent);
      this.editorLogic = editorLogic;
      this.cellEditorProvider = cellEditorProvider;
      setLayout(DpiGridLayoutFactory.swtDefaults().numColumns(1).equalWidth(false).margins(0, 0).create());

      text = new Text(this, SWT.BORDER | SWT.SINGLE);
      text.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).grab(true, false).create());
      text.addModifyListener(e -> {
         // A read-only text is not validated, so it never shows the error colour; a null
         // foreground and tooltip restore the defaults once the text fits.
         String error = text.getEditable() ? editorLogic.validate(text.getText()) : null;
         text.setForeground(null == error ? null : getDisplay().getSystemColor(SWT.COLOR_RED));
         text.setToolTipText(error);
      });
   }

   @Override
   public void setValue(Object value) {
      text.setText(editorLogic.format(value));
   }

   @Override
   public Object getValue() {
      try {
         return editorLogic.parse(text.getText());
      } catch (IllegalArgumentException e) {
         return null;
      }
   }
}
