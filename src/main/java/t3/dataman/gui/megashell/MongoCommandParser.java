/*
 * Decides whether shell input forms a complete command. isBalanced accepts a "use" command at
 * once. Otherwise it counts (), [] and {} depth, skips // comments and quoted strings, and treats
 * a trailing OP_SYMBOLS character as a sign that more input follows. An unmatched closer or an
 * unterminated string also returns true.
 */
package t3.dataman.gui.megashell;

/**
 * Determine whether a shell command string is complete or not (i.e. balanced/ready to be sent to shell)
 * Ignore everything to the right of a comment
 * 
 *
 */
public class MongoCommandParser {
	
	private static final String OP_SYMBOLS = "~!%^&*-+=|:,<>/?.";
	
	public boolean isOpSymbol(char c) {
		for (int i = 0; i < OP_SYMBOLS.length(); ++i) {
			if (OP_SYMBOLS.charAt(i) == c)
				return true;
		}
		return false;
	}
	
	public boolean isUseCmd(String code) {
		String cmd = code;
		// Only a space after position 0 splits, so "use test" gives "use", while " use test" stays
		// whole and fails.
		if (cmd.indexOf(" ") > 0) {
			cmd = cmd.substring(0, cmd.indexOf(" "));
		}
		return "use".equals(cmd);
	}
	
	/**
	 * Returns the index of the closing quote, or code.length() if none is found. A quote preceded
	 * by a backslash is passed over unless that backslash is itself escaped.
	 */
	int skipOverString(String code, int start, char quote) {
		int pos;
		for (pos = start; pos < code.length(); ++pos) {
			pos = code.indexOf(quote, pos);
			if (pos == -1) {
				return code.length();
			}
			if (start == pos
					|| code.charAt(pos - 1) != '\\'
					|| start == pos - 1
					|| (code.charAt(pos - 2) == '\\')) {
				break;
			}
		}
		return pos;
	}
	
	public boolean isBalanced(String code) {
		if (isUseCmd(code)) {
			return true;
		}
		
		int 
			curlyBrackets = 0,
			squareBrackets = 0,
			parens = 0;
		boolean danglingOp = false;
		for (int i = 0; i < code.length(); ++i) {
			switch (code.charAt(i)) {
			case '+':
			case '-':
				// consume the second of a repeated character
				if (i + 1 < code.length() && code.charAt(i + 1) == code.charAt(i)) {
					++i;
					continue;
				}
				break;
			case '/': 
				// consume all until nearest following newline character
				if (i + 1 < code.length() && code.charAt(i + 1) == '/') {
					while (i < code.length() && code.charAt(i) != '\n') {
						++i;
					}
				}
				// The continue also bypasses the dangling check, so a lone '/' never marks the
				// command unfinished.
				continue;
			case '\\':
				// escape character, skip over an escaped '/'
				if (i + 1 < code.length() && code.charAt(i + 1) == '/') {
					++i;
				}
				break;
			case '"':
			case '\'':
				// On return, i is the closing quote, so the loop's ++i resumes after the string.
				i = skipOverString(code, i + 1, code.charAt(i));
				if (i >= code.length()) {
					return true;
				}
				break;
			case '(':
				parens += 1;
				break;
			case ')':
				// A closer with no open partner returns true at once rather than counting below
				// zero.
				if (parens <= 0) {
					return true;
				}
				parens -= 1;
				break;
			case '[':
				squareBrackets += 1;
				break;
			case ']':
				if (squareBrackets <= 0) {
					return true;
				}
				squareBrackets -= 1;
				break;
			case '{':
				curlyBrackets += 1;
				break;
			case '}':
				if (curlyBrackets <= 0) {
					return true;
				}
				curlyBrackets -= 1;
				break;
			}
			if (i >= code.length()) {
				danglingOp = false;
				break;
			} else if (isOpSymbol(code.charAt(i))) {
				danglingOp = true;
			} else if (!Character.isWhitespace(code.charAt(i))) {
				danglingOp = false;
			}
		}
		return curlyBrackets == 0 && squareBrackets == 0 && parens == 0 && !danglingOp;
	}
	
}
