/*
 * A single enum instance loads ~/.3T/app.properties once, in its constructor, into a Properties
 * table. Reads and writes go through synchronized methods, and each setProperty rewrites the whole
 * file. The typed getters parse the stored strings and supply a default when a key is missing.
 */
package t3.utils.properties;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;

import org.pmw.tinylog.Logger;

/**
 * The application settings, kept in a plain properties file under ~/.3T/. A setting missing from
 * the file takes its default.
 */
public enum AppProperties {
	INSTANCE;

	/**
	 * The view a collection opens in.
	 */
	public enum CollectionView {
		TREE,
		TABLE,
		JSON
	}

	private final Path file = Paths.get(System.getProperty("user.home"), ".3T", "app.properties");
	private final Properties properties = new Properties();

	AppProperties() {
		// With no file, every getter returns its default; a read error is logged, and whatever was
		// loaded before it is kept.
		if (Files.isRegularFile(file)) {
			try (InputStream in = Files.newInputStream(file)) {
				properties.load(in);
			} catch (IOException ex) {
				Logger.error(ex, "Could not read " + file);
			}
		}
	}

	public synchronized String getProperty(String key, String defaultValue) {
		return properties.getProperty(key, defaultValue);
	}

	/**
	 * Sets the value and writes the file.
	 */
	public synchronized void setProperty(String key, String value) {
		properties.setProperty(key, value);
		try {
			// Creates ~/.3T on the first write if it does not exist.
			Files.createDirectories(file.getParent());
			try (OutputStream out = Files.newOutputStream(file)) {
				properties.store(out, null);
			}
		} catch (IOException ex) {
			Logger.error(ex, "Could not write " + file);
		}
	}

	public String getDateDisplayTimeZone() {
		return getProperty("DateDisplayTimeZone", "UTC");
	}

	public DateDisplayFormat getDateDisplayFormat() {
		// Enum.valueOf throws IllegalArgumentException if the stored text is not exactly ISO or
		// DEFAULT.
		return DateDisplayFormat.valueOf(getProperty("DateDisplayFormat", DateDisplayFormat.ISO.name()));
	}

	public boolean getMegaShellLoadResourceFile() {
		// Boolean.parseBoolean treats any text other than "true", in any case, as false.
		return Boolean.parseBoolean(getProperty("MegaShellLoadResourceFile", "true"));
	}

	public String getShellExecutablePath() {
		return getProperty("ShellExecutablePath", "");
	}
}
