package t3.utils.json;

import com.google.common.escape.CharEscaper;
import com.google.common.escape.Escaper;

public class JSONEscapers {
	/**
	 * Shows a string on one line: line breaks, tabs and other control characters are written as
	 * escape sequences.
	 */
	public static final Escaper STRING_ESCAPER_DISPLAY = new CharEscaper() {
		@Override
		protected char[] escape(char c) {
			return c < 0x20 ? controlEscape(c) : null;
		}
	};

	/**
	 * Escapes a string for a double-quoted JavaScript or JSON string literal.
	 */
	public static final Escaper STRING_ESCAPER_JS_STRING = new CharEscaper() {
		@Override
		protected char[] escape(char c) {
			if (c == '"' || c == '\\') {
				return new char[] {'\\', c};
			}
			if (c < 0x20 || c == '\u2028' || c == '\u2029') {
				return controlEscape(c);
			}
			return null;
		}
	};

	private static char[] controlEscape(char c) {
		switch (c) {
			case '\n': return "\\n".toCharArray();
			case '\r': return "\\r".toCharArray();
			case '\t': return "\\t".toCharArray();
			case '\b': return "\\b".toCharArray();
			case '\f': return "\\f".toCharArray();
			default: return String.format("\\u%04x", (int) c).toCharArray();
		}
	}
}
