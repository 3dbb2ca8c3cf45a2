package t3.utils.properties;

/**
 * ISO shows dates in ISO-8601 form, DEFAULT in the form of Formatters.getDefaultFormatter.
 */
public enum DateDisplayFormat {
	ISO,
	DEFAULT
}
