package t3.utils.json;

/**
 * A syntax error in JSON text. The position is the 0-based offset in the text; line and column
 * are 1-based. The error code is set by callers to tell which of several inputs failed.
 */
public class JsonParseException extends Exception {
	private static final long serialVersionUID = 1L;

	private final int errPos;
	private final int line;
	private final int column;
	private int errCode = 0;

	public JsonParseException(String message, int errPos, int line, int column) {
		super(message);
		this.errPos = errPos;
		this.line = line;
		this.column = column;
	}

	public int getErrPos() {
		return errPos;
	}

	public int getLine() {
		return line;
	}

	public int getColumn() {
		return column;
	}

	public int getErrCode() {
		return errCode;
	}

	public void setErrCode(int errCode) {
		this.errCode = errCode;
	}
}
