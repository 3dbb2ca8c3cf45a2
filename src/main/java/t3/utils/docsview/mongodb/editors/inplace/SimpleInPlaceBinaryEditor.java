/*
 * Edits binary data as one line of text, with a grey hint label below it whose wording depends on
 * the subtype. Subtype 5 is converted with base16. Every other subtype is read and shown as a
 * UUID, and subtype 3 goes through UUIDHelpers.convertBetweenLUUIDandUUID both when shown and when
 * read back.
 */
package t3.utils.docsview.mongodb.editors.inplace;

import com.google.common.io.BaseEncoding;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

import t3.utils.mongodb.UUIDFormatter;
import t3.utils.mongodb.UUIDHelpers;
import t3.utils.swt.DpiGridDataFactory;
import t3.utils.swt.DpiGridLayoutFactory;

/**
 * One-line editor of the 16-byte subtypes: 3 (legacy UUID, shown in the same byte order as the
 * documents view), 4 (UUID) and 5 (MD5, as 32 hex digits).
 */
public class SimpleInPlaceBinaryEditor extends InPlaceBinaryEditor {

   private final Text text;

   public SimpleInPlaceBinaryEditor(Composite parent, int type) {
      super(parent, type);
      this.setLayout(DpiGridLayoutFactory.swtDefaults().numColumns(1).equalWidth(false).spacing(10, 10).margins(0, 0).create());

      text = new Text(this, SWT.BORDER | SWT.SINGLE);
      text.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).grab(true, false).create());

      Label lblFormat = new Label(this, SWT.NONE);
      lblFormat.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.TOP).grab(true, false).create());
      lblFormat.setForeground(getDisplay().getSystemColor(SWT.COLOR_TITLE_INACTIVE_FOREGROUND));
      // Any subtype other than 5 gets the UUID hint, including subtypes this editor is not
      // documented for.
      lblFormat.setText(5 == type ? "MD5: 32 hexadecimal digits" : "UUID: xxxxxxxx-xxxx-xxxx-xxxx-xxxxxxxxxxxx");
   }

   @Override
   public byte[] getValue() throws IllegalArgumentException {
      String input = text.getText().trim();
      if (5 == getBinaryFieldType()) {
         // The input is upper-cased so lowercase hex digits are also accepted. Bad digits or an
         // odd digit count make decode throw an IllegalArgumentException, which matches the
         // method's declared exception.
         byte[] md5 = BaseEncoding.base16().decode(input.toUpperCase());
         // Hex text that decodes but has the wrong length is refused here. For example, 30 digits
         // decode to 15 bytes.
         if (md5.length != 16) {
            throw new IllegalArgumentException("An MD5 has 16 bytes");
         }
         return md5;
      }
      byte[] uuid = new UUIDFormatter().fromString(input);
      // Subtype 3 bytes pass through the same helper that setValue applies before display, so the
      // text is read in the order it was shown.
      return 3 == getBinaryFieldType() ? UUIDHelpers.convertBetweenLUUIDandUUID(uuid) : uuid;
   }

   @Override
   public void setValue(byte[] value) {
      if (5 == getBinaryFieldType()) {
         // MD5 data is shown at whatever length it has, while null gives an empty field.
         text.setText(null == value ? "" : BaseEncoding.base16().encode(value));
      } else if (null == value || value.length != 16) {
         // Data of another length has no UUID form.
         text.setText("");
      } else if (3 == getBinaryFieldType()) {
         text.setText(UUIDHelpers.toString(UUIDHelpers.convertBetweenLUUIDandUUID(value)));
      } else {
         text.setText(UUIDHelpers.toString(value));
      }
   }
}
