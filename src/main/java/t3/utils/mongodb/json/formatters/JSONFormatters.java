package t3.utils.mongodb.json.formatters;

/**
* Provides methods for creating instances of classes deriving from {@link Formatter}.
*/
public class JSONFormatters {
	/**
	 * Returns instance of {@link DefaultFormatter} class.
	 * @return instance of {@link Formatter} class.
	 */
	public static Formatter createDefaultFormatter() {
		// Each call returns a new instance, so indent state is never shared between two
		// serializations.
		return new DefaultFormatter();
	}
	
	/**
	 * Returns instance of {@link PrettyPrintFormatter} class.
	 * @return instance of {@link Formatter} class.
	 */
	public static Formatter createPrettyPrintFormatter() {
		return new PrettyPrintFormatter();
	}
}
