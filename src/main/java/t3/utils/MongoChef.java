package t3.utils;

/**
 * The name under which the application presents itself in messages.
 */
public class MongoChef {

	public static String getAppName() {
		return "T3 MongoDB client";
	}
}
