/*
 * Carries one result from the shell: its text, a line count, a ShellStatus and a flag for a
 * process that failed to start, plus a duration set later. Constructors that take no count derive
 * it with StringHelpers.countLines. Those without a status build a ShellStatus from false and six
 * nulls, and those without the flag pass false.
 */
package t3.dataman.gui.megashell;

import java.time.Duration;

import t3.utils.StringHelpers;

public class ShellOutput {
	
	private final String text;
	private final int lineCount;
	private final ShellStatus shellStatus;
	private final boolean shellProcessFailedToStart;
	/**
	 * Not final and null until setDuration is called. It is also left out of toString.
	 */
	private Duration duration;
	
	public ShellOutput(final String text) {
		// Delegates to the three-argument constructor, which fixes the failed-to-start flag at
		// false.
		this(text, StringHelpers.countLines(text), new ShellStatus(false, null, null, null, null, null, null));
	}
	
	public ShellOutput(final String text, boolean shellProcessFailedToStart) {
		this(text, StringHelpers.countLines(text), new ShellStatus(false, null, null, null, null, null, null), shellProcessFailedToStart);
	}
	
	public ShellOutput(final String text, final int lineCount) {
		this(text, lineCount, new ShellStatus(false, null, null, null, null, null, null));
	}
	
	public ShellOutput(final String text, final int lineCount, final ShellStatus shellStatus) {
		this.text = text;
		this.lineCount = lineCount;
		this.shellStatus = shellStatus;
		// Constructors that do not receive the flag reach this one, so they always report a
		// started process.
		this.shellProcessFailedToStart = false;
	}
	
	public ShellOutput(final String text, final int lineCount, ShellStatus shellStatus, boolean shellProcessFailedToStart) {
		this.text = text;
		this.lineCount = lineCount;
		this.shellStatus = shellStatus;
		this.shellProcessFailedToStart = shellProcessFailedToStart;
	}
	
	public ShellOutput(final String text, final int lineCount, boolean shellProcessFailedToStart) {
		this(text, lineCount, new ShellStatus(false, null, null, null, null, null, null), shellProcessFailedToStart);
	}

	public String getText() {
		return text;
	}

	public int getLineCount() {
		return lineCount;
	}

	public ShellStatus getShellStatus() {
		return shellStatus;
	}
	
	public boolean isShellProcessFailedToStart() {
		return shellProcessFailedToStart;
	}

	public void setDuration(Duration d) {
		this.duration = d;
	}
	
	public Duration getDuration() {
		return duration;
	}

	/**
	 * Includes every field except duration.
	 */
	@Override
	public String toString() {
		return "ShellOutput{" +
				"text='" + text + '\'' +
				", lineCount=" + lineCount +
				", shellStatus=" + shellStatus +
				", shellProcessFailedToStart=" + shellProcessFailedToStart +
				'}';
	}
}
