package t3.utils.mongodb;

import com.google.common.io.BaseEncoding;

/**
 * Byte orders of the legacy UUID encodings (BSON binary subtype 3). Each swap works in place and
 * is its own inverse, so it turns text order into the stored order and back.
 */
public class UUIDHelpers {
	/**
	 * The Java driver's legacy order: bytes 0-7 and 8-15 each reversed.
	 */
	public static void JUUIDSwap(byte[] data) {
		reverse(data, 0, 8);
		reverse(data, 8, 16);
	}

	/**
	 * The C# driver's legacy order: bytes 0-3 reversed, 4-5 and 6-7 swapped.
	 */
	public static void CSUUIDSwap(byte[] data) {
		reverse(data, 0, 4);
		reverse(data, 4, 6);
		reverse(data, 6, 8);
	}

	/**
	 * The Python driver's legacy order is the text order, so nothing changes.
	 */
	public static void PYUUIDSwap(byte[] data) {
	}

	/**
	 * Gives a copy of subtype 3 data in text order, reading it in the Java legacy order.
	 */
	public static byte[] convertBetweenLUUIDandUUID(byte[] data) {
		byte[] copy = data.clone();
		if (copy.length == 16) {
			JUUIDSwap(copy);
		}
		return copy;
	}

	/**
	 * The dashed 8-4-4-4-12 form of 16 bytes; other lengths give plain hex.
	 */
	public static String toString(byte[] data) {
		String hex = BaseEncoding.base16().lowerCase().encode(data);
		if (hex.length() != 32) {
			return hex;
		}
		return hex.substring(0, 8) + "-" + hex.substring(8, 12) + "-" + hex.substring(12, 16) + "-" + hex.substring(16, 20) + "-" + hex.substring(20);
	}

	private static void reverse(byte[] data, int from, int to) {
		for (int i = from, j = to - 1; i < j; i++, j--) {
			byte b = data[i];
			data[i] = data[j];
			data[j] = b;
		}
	}
}
