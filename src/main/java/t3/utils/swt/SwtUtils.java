package t3.utils.swt;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/**
 * SWT helpers. Logical sizes are pixels at 96 DPI; physical sizes are pixels at the DPI of the
 * default display.
 */
public class SwtUtils {

	private static final float LOGICAL_DPI = 96f;

	public static int logical2PhysicalX(int x) {
		return Math.round(x * getDpi().x / LOGICAL_DPI);
	}

	public static int logical2PhysicalY(int y) {
		return Math.round(y * getDpi().y / LOGICAL_DPI);
	}

	public static int physical2LogicalY(int y) {
		return Math.round(y * LOGICAL_DPI / getDpi().y);
	}

	/**
	 * Tells the user that a cancelled operation stops only on this side: a request already sent
	 * may still run on the server, and the results shown may be incomplete.
	 */
	public static void showCancelWarning(Shell shell) {
		MessageDialog.openWarning(shell, "Operation Cancelled",
				"The operation was cancelled. A request already sent may still be running on the server, "
						+ "and the results shown may be incomplete.");
	}

	private static Point getDpi() {
		return Display.getDefault().getDPI();
	}
}
