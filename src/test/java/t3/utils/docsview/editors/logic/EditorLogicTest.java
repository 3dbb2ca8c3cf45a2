/*
 * Each test builds one EditorLogic and checks it in both directions. parse turns text into a typed
 * value or throws IllegalArgumentException, validate gives null for good text and a reason
 * otherwise, and format gives text that parse reads back to the same value. refused() checks both
 * the throw and the reason for every bad text.
 */
package t3.utils.docsview.editors.logic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.text.MessageFormat;
import java.util.Date;

import org.bson.types.BSONTimestamp;
import org.bson.types.ObjectId;
import org.bson.types.Symbol;
import org.junit.jupiter.api.Test;

import t3.utils.docsview.mongodb.editors.logic.EditorLogicObjectId;
import t3.utils.docsview.mongodb.editors.logic.EditorLogicSymbol;
import t3.utils.docsview.mongodb.editors.logic.EditorLogicTimestamp;

/**
 * The typed-value rules behind the cell editors: text that doesn't fit the type is refused, text
 * that fits gives a value of exactly that type, and a formatted value parses back to itself.
 */
class EditorLogicTest {

   private static void refused(EditorLogic logic, String... texts) {
      for (String text : texts) {
         assertThrows(IllegalArgumentException.class, () -> logic.parse(text), text);
         // The reason is a MessageFormat pattern in TextCellEditor; it must survive any input.
         String reason = logic.validate(text);
         // A null reason here would mean validate lets through text that parse refuses.
         assertNotNull(reason, text);
         MessageFormat.format(reason, text);
      }
   }

   @Test
   void intAndLongRefuseOverflowAndFractions() {
      // The flag picks the width: true for int, false for long, as the 2147483648 cases below
      // show.
      EditorLogic intLogic = new EditorLogicNumberIntLong(true);
      EditorLogic longLogic = new EditorLogicNumberIntLong(false);
      // 2147483648 is one past the int maximum, and "{0}" checks that the text stays harmless
      // inside the reason pattern.
      refused(intLogic, "2147483648", "1.5", "", "{0}");
      refused(longLogic, "9223372036854775808", "1e3", "abc");
      // Spaces around the number are trimmed before parsing.
      assertEquals(-42, intLogic.parse(" -42 "));
      assertEquals(2147483648L, longLogic.parse("2147483648"));
      assertNull(intLogic.validate("7"));
   }

   @Test
   void doubleRefusesSuffixesHexAndOverflow() {
      EditorLogic logic = new EditorLogicNumber();
      // Double.parseDouble would take the "d" and "f" suffixes and hex floats, and would turn
      // 1e400 into Infinity; this logic refuses all of them, as well as a comma decimal.
      refused(logic, "1d", "2f", "0x1p3", "1e400", "1,5", "");
      assertEquals(-1500.0, logic.parse("-1.5e3"));
      // The word Infinity is still accepted, with its sign.
      assertEquals(Double.NEGATIVE_INFINITY, logic.parse("-Infinity"));
      assertEquals(0.1, logic.parse(logic.format(0.1)));
      // Round trips of 0.1 and the smallest subnormal show that format keeps every digit parse
      // needs.
      assertEquals(Double.MIN_VALUE, logic.parse(logic.format(Double.MIN_VALUE)));
   }

   @Test
   void booleanAcceptsOnlyTrueOrFalse() {
      EditorLogic logic = new EditorLogicBoolean();
      // Only true or false are accepted, in any case and after trimming.
      refused(logic, "yes", "1", "");
      assertEquals(Boolean.TRUE, logic.parse(" TRUE "));
      assertEquals(Boolean.FALSE, logic.parse("false"));
   }

   @Test
   void dateReadsIsoWithOffsetAndRoundTrips() {
      EditorLogic logic = new EditorLogicDate();
      // The texts refused are month 13, a word, a time with no date, and empty text.
      refused(logic, "2020-13-01", "yesterday", "T12:00", "");
      // 13:00 at +01:00 is 12:00 UTC, which is 1580472000000 ms.
      assertEquals(new Date(1580472000000L), logic.parse("2020-01-31T13:00:00+01:00"));
      // A text with no offset is read as UTC.
      assertEquals(new Date(1580472000000L), logic.parse("2020-01-31T12:00"));
      Date d = new Date(1580472000123L);
      // format writes UTC with milliseconds and a Z.
      assertEquals("2020-01-31T12:00:00.123Z", logic.format(d));
      assertEquals(d, logic.parse(logic.format(d)));
   }

   @Test
   void objectIdNeeds24HexDigits() {
      EditorLogic logic = new EditorLogicObjectId();
      // The refused texts are 23 hex digits, 24 characters that include the non-hex "zz", and
      // empty text.
      refused(logic, "5e0b6f1c2d3a4b5c6d7e8f9", "zz5dc40e8bdb576f60da868e", "");
      ObjectId id = new ObjectId();
      // Upper-case digits and surrounding spaces are still accepted.
      assertEquals(id, logic.parse(" " + logic.format(id).toUpperCase() + " "));
   }

   @Test
   void timestampTakesUnsigned32BitParts() {
      EditorLogic logic = new EditorLogicTimestamp();
      // Each part must fit an unsigned 32-bit number, and the Timestamp(time, inc) wrapper with
      // both parts is required.
      refused(logic, "Timestamp(1, -1)", "Timestamp(4294967296, 0)", "1, 2", "Timestamp(1)");
      BSONTimestamp ts = (BSONTimestamp) logic.parse("Timestamp( 4294967295 ,7)");
      // 4294967295 is stored in a signed int, so it reads back as -1.
      assertEquals(-1, ts.getTime());
      assertEquals(7, ts.getInc());
      // format writes the time unsigned again and with normalised spacing.
      assertEquals("Timestamp(4294967295, 7)", logic.format(ts));
      assertEquals(ts, logic.parse(logic.format(ts)));
   }

   @Test
   void symbolStaysASymbol() {
      EditorLogic logic = new EditorLogicSymbol();
      Object value = logic.parse("abc def");
      assertInstanceOf(Symbol.class, value);
      assertEquals(new Symbol("abc def"), value);
      assertEquals("abc def", logic.format(value));
      // The string logic, by contrast, gives a plain String.
      assertEquals("x y", new EditorLogicString().parse("x y"));
   }
}
