package t3.utils.docsview.mongodb.editors.logic;

import org.bson.types.Symbol;

import t3.utils.docsview.editors.logic.EditorLogic;

/**
 * A BSON symbol, edited as its text. Any text fits; the value stays a Symbol, not a string.
 */
public class EditorLogicSymbol extends EditorLogic {

   @Override
   public String format(Object value) {
      if (value instanceof Symbol) {
         return ((Symbol) value).getSymbol();
      }
      return super.format(value);
   }

   @Override
   public Object parse(String text) {
      return new Symbol(null == text ? "" : text);
   }
}
