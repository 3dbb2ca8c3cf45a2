package stubs.mongod;

import java.io.ByteArrayInputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.MongoVersion;
import de.bwaldvogel.mongo.bson.Document;

/**
 * Stand-in for the MongoDB server (mongod): the server the program connects to, in tests and in a
 * run by hand. It is mongo-java-server (memory backend) bound to 127.0.0.1, reporting version
 * 5.0.0 (wire version 13), or 2.4.14 with {@code --version24}; {@link StandInBackend} adds the
 * commands the program needs and the package lacks.
 *
 * <pre>
 * StandInMongod [port, default 27017] [--version24] [--user name:password] [--sslPEMKeyFile file.pem]
 * </pre>
 * {@code --user} creates a first user in admin with role root; {@code --sslPEMKeyFile} turns on TLS
 * with a PEM file holding a PKCS#8 private key ("BEGIN PRIVATE KEY") and its certificate chain.
 */
public class StandInMongod {
	private final StandInBackend backend = new StandInBackend();
	private final MongoServer server = new MongoServer(backend);

	/** A server reporting version 5.0.0. */
	public StandInMongod() {
		this(false);
	}

	/**
	 * @param version24 report version 2.4.14 in buildInfo and serverStatus instead of 5.0.0. The
	 *     wire version stays 13 either way: the package serves no wire protocol older than OP_MSG.
	 */
	public StandInMongod(boolean version24) {
		backend.version(version24 ? version(2, 4, 14) : version(5, 0, 0));
	}

	private static MongoVersion version(Integer... parts) {
		return new MongoVersion() {
			@Override
			public List<Integer> getVersionArray() {
				return List.of(parts);
			}

			@Override
			public int getWireVersion() {
				return 13;
			}
		};
	}

	/** Creates a user in admin with role root, as createUser does. */
	public StandInMongod createUser(String user, String password) {
		backend.users.handle(null, "admin", "createUser", new Document("createUser", user)
				.append("pwd", password).append("roles", List.of("root")));
		return this;
	}

	/** Turns on TLS; call before {@link #start(int)}. */
	public StandInMongod enableSsl(PrivateKey key, X509Certificate... certificates) {
		server.enableSsl(key, null, certificates);
		return this;
	}

	/** Turns on TLS with a PEM file holding a PKCS#8 private key and its certificate chain. */
	public StandInMongod enableSsl(Path pemFile) throws Exception {
		PrivateKey key = null;
		List<X509Certificate> certificates = new ArrayList<>();
		Matcher m = Pattern.compile("-----BEGIN ([A-Z ]+)-----([^-]+)-----END \\1-----").matcher(Files.readString(pemFile));
		while (m.find()) {
			byte[] der = Base64.getMimeDecoder().decode(m.group(2));
			if (m.group(1).equals("CERTIFICATE")) {
				certificates.add((X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(der)));
			} else if (m.group(1).equals("PRIVATE KEY")) {
				for (String algorithm : List.of("RSA", "EC")) {
					try {
						key = KeyFactory.getInstance(algorithm).generatePrivate(new PKCS8EncodedKeySpec(der));
						break;
					} catch (InvalidKeySpecException e) {
						// try the next algorithm
					}
				}
			}
		}
		if (key == null || certificates.isEmpty()) {
			throw new IllegalArgumentException(pemFile + " needs a PKCS#8 'PRIVATE KEY' and a 'CERTIFICATE'");
		}
		return enableSsl(key, certificates.toArray(new X509Certificate[0]));
	}

	/** Binds 127.0.0.1 on the port (0: a free one) and returns the bound address. */
	public InetSocketAddress start(int port) {
		server.bind("127.0.0.1", port);
		return server.getLocalAddress();
	}

	public void stop() {
		server.shutdownNow();
	}

	public static void main(String[] args) throws Exception {
		int port = 27017;
		boolean version24 = false;
		String user = null;
		Path pem = null;
		for (int i = 0; i < args.length; i++) {
			switch (args[i]) {
				case "--version24" -> version24 = true;
				case "--user" -> user = args[++i];
				case "--sslPEMKeyFile" -> pem = Path.of(args[++i]);
				default -> port = Integer.parseInt(args[i]);
			}
		}
		StandInMongod mongod = new StandInMongod(version24);
		if (user != null) {
			int colon = user.indexOf(':');
			mongod.createUser(user.substring(0, colon), user.substring(colon + 1));
		}
		if (pem != null) {
			mongod.enableSsl(pem);
		}
		InetSocketAddress address = mongod.start(port);
		Runtime.getRuntime().addShutdownHook(new Thread(mongod::stop));
		System.out.println("stand-in mongod " + (version24 ? "2.4.14" : "5.0.0") + " listening on "
				+ address.getHostString() + ":" + address.getPort() + (pem != null ? " (TLS)" : ""));
		Thread.currentThread().join();
	}
}
