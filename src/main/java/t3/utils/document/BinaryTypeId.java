package t3.utils.document;

import java.util.UUID;

import org.bson.types.Binary;

/**
 * The BSON binary subtypes and their descriptions.
 */
public class BinaryTypeId {
	public static final byte[] KNOWNTYPEIDS = {0x00, 0x01, 0x02, 0x03, 0x04, 0x05, 0x06, 0x07, (byte) 0x80};

	private static final String[] SHORT_DESCS = {"Generic", "Function", "Binary (old)", "UUID (legacy)", "UUID", "MD5",
			"Encrypted", "Column"};

	/**
	 * Subtypes from 0x80 up are user defined; other unlisted ones are "Unknown".
	 */
	public static String getShortDesc(byte type) {
		int t = type & 0xFF;
		if (t < SHORT_DESCS.length) {
			return SHORT_DESCS[t];
		}
		return t >= 0x80 ? "User defined" : "Unknown";
	}

	/**
	 * For example "0x04 - UUID".
	 */
	public static String getLongDesc(byte type) {
		return String.format("0x%02X - %s", type & 0xFF, getShortDesc(type));
	}

	/**
	 * The subtype of a binary field's value. A raw byte[] is generic, a UUID is subtype 4.
	 */
	public static byte getBinaryType(Field field) {
		Object value = field.getValue();
		if (value instanceof Binary) {
			return ((Binary) value).getType();
		}
		return value instanceof UUID ? (byte) 0x04 : 0x00;
	}
}
