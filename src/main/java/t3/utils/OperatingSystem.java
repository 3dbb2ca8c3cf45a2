/*
 * Tells whether the JVM's os.name property starts with "mac", ignoring case.
 */
package t3.utils;

public class OperatingSystem {
	public static boolean isMac() {
		return System.getProperty("os.name", "").toLowerCase().startsWith("mac");
	}
}
