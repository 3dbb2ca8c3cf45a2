package t3.utils.mongodb;

import com.google.common.io.BaseEncoding;

/**
 * Reads UUID text into its 16 bytes in text order. Keeps no state, so one instance may be shared.
 */
public class UUIDFormatter {
	/**
	 * Accepts 32 hex digits or the dashed 8-4-4-4-12 form, in either letter case.
	 *
	 * @throws IllegalArgumentException on any other text
	 */
	public byte[] fromString(String uuid) {
		String hex = uuid;
		if (uuid.length() == 36) {
			if (uuid.charAt(8) != '-' || uuid.charAt(13) != '-' || uuid.charAt(18) != '-' || uuid.charAt(23) != '-') {
				throw new IllegalArgumentException("Invalid UUID: " + uuid);
			}
			hex = uuid.replace("-", "");
		}
		if (hex.length() != 32) {
			throw new IllegalArgumentException("Invalid UUID: " + uuid);
		}
		return BaseEncoding.base16().decode(hex.toUpperCase());
	}
}
