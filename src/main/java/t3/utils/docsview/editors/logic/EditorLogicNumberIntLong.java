package t3.utils.docsview.editors.logic;

/**
 * A whole number that must fit a 32-bit int (isInt) or a 64-bit long.
 */
public class EditorLogicNumberIntLong extends EditorLogic {

   private final boolean isInt;

   public EditorLogicNumberIntLong(boolean isInt) {
      this.isInt = isInt;
   }

   @Override
   public Object parse(String text) {
      String value = null == text ? "" : text.trim();
      try {
         return isInt ? (Object) Integer.parseInt(value) : (Object) Long.parseLong(value);
      } catch (NumberFormatException e) {
         throw new IllegalArgumentException(isInt ? "Not a whole number in the int (32-bit) range"
               : "Not a whole number in the long (64-bit) range");
      }
   }
}
