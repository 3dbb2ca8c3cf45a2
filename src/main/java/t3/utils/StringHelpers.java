package t3.utils;

import java.util.List;

public class StringHelpers {
	/**
	 * Counts lines; a final line break does not start another line. "a\nb" and "a\nb\n" give 2,
	 * null and "" give 0.
	 */
	public static int countLines(String text) {
		if (text == null || text.isEmpty()) {
			return 0;
		}
		int count = 1;
		for (int i = 0; i < text.length() - 1; i++) {
			if (text.charAt(i) == '\n') {
				count++;
			}
		}
		return count;
	}

	public static String nullOrToString(Object object) {
		return object == null ? null : object.toString();
	}

	public static String nullToEmpty(Object object) {
		return object == null ? "" : object.toString();
	}

	/**
	 * Gives an Integer, a Long or a Double, whichever first reads the text, or null if none does.
	 */
	public static Number parseNumber(String text) {
		if (text == null) {
			return null;
		}
		String s = text.trim();
		try {
			return Integer.parseInt(s);
		} catch (NumberFormatException ex) {}
		try {
			return Long.parseLong(s);
		} catch (NumberFormatException ex) {}
		try {
			return Double.parseDouble(s);
		} catch (NumberFormatException ex) {}
		return null;
	}

	public static String pluralise(String word, long count) {
		return count == 1 ? word : word + "s";
	}

	/**
	 * Removes one pair of matching single or double quotes around the text.
	 */
	public static String removeQuotes(String text) {
		if (text != null && text.length() >= 2) {
			char first = text.charAt(0);
			if ((first == '"' || first == '\'') && text.charAt(text.length() - 1) == first) {
				return text.substring(1, text.length() - 1);
			}
		}
		return text;
	}

	public static String removeWhitespace(String text) {
		return text.replaceAll("\\s+", "");
	}

	public static String trimLeft(String text) {
		int i = 0;
		while (i < text.length() && Character.isWhitespace(text.charAt(i))) {
			i++;
		}
		return text.substring(i);
	}

	public static String trimRight(String text) {
		int i = text.length();
		while (i > 0 && Character.isWhitespace(text.charAt(i - 1))) {
			i--;
		}
		return text.substring(0, i);
	}

	public static String toText(List<String> lines) {
		return String.join("\n", lines);
	}

	/**
	 * Removes one line break ("\n" or "\r\n") from the end of the text.
	 */
	public static String trimNewLineAtEnd(String text) {
		if (text.endsWith("\r\n")) {
			return text.substring(0, text.length() - 2);
		}
		if (text.endsWith("\n")) {
			return text.substring(0, text.length() - 1);
		}
		return text;
	}

	public static String convertAllCarridgeReturnLineFeedsToLineFeeds(String text) {
		return text.replace("\r\n", "\n");
	}

	/**
	 * For example 512 gives "512 B" and 1536 gives "1.5 KB".
	 */
	public static String toHumanReadableByteCount(Number bytes) {
		long n = bytes.longValue();
		if (n < 1024) {
			return n + " B";
		}
		int exp = (int) (Math.log(n) / Math.log(1024));
		exp = Math.min(exp, 6);
		return String.format(java.util.Locale.ENGLISH, "%.1f %sB", n / Math.pow(1024, exp), "KMGTPE".charAt(exp - 1));
	}
}
