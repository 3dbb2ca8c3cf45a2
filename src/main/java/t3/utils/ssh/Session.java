/*
 * Wraps an ch.ethz.ssh2 connection. create connects and authenticates. Cache.get reuses one
 * Session per set of SSH settings and replaces it once it is no longer open. getPortForwarding
 * lazily opens one local forwarder per remote host:port and returns its local port. The open flag
 * is cleared by close or by the connection monitor when the link drops; the cache then builds a
 * fresh session on its next get, and getPortForwarding refuses to open forwarders.
 */
package t3.utils.ssh;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;

import org.pmw.tinylog.Logger;

import ch.ethz.ssh2.Connection;
import ch.ethz.ssh2.LocalPortForwarder;
import t3.utils.connman.ConnectionInfo;

/**
 * An authenticated SSH session to the SSH server of a connection's settings, with local port
 * forwardings to the hosts behind it.
 */
public class Session {

    /**
     * Used both as the connect timeout and as the key-exchange timeout, 15 seconds each.
     */
    private static final int CONNECT_TIMEOUT_MS = 15000;

    /**
     * One shared session per SSH server and user.
     */
    public static class Cache {

        /**
         * Guarded by the synchronized get; a closed session stays in the map until the next get
         * for its key replaces it.
         */
        private static final Map<String, Session> SESSIONS = new HashMap<>();

        private static String keyOf(ConnectionInfo info) {
            // Connections that differ only in the host behind the tunnel share a session; a
            // different user, address, port, auth mode or key path gets its own.
            return info.getSshUserName() + "@" + info.getSshAddress() + ":" + info.getSshPort()
                    + "/" + info.getSshAuthMode() + "/" + info.getSshPrivateKeyPath();
        }

        /**
         * The open cached session for these SSH settings; a new one when there is none.
         */
        public static synchronized Session get(ConnectionInfo info) throws SshException {
            String key = keyOf(info);
            Session session = SESSIONS.get(key);
            // A session whose link has dropped or been closed is replaced, and the new one
            // overwrites the entry.
            if (session == null || !session.isOpen()) {
                session = create(info);
                SESSIONS.put(key, session);
            }
            return session;
        }
    }

    private final Connection connection;
    private final Map<String, LocalPortForwarder> forwarders = new HashMap<>();
    private volatile boolean open = true;

    private Session(Connection connection) {
        this.connection = connection;
        // The monitor fires when the connection is lost; open is volatile, so isOpen sees the
        // change from other threads.
        connection.addConnectionMonitor(reason -> open = false);
    }

    /**
     * Opens a new session and signs in with the password or private key of the settings.
     */
    public static Session create(ConnectionInfo info) throws SshException {
        Connection connection = new Connection(info.getSshAddress(), info.getSshPort());
        try {
            // Passing null gives no host-key verifier to the library's connect.
            connection.connect(null, CONNECT_TIMEOUT_MS, CONNECT_TIMEOUT_MS);
            boolean authenticated;
            if (info.getSshAuthMode() == ConnectionInfo.SSH_AUTH_MODES.PRIVATE_KEY) {
                // A passphrase is passed only when the settings say the key uses one; otherwise it
                // is null.
                String passphrase = info.isUseSshPrivateKeyPassword() ? new String(info.getSshPrivateKeyPassword()) : null;
                authenticated = connection.authenticateWithPublicKey(info.getSshUserName(), new File(info.getSshPrivateKeyPath()), passphrase);
            } else {
                authenticated = connection.authenticateWithPassword(info.getSshUserName(), new String(info.getSSHPassword()));
            }
            // The library reports a rejected login by returning false, not by throwing, so it is
            // turned into an SshException here. The catch below still closes the connection.
            if (!authenticated) {
                throw new SshException("SSH authentication failed for user '" + info.getSshUserName() + "' on "
                        + info.getSshAddress() + ":" + info.getSshPort());
            }
            Logger.debug("SSH session open to {0}", info.getSshAddress() + ":" + info.getSshPort());
            return new Session(connection);
        } catch (IOException ex) {
            // The connection is closed on every failure path, and the message prefers the cause's
            // text when there is one.
            connection.close();
            throw new SshException("Failed to open SSH session to " + info.getSshAddress() + ":" + info.getSshPort()
                    + ": " + (ex.getCause() != null ? ex.getCause().getMessage() : ex.getMessage()));
        } catch (SshException ex) {
            connection.close();
            throw ex;
        }
    }

    public boolean isOpen() {
        return open;
    }

    public synchronized void close() {
        // Cleared first so that Cache.get replaces this session and getPortForwarding refuses new
        // forwarders.
        open = false;
        for (LocalPortForwarder forwarder : forwarders.values()) {
            // Each forwarder is closed separately, so one failure does not stop the rest from
            // closing.
            try {
                forwarder.close();
            } catch (IOException ex) {
                Logger.debug(ex);
            }
        }
        forwarders.clear();
        connection.close();
    }

    /**
     * The local port that forwards through this session to host:port, as seen from the SSH server.
     */
    public synchronized int getPortForwarding(String host, int port) throws SshException {
        if (!open) {
            throw new SshException("SSH session is closed");
        }
        // Repeated requests for the same host:port share one forwarder and so get the same local
        // port.
        String key = host + ":" + port;
        LocalPortForwarder forwarder = forwarders.get(key);
        if (forwarder == null) {
            try {
                // Port 0 lets the operating system choose a free local port, bound to localhost.
                forwarder = connection.createLocalPortForwarder(new InetSocketAddress("localhost", 0), host, port);
            } catch (IOException ex) {
                throw new SshException("Failed to forward a local port to " + key + ": " + ex.getMessage());
            }
            forwarders.put(key, forwarder);
        }
        // Returns the port the system chose, for example 52143, which callers connect to in place
        // of host:port.
        return forwarder.getLocalSocketAddress().getPort();
    }

    public Connection getGanymedConnection() {
        return connection;
    }

    @Override
    public String toString() {
        return "SSH session to " + connection.getHostname() + ":" + connection.getPort();
    }
}
