/*
 * Holds a database server's host and port and reads them from text. The replica-member and
 * sharded-router subclasses have no parser of their own, so callers parse with fromString and then
 * convert with fromDBServerDescription. A replica member also carries one mutable RecentState that
 * lasts as long as the description.
 */
package t3.utils.connman;

import java.net.InetAddress;
import java.net.UnknownHostException;

import org.pmw.tinylog.Logger;

/**
 * Descriptions of the servers a connection points at: a plain server, a replica set member and a
 * sharded router.
 */
public class ServerDescription {

    /**
     * Port that fromString uses when the text names none.
     */
    private static final int DEFAULT_PORT = 27017;

    public static class DBServerDescription {

        private final String host;
        private final int port;

        public DBServerDescription(String host, int port) {
            this.host = host;
            this.port = port;
        }

        public String getHost() {
            return host;
        }

        public int getPort() {
            return port;
        }

        /**
         * The fully qualified host name of the server, or null when it cannot be resolved.
         */
        public String getFQHN() {
            try {
                // Does a name lookup on every call, so it can block; nothing is cached.
                return InetAddress.getByName(host).getCanonicalHostName();
            } catch (UnknownHostException ex) {
                Logger.debug(ex, "Cannot resolve {0}", host);
                return null;
            }
        }

        /**
         * Parses "host", "host:port" or "[ipv6]:port".
         */
        public static DBServerDescription fromString(String hostAndPort) {
            String text = hostAndPort.trim();
            // Splitting at the last colon keeps the colons inside a bracketed IPv6 address out of
            // the port. For example, "db1:27018" splits at index 3 into "db1" and 27018.
            int colon = text.lastIndexOf(':');
            // The bracket test handles "[::1]": its last colon (3) comes before ']' (4), so the
            // whole text is the host and the port defaults to 27017.
            if (colon < 0 || text.lastIndexOf(']') > colon) {
                return new DBServerDescription(text, DEFAULT_PORT);
            }
            // For "[::1]:27018" the host keeps its brackets. A port part that is not a number
            // makes parseInt throw NumberFormatException.
            return new DBServerDescription(text.substring(0, colon), Integer.parseInt(text.substring(colon + 1).trim()));
        }

        @Override
        public String toString() {
            return host + ":" + port;
        }
    }

    public static class DBReplicaMemberDescription extends DBServerDescription {

        /**
         * The member's state as last seen by the driver.
         */
        public static class RecentState {
            public boolean primary;
            public String replicaSetName = "";
            public String stateStr = "";
        }

        /**
         * Final and created once per member; callers update its public fields in place through
         * getRecentState.
         */
        private final RecentState recentState = new RecentState();

        public DBReplicaMemberDescription(String host, int port) {
            super(host, port);
        }

        /**
         * Copies only host and port; the new member starts with an empty RecentState.
         */
        public static DBReplicaMemberDescription fromDBServerDescription(DBServerDescription server) {
            return new DBReplicaMemberDescription(server.getHost(), server.getPort());
        }

        public RecentState getRecentState() {
            return recentState;
        }
    }

    public static class DBShardedServerDescription extends DBServerDescription {

        public DBShardedServerDescription(String host, int port) {
            super(host, port);
        }

        public static DBShardedServerDescription fromDBServerDescription(DBServerDescription server) {
            return new DBShardedServerDescription(server.getHost(), server.getPort());
        }
    }
}
