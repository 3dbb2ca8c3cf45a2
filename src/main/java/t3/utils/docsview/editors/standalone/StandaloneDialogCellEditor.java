/*
 * Form editor for a value of a given FieldType that is shown, not typed: the value is held in a
 * field of type T, a read-only text shows it as the DBValueConverter renders it, and the "..."
 * button opens the provider's dialog for that type. The dialog starts from the held value and, on
 * OK, its result goes through setValue, which updates both the field and the text; Cancel changes
 * nothing.
 */
package t3.utils.docsview.editors.standalone;

import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

import t3.utils.DBValueConverter;
import t3.utils.docsview.editors.CellEditorProvider;
import t3.utils.docsview.editors.DialogEditor;
import t3.utils.document.FieldType;
import t3.utils.swt.DpiGridDataFactory;
import t3.utils.swt.DpiGridLayoutFactory;

/**
 * Standalone editor of a structured value: shows the value as read-only text and edits it in the
 * provider's dialog editor for the type.
 */
public class StandaloneDialogCellEditor<T> extends StandaloneEditor {

   private final FieldType fieldType;
   private final DBValueConverter dbValueConverter;
   private final CellEditorProvider cellEditorProvider;
   private final Text text;
   /**
    * The value as last set; the text only displays it, so getValue never reads the widget.
    */
   private T value;

   public StandaloneDialogCellEditor(Composite parent, FieldType fieldType, DBValueConverter dbValueConverter,
                                     CellEditorProvider cellEditorProvider) {
      super(parent);
      this.fieldType = fieldType;
      this.dbValueConverter = dbValueConverter;
      this.cellEditorProvider = cellEditorProvider;
      setLayout(DpiGridLayoutFactory.swtDefaults().numColumns(2).equalWidth(false).margins(0, 0).create());

      text = new Text(this, SWT.BORDER | SWT.SINGLE | SWT.READ_ONLY);
      text.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).grab(true, false).create());
      Button button = new Button(this, SWT.PUSH);
      button.setText("...");
      button.addListener(SWT.Selection, e -> openDialog());
   }

   @SuppressWarnings("unchecked")
   private void openDialog() {
      DialogEditor<?> dialog = cellEditorProvider.createDialogEditor(fieldType, getShell());
      dialog.setContent(value);
      if (dialog.open() == Window.OK) {
         setValue((T) dialog.getContent());
      }
   }

   @SuppressWarnings("unchecked")
   @Override
   public void setValue(Object value) {
      this.value = (T) value;
      // null shows as empty text rather than being passed to the converter.
      text.setText(null == value ? "" : dbValueConverter.convertValueToString(value, true));
   }

   @Override
   public T getValue() {
      return value;
   }
}
