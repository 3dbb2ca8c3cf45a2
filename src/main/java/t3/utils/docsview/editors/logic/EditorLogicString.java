package t3.utils.docsview.editors.logic;

/**
 * Any text is a valid string; null is read as "".
 */
public class EditorLogicString extends EditorLogic {

   @Override
   public Object parse(String text) {
      return null == text ? "" : text;
   }
}
