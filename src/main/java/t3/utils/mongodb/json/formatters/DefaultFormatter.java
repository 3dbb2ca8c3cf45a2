package t3.utils.mongodb.json.formatters;

/**
 * Default formatter that generates compact representation of JSON data without any indents and new lines
 */
public class DefaultFormatter extends Formatter {
		
	/**
	 * Empty newline and indent strings put the whole output on one line with no spacing.
	 */
	@Override	
	public String getNewLine() {
		return "";
	}

	@Override
	public String getIndentString() {
		return "";
	}
}
