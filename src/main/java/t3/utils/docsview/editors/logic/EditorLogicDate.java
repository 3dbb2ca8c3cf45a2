package t3.utils.docsview.editors.logic;

import java.util.Date;

import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;

/**
 * A date in ISO-8601 form. It is shown in UTC with milliseconds, e.g. 2020-01-31T12:00:00.000Z;
 * the time and the offset may be left out when typing (no offset means UTC).
 */
public class EditorLogicDate extends EditorLogic {

   private static final DateTimeFormatter PRINTER = ISODateTimeFormat.dateTime().withZoneUTC();
   private static final DateTimeFormatter PARSER = ISODateTimeFormat.dateOptionalTimeParser().withZoneUTC();

   @Override
   public String format(Object value) {
      if (value instanceof Date) {
         return PRINTER.print(((Date) value).getTime());
      }
      return super.format(value);
   }

   @Override
   public Object parse(String text) {
      String value = null == text ? "" : text.trim();
      try {
         return new Date(PARSER.parseMillis(value));
      } catch (IllegalArgumentException e) {
         throw new IllegalArgumentException("Not an ISO-8601 date, e.g. 2020-01-31T12:00:00.000Z");
      }
   }
}
