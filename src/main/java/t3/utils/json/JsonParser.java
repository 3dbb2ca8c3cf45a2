package t3.utils.json;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;

/**
 * Position-keeping scanner for JSON-like text and the readers for its scalar values. Subclasses
 * add the document structure. Every reader starts at the first character of its value and leaves
 * offset just after it.
 */
public class JsonParser {
	/**
	 * A function argument: the unescaped text of a quoted argument (isString), or the trimmed raw
	 * text of a bare one.
	 */
	public static class ParsedArgument {
		public String value;
		public boolean isString;
	}

	/**
	 * Accepted by parseDate(String): ISO-8601 (a missing offset means UTC), then the pattern of
	 * the default display format.
	 */
	private static final DateTimeFormatter[] DATE_PARSERS = {
			ISODateTimeFormat.dateTimeParser().withOffsetParsed().withZoneUTC(),
			DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss.SSS ZZ").withOffsetParsed()
	};

	private static final String WHITESPACE = " \t\r\n\f\u000B\u00A0\uFEFF";

	protected String jsonText;
	protected int offset;
	/** 0-based line of offset. */
	protected int currLine;
	/** Offset of the first character of the current line. */
	protected int currLineOffset;
	/** The open quote character while inside a string, otherwise 0. */
	protected int isInsideString;
	protected boolean isInsideLineComment;
	protected boolean isInsideBlockComment;
	/** When set, moveToNextNonWhiteSpace also skips // and block comments. */
	protected boolean isDetectComments;

	protected boolean isEOF() {
		return offset >= jsonText.length();
	}

	protected void moveRight() {
		if (offset >= 0 && offset < jsonText.length() && jsonText.charAt(offset) == '\n') {
			currLine++;
			currLineOffset = offset + 1;
		}
		offset++;
	}

	protected void moveForward(int count) {
		for (int i = 0; i < count; i++) {
			moveRight();
		}
	}

	protected String getWhiteSpace() {
		return WHITESPACE;
	}

	protected void moveToNextNonWhiteSpace() {
		if (offset < 0) {
			offset = 0;
		}
		while (!isEOF()) {
			char c = jsonText.charAt(offset);
			if (isInsideLineComment) {
				isInsideLineComment = c != '\n';
				moveRight();
			}
			else if (isInsideBlockComment) {
				if (jsonText.startsWith("*/", offset)) {
					isInsideBlockComment = false;
					moveRight();
				}
				moveRight();
			}
			else if (WHITESPACE.indexOf(c) >= 0) {
				moveRight();
			}
			else if (isDetectComments && jsonText.startsWith("//", offset)) {
				isInsideLineComment = true;
				moveForward(2);
			}
			else if (isDetectComments && jsonText.startsWith("/*", offset)) {
				isInsideBlockComment = true;
				moveForward(2);
			}
			else {
				break;
			}
		}
	}

	protected void moveToNextCharIn(String chars) {
		while (!isEOF() && chars.indexOf(jsonText.charAt(offset)) < 0) {
			moveRight();
		}
	}

	protected boolean isNumeric(char c) {
		return (c >= '0' && c <= '9') || c == '-' || c == '+' || c == '.';
	}

	protected JsonParseException error(String message) {
		return new JsonParseException(message, offset, currLine + 1, offset - currLineOffset + 1);
	}

	/**
	 * Reads a quoted or bare key and the ':' after it.
	 */
	protected String parseKey() throws JsonParseException {
		String key;
		char c = jsonText.charAt(offset);
		if (c == '"' || c == '\'') {
			key = parseString();
		}
		else {
			int start = offset;
			while (!isEOF() && WHITESPACE.indexOf(jsonText.charAt(offset)) < 0
					&& ":,{}[]\"'".indexOf(jsonText.charAt(offset)) < 0) {
				moveRight();
			}
			key = jsonText.substring(start, offset);
			if (key.isEmpty()) {
				throw error("Expecting a key");
			}
		}
		moveToNextNonWhiteSpace();
		if (isEOF() || jsonText.charAt(offset) != ':') {
			throw error("Expecting ':' after the key");
		}
		moveRight();
		return key;
	}

	/**
	 * Reads a string in single or double quotes and resolves its escape sequences.
	 */
	protected String parseString() throws JsonParseException {
		char quote = jsonText.charAt(offset);
		isInsideString = quote;
		moveRight();
		StringBuilder sb = new StringBuilder();
		while (true) {
			if (isEOF()) {
				throw error("Unterminated string");
			}
			char c = jsonText.charAt(offset);
			if (c == quote) {
				moveRight();
				break;
			}
			if (c == '\\') {
				moveRight();
				if (isEOF()) {
					throw error("Unterminated string");
				}
				c = jsonText.charAt(offset);
				switch (c) {
					case 'n': sb.append('\n'); break;
					case 'r': sb.append('\r'); break;
					case 't': sb.append('\t'); break;
					case 'b': sb.append('\b'); break;
					case 'f': sb.append('\f'); break;
					case 'v': sb.append('\u000B'); break;
					case '0': sb.append('\0'); break;
					case 'u':
					case 'x':
						int len = c == 'u' ? 4 : 2;
						try {
							sb.append((char) Integer.parseInt(jsonText.substring(offset + 1, offset + 1 + len), 16));
						}
						catch (NumberFormatException | IndexOutOfBoundsException ex) {
							throw error("Invalid escape sequence");
						}
						moveForward(len);
						break;
					case '\n':
						// a line continuation
						break;
					default: sb.append(c); break;
				}
				moveRight();
				continue;
			}
			sb.append(c);
			moveRight();
		}
		isInsideString = 0;
		return sb.toString();
	}

	/**
	 * Gives an Integer when the literal fits an int, a Long when it fits a long, and a Double
	 * otherwise or when it has a fraction or an exponent.
	 */
	protected Object parseNumber() throws JsonParseException {
		int start = offset;
		while (!isEOF()) {
			char c = jsonText.charAt(offset);
			boolean isSign = (c == '-' || c == '+') && (offset == start
					|| Character.toLowerCase(jsonText.charAt(offset - 1)) == 'e');
			if (!isSign && !(c >= '0' && c <= '9') && c != '.' && c != 'e' && c != 'E') {
				break;
			}
			moveRight();
		}
		String number = jsonText.substring(start, offset);
		try {
			if (number.indexOf('.') < 0 && number.indexOf('e') < 0 && number.indexOf('E') < 0) {
				try {
					return Integer.parseInt(number);
				}
				catch (NumberFormatException ex) {}
				try {
					return Long.parseLong(number);
				}
				catch (NumberFormatException ex) {}
			}
			return Double.parseDouble(number);
		}
		catch (NumberFormatException ex) {
			throw new JsonParseException("Invalid number '" + number + "'", start, currLine + 1, start - currLineOffset + 1);
		}
	}

	/**
	 * Reads the arguments of Name(...) with offset at Name. Returns the single argument, or null
	 * if there is none.
	 */
	private String parseSingleArgument(String name) throws JsonParseException {
		offset += name.length();
		moveToNextNonWhiteSpace();
		if (isEOF() || jsonText.charAt(offset) != '(') {
			throw error("Expecting a '(' for " + name);
		}
		moveRight();
		List<String> args = parseFunctionArguments();
		if (args.size() > 1) {
			throw new JsonParseException("Too many parameters", offset - 1, currLine + 1, offset - currLineOffset);
		}
		return args.isEmpty() ? null : args.get(0);
	}

	/**
	 * NumberInt(n) or NumberInt("n"); NumberInt() is 0.
	 */
	protected Object parseNumberInt() throws JsonParseException {
		String arg = parseSingleArgument("NumberInt");
		try {
			return arg == null ? 0 : Integer.parseInt(arg.trim());
		}
		catch (NumberFormatException ex) {
			throw new JsonParseException("Bad number for NumberInt", offset - 1, currLine + 1, offset - currLineOffset);
		}
	}

	/**
	 * NumberLong(n) or NumberLong("n"); NumberLong() is 0.
	 */
	protected Object parseNumberLong() throws JsonParseException {
		String arg = parseSingleArgument("NumberLong");
		try {
			return arg == null ? 0L : Long.parseLong(arg.trim());
		}
		catch (NumberFormatException ex) {
			throw new JsonParseException("Bad number for NumberLong", offset - 1, currLine + 1, offset - currLineOffset);
		}
	}

	/**
	 * ISODate("text"); ISODate() is the current time.
	 */
	protected Object parseIsoDate() throws JsonParseException {
		String arg = parseSingleArgument("ISODate");
		if (arg == null) {
			return new Date();
		}
		DateTime dateTime = parseDate(arg);
		if (dateTime == null) {
			throw new JsonParseException("Invalid date '" + arg + "'", offset - 1, currLine + 1, offset - currLineOffset);
		}
		return dateTime.toDate();
	}

	/**
	 * Date(millis) or Date("text"); Date() is the current time.
	 */
	protected Object parseDate() throws JsonParseException {
		String arg = parseSingleArgument("Date");
		if (arg == null) {
			return new Date();
		}
		try {
			return new Date(Long.parseLong(arg.trim()));
		}
		catch (NumberFormatException ex) {}
		DateTime dateTime = parseDate(arg);
		if (dateTime == null) {
			throw new JsonParseException("Invalid date '" + arg + "'", offset - 1, currLine + 1, offset - currLineOffset);
		}
		return dateTime.toDate();
	}

	/**
	 * Reads a date in ISO-8601 form or in the default display form. Gives null, not an error, on
	 * text that is neither.
	 */
	public static DateTime parseDate(String text) {
		if (text == null) {
			return null;
		}
		for (DateTimeFormatter parser : DATE_PARSERS) {
			try {
				return parser.parseDateTime(text.trim());
			}
			catch (IllegalArgumentException ex) {}
		}
		return null;
	}

	/**
	 * Reads a function from "function" to its closing brace, skipping braces in strings and
	 * comments, and gives its source text.
	 */
	protected String parseCode() throws JsonParseException {
		int start = offset;
		int startLine = currLine;
		int startLineOffset = currLineOffset;
		int depth = 0;
		while (!isEOF()) {
			char c = jsonText.charAt(offset);
			if (c == '"' || c == '\'' || c == '`') {
				moveRight();
				while (!isEOF() && jsonText.charAt(offset) != c) {
					if (jsonText.charAt(offset) == '\\') {
						moveRight();
					}
					moveRight();
				}
			}
			else if (jsonText.startsWith("//", offset)) {
				moveToNextCharIn("\n");
			}
			else if (jsonText.startsWith("/*", offset)) {
				int end = jsonText.indexOf("*/", offset + 2);
				moveForward((end < 0 ? jsonText.length() : end + 1) - offset);
			}
			else if (c == '{') {
				depth++;
			}
			else if (c == '}') {
				depth--;
				if (depth == 0) {
					moveRight();
					return jsonText.substring(start, offset);
				}
			}
			moveRight();
		}
		throw new JsonParseException("Unterminated function", start, startLine + 1, start - startLineOffset + 1);
	}

	/**
	 * Reads /pattern/flags. A '/' in the pattern is written "\/"; the flags are i, m, u, c, x, s,
	 * d and t, as in MongoexportFormatConverter, and g is ignored.
	 */
	protected Pattern parseRegex() throws JsonParseException {
		int start = offset;
		moveRight();
		StringBuilder sb = new StringBuilder();
		boolean isInClass = false;
		while (true) {
			if (isEOF() || jsonText.charAt(offset) == '\n') {
				throw new JsonParseException("Unterminated regular expression", start, currLine + 1, start - currLineOffset + 1);
			}
			char c = jsonText.charAt(offset);
			if (c == '/' && !isInClass) {
				moveRight();
				break;
			}
			if (c == '\\' && offset + 1 < jsonText.length()) {
				moveRight();
				char next = jsonText.charAt(offset);
				if (next != '/') {
					sb.append('\\');
				}
				sb.append(next);
			}
			else {
				if (c == '[') {
					isInClass = true;
				}
				else if (c == ']') {
					isInClass = false;
				}
				sb.append(c);
			}
			moveRight();
		}
		int flags = 0;
		while (!isEOF() && Character.isLetter(jsonText.charAt(offset))) {
			switch (jsonText.charAt(offset)) {
				case 'i': flags |= Pattern.CASE_INSENSITIVE; break;
				case 'm': flags |= Pattern.MULTILINE; break;
				case 'u': flags |= Pattern.UNICODE_CASE; break;
				case 'c': flags |= Pattern.CANON_EQ; break;
				case 'x': flags |= Pattern.COMMENTS; break;
				case 's': flags |= Pattern.DOTALL; break;
				case 'd': flags |= Pattern.UNIX_LINES; break;
				case 't': flags |= Pattern.LITERAL; break;
				case 'g': break;
				default: throw error("Invalid regular expression flag");
			}
			moveRight();
		}
		try {
			return Pattern.compile(sb.toString(), flags);
		}
		catch (PatternSyntaxException ex) {
			throw new JsonParseException("Invalid regular expression: " + ex.getDescription(), start, currLine + 1, start - currLineOffset + 1);
		}
	}

	/**
	 * Reads one function argument after optional whitespace, up to but not including the ',' or
	 * ')' that follows it.
	 */
	protected ParsedArgument parseArgument() throws JsonParseException {
		moveToNextNonWhiteSpace();
		ParsedArgument arg = new ParsedArgument();
		if (!isEOF() && (jsonText.charAt(offset) == '"' || jsonText.charAt(offset) == '\'')) {
			arg.value = parseString();
			arg.isString = true;
		}
		else {
			int start = offset;
			moveToNextCharIn(",)");
			arg.value = jsonText.substring(Math.min(start, jsonText.length()), offset).trim();
		}
		return arg;
	}

	/**
	 * Reads comma-separated arguments, with offset just after the '(', and the closing ')'. The
	 * quotes of quoted arguments are removed.
	 */
	protected List<String> parseFunctionArguments() throws JsonParseException {
		List<String> args = new ArrayList<>();
		moveToNextNonWhiteSpace();
		if (!isEOF() && jsonText.charAt(offset) == ')') {
			moveRight();
			return args;
		}
		while (true) {
			args.add(parseArgument().value);
			moveToNextNonWhiteSpace();
			if (isEOF()) {
				throw error("Missing closing ')'");
			}
			char c = jsonText.charAt(offset);
			moveRight();
			if (c == ')') {
				return args;
			}
			if (c != ',') {
				throw new JsonParseException("Expecting ',' or ')'", offset - 1, currLine + 1, offset - currLineOffset);
			}
		}
	}
}
