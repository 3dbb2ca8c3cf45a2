/*
 * Converts BSONTimestamp values to and from the text Timestamp(seconds, increment). format prints
 * both int parts as unsigned, and parse range-checks each part as a long before narrowing it back
 * to int.
 */
package t3.utils.docsview.mongodb.editors.logic;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bson.types.BSONTimestamp;

import t3.utils.docsview.editors.logic.EditorLogic;

/**
 * A BSON timestamp, edited in the shell form Timestamp(seconds, increment). Both parts are
 * unsigned 32-bit numbers.
 */
public class EditorLogicTimestamp extends EditorLogic {

   /**
    * Each part must be plain digits, so a sign fails the match. Whitespace is allowed around the
    * parentheses and the comma, and leading zeros are kept.
    */
   private static final Pattern TIMESTAMP = Pattern.compile("Timestamp\\s*\\(\\s*(\\d+)\\s*,\\s*(\\d+)\\s*\\)");
   private static final long MAX_UINT32 = 0xFFFFFFFFL;

   @Override
   public String format(Object value) {
      if (value instanceof BSONTimestamp) {
         BSONTimestamp ts = (BSONTimestamp) value;
         return String.format("Timestamp(%s, %s)", Integer.toUnsignedString(ts.getTime()), Integer.toUnsignedString(ts.getInc()));
      }
      return super.format(value);
   }

   @Override
   public Object parse(String text) {
      Matcher m = TIMESTAMP.matcher(null == text ? "" : text.trim());
      if (!m.matches()) {
         throw new IllegalArgumentException("A timestamp must read Timestamp(seconds, increment)");
      }
      // For example, Timestamp(4294967295, 1) passes the check and its first part casts to int -1,
      // which format prints as 4294967295 again.
      return new BSONTimestamp((int) toUInt32(m.group(1)), (int) toUInt32(m.group(2)));
   }

   private static long toUInt32(String digits) {
      // At most 10 digits keeps parseLong from overflowing before the range check.
      if (digits.length() > 10 || Long.parseLong(digits) > MAX_UINT32) {
         // For example, 4294967296 has 10 digits but is over the limit, so it is rejected here.
         throw new IllegalArgumentException("Timestamp parts must not exceed 4294967295");
      }
      return Long.parseLong(digits);
   }
}
