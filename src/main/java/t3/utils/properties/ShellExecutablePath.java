package t3.utils.properties;

import com.google.common.base.Strings;

import java.io.File;
import java.util.Optional;

import t3.utils.OperatingSystem;

/**
 * The shell executable that IntelliShell starts, kept in the setting ShellExecutablePath.
 */
public class ShellExecutablePath {

    /**
     * Returns the configured shell executable, or throws when it is unset, missing or not
     * executable.
     */
    public static String getShellExecutablePath() throws ShellExecutableNotFoundException {
        final String path = Strings.nullToEmpty(AppProperties.INSTANCE.getShellExecutablePath()).trim();

        if (path.isEmpty()) {
            throw new ShellExecutableNotFoundException("No mongo shell executable is configured.");
        }

        final File file = new File(path);

        if (!file.isFile() || !file.canExecute()) {
            throw new ShellExecutableNotFoundException("The mongo shell executable '" + path + "' does not exist or cannot be executed.");
        }

        return path;
    }

    /**
     * On a Mac the shell's libraries are looked up beside the executable; elsewhere the library
     * path is left as it is.
     */
    public static Optional<String> getDyldLibraryPath() {
        if (!OperatingSystem.isMac()) {
            return Optional.empty();
        }

        final File parent = new File(Strings.nullToEmpty(AppProperties.INSTANCE.getShellExecutablePath())).getAbsoluteFile().getParentFile();

        return parent == null ? Optional.empty() : Optional.of(parent.getPath());
    }
}
