/*
 * Pretty-printing formatter whose newline is the platform line separator and whose indent is four
 * spaces per level, with the level moved by increaseIndent and decreaseIndent.
 */
package t3.utils.mongodb.json.formatters;

import com.google.common.base.Strings;

/**
 * Produces serialized JSON with newline and indent characters.
 */
public class PrettyPrintFormatter extends Formatter {
	protected final String NEWLINE = String.format("%n");
	
	protected int indentLevel = 0;
	
	protected final String indentTemplate = "    ";

	@Override
	public String getNewLine() {
		return NEWLINE;
	}

	@Override
	public void increaseIndent() {
		indentLevel++;
	}

	@Override
	public void decreaseIndent() {
		// Clamped at zero, so extra decreases leave the level at 0.
		indentLevel = Math.max(0, indentLevel - 1);
	}

	@Override
	public String getIndentString() {
		return Strings.repeat(indentTemplate, indentLevel);
	}
}
