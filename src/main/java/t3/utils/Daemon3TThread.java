package t3.utils;

/**
 * A named daemon thread, so that background work never keeps the application alive.
 */
public class Daemon3TThread extends Thread {
	public Daemon3TThread(Runnable target, String name) {
		super(target, name);
		setDaemon(true);
	}
}
