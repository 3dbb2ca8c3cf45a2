package t3.utils.gui;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;

/**
 * Images loaded from the classpath by absolute resource path, e.g.
 * "/t3/utils/type-icons/table-type-object-12.png". Each image is loaded once on the default
 * display and shared; callers must not dispose it.
 */
public class ImageSource {

	private static final Map<String, Image> images = new HashMap<>();

	public static synchronized Image getImage(String path) {
		Image image = images.get(path);
		if (image == null) {
			try (InputStream in = ImageSource.class.getResourceAsStream(path)) {
				if (in == null) {
					throw new IllegalArgumentException("Image resource not found: " + path);
				}
				image = new Image(Display.getDefault(), in);
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
			images.put(path, image);
		}
		return image;
	}
}
