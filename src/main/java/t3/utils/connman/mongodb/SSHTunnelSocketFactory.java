package t3.utils.connman.mongodb;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import javax.net.SocketFactory;

import org.pmw.tinylog.Logger;

import t3.utils.ssh.Session;
import t3.utils.ssh.SshException;

/**
 * A {@link SocketFactory} which determines routing of sockets via SSH using
 * SSH port forwarding, with sessions obtained from a {@link SessionSupplier}.
 */
public class SSHTunnelSocketFactory extends SocketFactory {

	/**
	 * Asked for a session whenever a socket has none open. A null result makes connect fail with
	 * an IOException.
	 */
	public interface SessionSupplier {

		Session get() throws SshException;

	}

	private SessionSupplier sessionSupplier;
	/**
	 * Creates the raw sockets that get wrapped. useFactory only affects sockets created after it
	 * is called.
	 */
	private SocketFactory baseSocketFactory = SocketFactory.getDefault();

	public SSHTunnelSocketFactory(SessionSupplier sessionSupplier) {
		if (sessionSupplier == null) {
			Logger.error("SSH session cannot be null");
			throw new RuntimeException("Session cannot be null");
		}
		this.sessionSupplier = sessionSupplier;
	}

	public void useFactory(SocketFactory factory) {
		baseSocketFactory = factory;
	}

	/**
	 * Subclasses can override how each raw socket is wrapped.
	 */
	protected Socket decorateWithSSHTunnel(Socket socket) {
		return new SSHSocket(socket);
	}

	@Override
	public Socket createSocket() throws IOException {
		return decorateWithSSHTunnel(baseSocketFactory.createSocket());
	}

	@Override
	public Socket createSocket(String host, int port) throws IOException {
		Socket socket;
		socket = createSocket();
		socket.connect(new InetSocketAddress(host, port));
		return socket;
	}

	@Override
	public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
		// bind locally before connecting, a connected socket can no longer be bound
		Socket s = createSocket();
		s.bind(new InetSocketAddress(localHost, localPort));
		s.connect(new InetSocketAddress(host, port));
		return s;
	}

	@Override
	public Socket createSocket(InetAddress host, int port) throws IOException {
		Socket s = createSocket();
		s.connect(new InetSocketAddress(host, port));
		return s;
	}

	@Override
	public Socket createSocket(InetAddress host, int port, InetAddress localHost, int localPort) throws IOException {
		// Passes the literal IP text, so the forwarding target is the address, not a host name.
		return createSocket(host.getHostAddress(), port, localHost, localPort);
	}

	/**
	 * A socket that wraps another instance and routes its data requests over SSH
	 * <br>
	 * This is a decorator over the provided socket base instance, which is used for all delegated operations.
	 */
	private class SSHSocket extends WrappedSocket {

		/**
		 * Each SSHSocket owns its own manager, so the cached session is per socket. Whether
		 * sockets share a session is up to the supplier.
		 */
		private class SSHSessionManager {

			public Session currentSession;
			public SessionSupplier sessionSupplier;
			List<Consumer<Throwable>> onConnectionLost = new ArrayList<>();

			public SSHSessionManager(SessionSupplier sessionSupplier) {
				this.sessionSupplier = sessionSupplier;
			}

			public Session getSession() throws SshException {
				// Reuses the cached session while it is open. Only a newly supplied session gets
				// the lost-connection monitor, so it is registered once per session.
				if (currentSession == null || !currentSession.isOpen()) {
					currentSession = sessionSupplier.get();
					if ( currentSession == null ) {
						throw new SshException("SSH Session created failed, supplier returned null");
					}
					currentSession.getGanymedConnection().addConnectionMonitor(this::onConnectionLostMonitor);
				}
				return currentSession;
			}

			/**
			 * Drops the reference without closing, leaving the session open for any other holder.
			 */
			public void forgetSession() {
				currentSession = null;
			}

			public void closeSession() {
				if(currentSession != null) {
					currentSession.close();
				}
				forgetSession();
			}

			/**
			 * Runs on connection loss: the session is closed first, then listeners are notified.
			 * Each listener is isolated so one failure does not stop the rest.
			 */
			protected void onConnectionLostMonitor(Throwable reasonForLosingConnection) {
				Logger.debug("Connection lost: "+reasonForLosingConnection.getMessage());

				// close the existing session
				closeSession();

				// notify any registered connection lost monitors
				onConnectionLost.forEach(consumer -> {
					try {
						consumer.accept(reasonForLosingConnection);
					} catch (Throwable t) {
						Logger.warn("Error while running connection lost monitor", t);
					}
				});
			}

			public void addConnectionLostMonitor(Consumer<Throwable> consumer) {
				onConnectionLost.add(consumer);
			}
			
			public Session getCurrentSession() {
				return currentSession;
			}
		}

		private SSHSessionManager manager;
		
		public SSHSocket(Socket socket) {
			super(socket);
			this.manager = new SSHSessionManager(sessionSupplier);
		}

		@Override
		public void connect(SocketAddress endpoint, int timeout) throws IOException {
			try {
				Session session = manager.getSession();
				Logger.debug("Socket connecting through " + session);
				// connect to the local end of the SSH port forwarding for the target host and port
				final InetSocketAddress addr = (InetSocketAddress) endpoint;
				// getHostName may do a reverse lookup if the address was built from an IP.
				super.connect(new InetSocketAddress("localhost",  session.getPortForwarding(addr.getHostName(), addr.getPort())), timeout);
			} catch (SshException ex) {
				Logger.warn(ex.getMessage());
				// Forgetting the failed session makes the next connect ask the supplier again.
				manager.forgetSession();
				throw new IOException("Failed to create SSH tunnel." , ex);
			} catch (ClassCastException ex) {
				Logger.error(ex);
				throw new IOException("Unsupported connection type", ex);
			}
		}

		@Override
		public synchronized void close() throws IOException {
			try {
				// Closing the socket forgets the session but does not close it; the wrapped socket
				// is always closed through finally.
				manager.forgetSession();
			} finally {
				super.close();
			}
		}

		@Override
		public InputStream getInputStream() throws IOException {
			try {
				return super.getInputStream();
			} catch (IOException ex) {
				// A stream failure closes the session so the next connect creates a fresh one; the
				// exception is still rethrown.
				manager.closeSession();
				throw ex;
			}
		}

		@Override
		public OutputStream getOutputStream() throws IOException {
			try {
				return super.getOutputStream();
			} catch (IOException ex) {
				manager.closeSession();
				throw ex;
			}
		}

		@Override
		public void setKeepAlive(boolean on) throws SocketException {
			try {
				super.setKeepAlive(on);
			} catch (SocketException ex) {
				// Close session on error, and provide new chances for creating a new
				// socket.
				// The rest of the operations on the disconnected socket will fail anyway.
				manager.closeSession();
			}
		}

		@Override
		public synchronized void setSoTimeout(int timeout) throws SocketException {
			try {
				super.setSoTimeout(timeout);
			} catch (SocketException ex) {
				// Close session on error, and provide new chances for creating a new
				// socket.
				// The rest of the operations on the disconnected socket will fail anyway.
				manager.closeSession();
			}
		}

		@Override
		protected void finalize() throws Throwable {
			// Only forgets the session, like close; it never closes it.
			try {
				manager.forgetSession();
			} finally {
				super.finalize();
			}
		}
	}

}
