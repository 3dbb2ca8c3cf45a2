package t3.utils.docsview.mongodb.editors.inplace;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

/**
 * Editor of the data of a binary value of one subtype, embedded in DialogEditorBinary.
 */
public abstract class InPlaceBinaryEditor extends Composite {

   private final int binaryFieldType;

   public InPlaceBinaryEditor(Composite parent, int binaryFieldType) {
      // The subtype is no SWT style.
      super(parent, SWT.NONE);
      this.binaryFieldType = binaryFieldType;
   }

   /**
    * The binary subtype (0-255) this editor handles, -1 for none.
    */
   public int getBinaryFieldType() {
      return binaryFieldType;
   }

   /**
    * @throws IllegalArgumentException when the edited text can't be converted into the data
    */
   public abstract byte[] getValue() throws IllegalArgumentException;

   public abstract void setValue(byte[] value);
}
