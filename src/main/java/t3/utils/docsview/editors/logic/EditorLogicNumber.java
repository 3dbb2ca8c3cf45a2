package t3.utils.docsview.editors.logic;

import java.math.BigDecimal;

/**
 * A double: a decimal number (optionally with exponent), NaN, Infinity or -Infinity. Numbers
 * beyond the double range are refused.
 */
public class EditorLogicNumber extends EditorLogic {

   @Override
   public Object parse(String text) {
      String value = null == text ? "" : text.trim();
      switch (value) {
         case "NaN":
            return Double.NaN;
         case "Infinity":
         case "+Infinity":
            return Double.POSITIVE_INFINITY;
         case "-Infinity":
            return Double.NEGATIVE_INFINITY;
         default:
            break;
      }
      double d;
      try {
         // BigDecimal refuses what Double.parseDouble would let through: hex floats and type
         // suffixes such as "1d" or "2f".
         d = new BigDecimal(value).doubleValue();
      } catch (NumberFormatException e) {
         throw new IllegalArgumentException("Not a number");
      }
      if (Double.isInfinite(d)) {
         throw new IllegalArgumentException("The number is out of the double range");
      }
      return d;
   }
}
