package t3.dataman.gui.megashell;

import java.util.function.Function;

import t3.utils.ShellEnvironment;

/**
 * Runs shell commands
 * 
 */
public interface MegaShell extends ShellEnvironment {

	/**
	 * Get whether a command can currently be executed
	 * @param command
	 */
	boolean isExecutable(String command);

	/**
	 * Execute in shell.
	 * @param command
	 * @param callback that results are sent to
	 */
	void execute(String command, Function<ShellOutput, Void> callback);
	
	/**
	 * Execute in shell.
	 * @param command
	 * @param callback that results are sent to
	 * @param suppressCommandEcho true to suppress sending the command back to output callback
	 */
	void execute(String command, Function<ShellOutput, Void> callback, boolean suppressCommandEcho);

	/**
	 * get the {@link ShellStatus}
	 */
	ShellStatus getShellStatus();

	/**
	 * Cleanup any shared resources etc
	 */
	void destroy();
	
}
