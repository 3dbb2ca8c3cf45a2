package t3.utils.editors.json;

/**
 * Inline help of a completion proposal. A proposal carries its help as the JSON text of a function
 * description, or this token when it has none.
 */
public class InlineHelp {

	public static final String NO_HELP_AVAILABLE_TOKEN = "No help available.";
}
