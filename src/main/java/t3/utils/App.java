package t3.utils;

/**
 * The application: which of its tools is running.
 */
public class App {

    public enum T3Tools {
        DM
    }

    private static volatile T3Tools currentTool;

    public static T3Tools getCurrentTool() {
        return currentTool;
    }

    public static void setCurrentTool(T3Tools tool) {
        currentTool = tool;
    }
}
