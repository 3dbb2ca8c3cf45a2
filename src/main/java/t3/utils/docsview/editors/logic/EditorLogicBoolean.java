package t3.utils.docsview.editors.logic;

/**
 * Accepts only "true" or "false" (any letter case, surrounding blanks ignored).
 */
public class EditorLogicBoolean extends EditorLogic {

   @Override
   public Object parse(String text) {
      String value = null == text ? "" : text.trim();
      if ("true".equalsIgnoreCase(value)) {
         return Boolean.TRUE;
      }
      if ("false".equalsIgnoreCase(value)) {
         return Boolean.FALSE;
      }
      throw new IllegalArgumentException("A boolean must be true or false");
   }
}
