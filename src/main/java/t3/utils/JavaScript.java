package t3.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import t3.utils.json.JSONEscapers;

/**
 * Text helpers for mongo shell JavaScript code.
 */
public class JavaScript {
	private static final Pattern VARIABLE_NAME = Pattern.compile("[A-Za-z_$][A-Za-z0-9_$]*");

	/**
	 * Splits the code at each of the separator characters that stands outside strings, comments
	 * and brackets. Trailing empty pieces are dropped, so "db.coll." split at "." gives [db, coll].
	 * An unterminated string or bracket runs to the end of the code.
	 */
	public static List<String> split(String separators, String code) {
		List<String> pieces = new ArrayList<>();
		int depth = 0;
		int start = 0;
		int i = 0;
		while (i < code.length()) {
			char c = code.charAt(i);
			int end = skipStringOrComment(code, i);
			if (end > i) {
				i = end;
				continue;
			}
			if (c == '(' || c == '[' || c == '{') {
				depth++;
			} else if (c == ')' || c == ']' || c == '}') {
				depth = Math.max(0, depth - 1);
			} else if (depth == 0 && separators.indexOf(c) >= 0) {
				pieces.add(code.substring(start, i));
				start = i + 1;
			}
			i++;
		}
		pieces.add(code.substring(start));
		while (!pieces.isEmpty() && pieces.get(pieces.size() - 1).isEmpty()) {
			pieces.remove(pieces.size() - 1);
		}
		return pieces;
	}

	/**
	 * Removes line and block comments that stand outside strings.
	 */
	public static String stripComments(String code) {
		StringBuilder sb = new StringBuilder(code.length());
		int i = 0;
		while (i < code.length()) {
			int end = skipStringOrComment(code, i);
			if (end > i) {
				if (code.charAt(i) != '/') {
					sb.append(code, i, end);
				}
				i = end;
			} else {
				sb.append(code.charAt(i++));
			}
		}
		return sb.toString();
	}

	public static boolean isValidJavaScriptVariableName(String name) {
		return name != null && VARIABLE_NAME.matcher(name).matches();
	}

	/**
	 * Gives the name as a double-quoted string literal, for use as db["my-coll"].
	 */
	public static String convertToObjectIndexValue(String name) {
		return '"' + JSONEscapers.STRING_ESCAPER_JS_STRING.escape(name) + '"';
	}

	/**
	 * Prepares commands to be typed into the shell line by line: comments and blank lines are
	 * dropped, and a line that starts with '.' joins the line before it, because the shell would
	 * otherwise run the line before on its own.
	 */
	public static String makeCommandsSafeForExecution(String commands) {
		List<String> lines = new ArrayList<>();
		for (String line : stripComments(commands).split("\r?\n")) {
			String trimmed = line.trim();
			if (trimmed.isEmpty()) {
				continue;
			}
			if (trimmed.startsWith(".") && !lines.isEmpty()) {
				lines.set(lines.size() - 1, lines.get(lines.size() - 1) + trimmed);
			} else {
				lines.add(line);
			}
		}
		return String.join("\n", lines);
	}

	/**
	 * A command that prints the value of the expression as JSON.
	 */
	public static String createEvalCommand(String expression) {
		return "printjson(" + expression + ")";
	}

	/**
	 * If a string or a comment starts at position i, returns the position after its end (or the
	 * end of the code); otherwise returns i.
	 */
	private static int skipStringOrComment(String code, int i) {
		char c = code.charAt(i);
		if (c == '"' || c == '\'' || c == '`') {
			int j = i + 1;
			while (j < code.length() && code.charAt(j) != c) {
				j += code.charAt(j) == '\\' ? 2 : 1;
			}
			return Math.min(j + 1, code.length());
		}
		if (code.startsWith("//", i)) {
			int j = code.indexOf('\n', i);
			return j < 0 ? code.length() : j;
		}
		if (code.startsWith("/*", i)) {
			int j = code.indexOf("*/", i + 2);
			return j < 0 ? code.length() : j + 2;
		}
		return i;
	}
}
