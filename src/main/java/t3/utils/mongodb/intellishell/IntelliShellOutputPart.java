package t3.utils.mongodb.intellishell;

import java.time.Duration;

import t3.dataman.gui.megashell.ShellOutput;

/**
 * One piece of the output produced for a command, such as a document collection, an array or a
 * block of text.
 */
public abstract class IntelliShellOutputPart {

    //region Vars
    private final String title;
    private final IntelliShellCommand command;
    private final boolean mayHaveChangedConnectionStatus;
    private final ShellOutput shellOutput;

    // Some types (such as IntelliShellProcessText) can be built out of a shell output. In such case, the 'duration' requires a bit more work.
    // The 'duration' for such cases is assigned to this field.
    protected Duration duration = null;
    //endregion

    //region Construction
    public IntelliShellOutputPart(String title, IntelliShellCommand command, boolean mayHaveChangedConnectionStatus, ShellOutput shellOutput) {
        this.title = title;
        this.command = command;
        this.mayHaveChangedConnectionStatus = mayHaveChangedConnectionStatus;
        this.shellOutput = shellOutput;
    }
    //endregion

    //region Base implementation
    public String getTitle() {
        return title;
    }

    public IntelliShellCommand getCommand() {
        return command;
    }

    public boolean getMayHaveChangedConnectionStatus() {
        return mayHaveChangedConnectionStatus;
    }

    public ShellOutput getShellOutput() {
        return shellOutput;
    }

    /**
     * An explicitly set duration takes priority; otherwise the shell output's duration is used.
     * The result is null when neither is available.
     */
    public Duration getDuration() {
        return duration != null ? duration : (shellOutput != null ? shellOutput.getDuration() : null);
    }

    public void setDuration(Duration duration) {
        this.duration = duration;
    }
    //endregion

    //region Overrides
    @Override
    public String toString() {
        return "IntelliShellOutputPart{" +
               "title='" + title + '\'' +
               ", command=" + command +
               ", mayHaveChangedConnectionStatus=" + mayHaveChangedConnectionStatus +
               ", shellOutput=" + shellOutput +
               '}';
    }
    //endregion
}
