package t3.utils.docsview.editors.logic;

/**
 * The rules of one value type edited as text: formats a value for editing and parses the edited
 * text back into a value of that type. Text that doesn't fit the type is refused.
 */
public abstract class EditorLogic {

   /**
    * The text shown for a value. null gives "".
    */
   public String format(Object value) {
      return null == value ? "" : value.toString();
   }

   /**
    * Parses the text into a value of the editor's type.
    *
    * @throws IllegalArgumentException with the reason, when the text doesn't fit the type. The
    *            reason holds no braces or quotes, as JFace uses it as a MessageFormat pattern.
    */
   public abstract Object parse(String text) throws IllegalArgumentException;

   /**
    * Returns null when the text fits the type, else the reason it is refused.
    */
   public String validate(String text) {
      try {
         parse(text);
         return null;
      } catch (IllegalArgumentException e) {
         return e.getMessage();
      }
   }
}
