/*
 * Launches the application on the SWT UI thread. main records the running tool, creates the
 * display, the connection manager and the main window, and opens a connection when a URI is passed
 * as the first argument. It then dispatches events until the window's shell is disposed, and
 * finally releases the display.
 */
package t3.utils;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;

import t3.utils.collectionview.CollectionViewerApp;
import t3.utils.connman.mongodb.ConnectionManagerMongo;

/**
 * The application: which of its tools is running.
 */
public class App {

    public enum T3Tools {
        DM
    }

    /**
     * Volatile so that threads other than the one running main see the tool that was set.
     */
    private static volatile T3Tools currentTool;

    public static T3Tools getCurrentTool() {
        return currentTool;
    }

    public static void setCurrentTool(T3Tools tool) {
        currentTool = tool;
    }

    /**
     * Opens the main window; a connection URI given as the first argument is opened at start.
     */
    public static void main(String[] args) {
        setCurrentTool(T3Tools.DM);
        Display display = new Display();
        ConnectionManagerMongo connectionManager = new ConnectionManagerMongo();
        CollectionViewerApp app = new CollectionViewerApp(display, connectionManager);
        app.open();
        if (args.length > 0) {
            try {
                // A URI that the connector rejects is reported in an error dialog, and the window
                // stays open without a connection.
                app.connect(connectionManager.getConnector().fromUri(args[0]));
            } catch (IllegalArgumentException ex) {
                MessageDialog.openError(app.getShell(), "Connect", ex.getMessage());
            }
        }
        while (!app.getShell().isDisposed()) {
            if (!display.readAndDispatch()) {
                display.sleep();
            }
        }
        display.dispose();
    }
}
