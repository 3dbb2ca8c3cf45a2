package t3.dataman.gui.megashell;

/**
 * State of the shell after a command, as reported by the shell's status function: whether the
 * status could be read, the host, process, version and replica state of the server, the current
 * database and the authenticated users.
 */
public class ShellStatus {

	private final boolean statusOk;
	private final String host;
	private final String process;
	private final String version;
	private final String state;
	private final String db;
	private final String users;

	/**
	 * A null statusOk counts as false.
	 */
	public ShellStatus(final Boolean statusOk, final String host, final String process, final String version,
			final String state, final String db, final String users) {
		this.statusOk = Boolean.TRUE.equals(statusOk);
		this.host = host;
		this.process = process;
		this.version = version;
		this.state = state;
		this.db = db;
		this.users = users;
	}

	public boolean isStatusOk() {
		return statusOk;
	}

	public String getHost() {
		return host;
	}

	public String getProcess() {
		return process;
	}

	public String getVersion() {
		return version;
	}

	public String getState() {
		return state;
	}

	public String getDb() {
		return db;
	}

	public String getUsers() {
		return users;
	}

	@Override
	public String toString() {
		return "ShellStatus{" +
				"statusOk=" + statusOk +
				", host='" + host + '\'' +
				", process='" + process + '\'' +
				", version='" + version + '\'' +
				", state='" + state + '\'' +
				", db='" + db + '\'' +
				", users='" + users + '\'' +
				'}';
	}
}
