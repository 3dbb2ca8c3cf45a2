package t3.utils.datetime;

import java.util.Date;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;

/**
 * Date formats for display. JsonParser.parseDate reads each of them back.
 */
public class Formatters {
	/**
	 * For example "2020-01-31 13:45:00.000 +01:00".
	 */
	public static DateTimeFormatter getDefaultFormatter(String timeZoneId) {
		return DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss.SSS ZZ").withZone(DateTimeZone.forID(timeZoneId));
	}

	/**
	 * For example "2020-01-31T12:45:00.000Z".
	 */
	public static DateTimeFormatter getIsoUTCFormatter() {
		return ISODateTimeFormat.dateTime().withZoneUTC();
	}

	/**
	 * For example "2020-01-31T13:45:00.000+01:00", in the zone of the printed DateTime.
	 */
	public static DateTimeFormatter getIsoWithOffsetFormatter() {
		return ISODateTimeFormat.dateTime();
	}

	public static DateTime convertToTimeZone(long millis, String timeZoneId) {
		return new DateTime(millis, DateTimeZone.forID(timeZoneId));
	}

	public static DateTime convertToTimeZone(Date date, String timeZoneId) {
		return convertToTimeZone(date.getTime(), timeZoneId);
	}
}
