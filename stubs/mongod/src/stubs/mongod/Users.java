/*
 * Answers the sign-in, user and role commands from each database's system.users and a fixed table
 * of built-in roles. It keeps, per connection, the SCRAM conversation in progress and the users
 * signed in.
 */
package stubs.mongod;

import static java.nio.charset.StandardCharsets.UTF_8;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import javax.crypto.Mac;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import de.bwaldvogel.mongo.MongoCollection;
import de.bwaldvogel.mongo.backend.ArrayFilters;
import de.bwaldvogel.mongo.backend.Utils;
import de.bwaldvogel.mongo.bson.BinData;
import de.bwaldvogel.mongo.bson.Document;
import de.bwaldvogel.mongo.exception.MongoServerError;
import de.bwaldvogel.mongo.oplog.NoopOplog;
import io.netty.channel.Channel;

/**
 * Stand-in for the MongoDB server's users, built-in roles and SCRAM-SHA-1 / SCRAM-SHA-256 sign-in
 * (RFC 5802 / 7677; SHA-1 takes the digest md5("user:mongo:pwd") as the password). Users live in
 * {@code <db>.system.users}: those written by createUser carry {@code credentials}; those written
 * directly in the 2.4 form carry {@code pwd} (the digest), from which SCRAM-SHA-1 sign-in works too.
 * connectionStatus names the users signed in on the connection.
 */
class Users {
	private static final String SHA1 = "SCRAM-SHA-1";
	private static final String SHA256 = "SCRAM-SHA-256";
	private static final SecureRandom RANDOM = new SecureRandom();

	/**
	 * These action lists are a subset of what the MongoDB server's built-in roles grant, so the
	 * privileges that usersInfo and rolesInfo show are shorter than a server's.
	 */
	private static final String READ = "changeStream collStats dbHash dbStats find killCursors listCollections listIndexes";
	private static final String WRITE = "convertToCapped createCollection createIndex dropCollection dropIndex insert remove renameCollectionSameDB update";
	private static final String DB_ADMIN = "bypassDocumentValidation collMod collStats compact convertToCapped createCollection createIndex dbStats"
			+ " dropCollection dropDatabase dropIndex enableProfiler listCollections listIndexes reIndex renameCollectionSameDB validate";
	private static final String USER_ADMIN = "changeCustomData changePassword createRole createUser dropRole dropUser grantRole revokeRole viewRole viewUser";
	/** Built-in roles: privileges as "db|any|cluster:actions", or "+role" for the privileges of another role. */
	private static final Map<String, List<String>> BUILTIN_ROLES = Map.ofEntries(
			Map.entry("read", List.of("db:" + READ)),
			Map.entry("readWrite", List.of("db:" + READ + " " + WRITE)),
			Map.entry("dbAdmin", List.of("db:" + DB_ADMIN)),
			Map.entry("userAdmin", List.of("db:" + USER_ADMIN)),
			Map.entry("dbOwner", List.of("+readWrite", "+dbAdmin", "+userAdmin")),
			Map.entry("readAnyDatabase", List.of("any:" + READ, "cluster:listDatabases")),
			Map.entry("readWriteAnyDatabase", List.of("any:" + READ + " " + WRITE, "cluster:listDatabases")),
			Map.entry("dbAdminAnyDatabase", List.of("any:" + DB_ADMIN, "cluster:listDatabases")),
			Map.entry("userAdminAnyDatabase", List.of("any:" + USER_ADMIN, "cluster:invalidateUserCache listDatabases")),
			Map.entry("clusterMonitor", List.of("cluster:getCmdLineOpts getLog hostInfo inprog listDatabases replSetGetStatus serverStatus top")),
			Map.entry("clusterManager", List.of("cluster:addShard listShards removeShard replSetConfigure replSetGetConfig replSetStateChange")),
			Map.entry("hostManager", List.of("cluster:fsync killop logRotate setParameter shutdown unlock")),
			Map.entry("clusterAdmin", List.of("+clusterMonitor", "+clusterManager", "+hostManager", "any:dropDatabase")),
			Map.entry("backup", List.of("any:collStats dbHash find listCollections listIndexes", "cluster:listDatabases serverStatus")),
			Map.entry("restore", List.of("any:bypassDocumentValidation collMod createCollection createIndex dropCollection insert", "cluster:listDatabases")),
			Map.entry("root", List.of("+readWriteAnyDatabase", "+dbAdminAnyDatabase", "+userAdminAnyDatabase", "+clusterAdmin", "+backup", "+restore")));
	private static final Set<String> DATABASE_ROLES = Set.of("read", "readWrite", "dbAdmin", "userAdmin", "dbOwner");

	/** A sign-in in progress on one connection. */
	private record Conversation(String mechanism, Document credential, String clientFirstBare, String serverFirst, boolean verified, Document user) {
	}

	private final StandInBackend backend;
	private final Map<Channel, Conversation> conversations = new ConcurrentHashMap<>();
	/** The users signed in on each connection, as {user, db}. */
	private final Map<Channel, CopyOnWriteArrayList<Document>> signedIn = new ConcurrentHashMap<>();

	Users(StandInBackend backend) {
		this.backend = backend;
	}

	/** The reply to a sign-in, user or role command; null for any other command. */
	Document handle(Channel channel, String db, String command, Document query) {
		Object arg = query.get(command);
		// No command here checks that the connection's signed-in users hold a privilege for it,
		// unlike a server running with access control. usersInfo, rolesInfo, createUser,
		// updateUser, dropUser, grantRolesToUser and revokeRolesFromUser are answered whatever
		// version the backend reports, though a 2.4 server knows none of them.
		switch (command.toLowerCase(Locale.ROOT)) {
			case "saslstart":
			case "saslcontinue":
				// The driver signs in over OP_QUERY, where the package closes the connection on an
				// exception; so a refusal goes back as an error reply.
				try {
					return command.equalsIgnoreCase("saslStart") ? saslStart(channel, db, query) : saslContinue(channel, query);
				} catch (MongoServerError e) {
					return new Document("ok", 0.0).append("errmsg", e.getMessageWithoutErrorCode())
							.append("code", e.getCode()).append("codeName", e.getCodeName());
				}
			case "usersinfo":
				return usersInfo(db, arg, Utils.isTrue(query.get("showCredentials")), Utils.isTrue(query.get("showPrivileges")));
			case "connectionstatus":
				List<Document> authenticated = channel == null ? List.of() : signedIn.getOrDefault(channel, new CopyOnWriteArrayList<>());
				return new Document("authInfo", new Document("authenticatedUsers", authenticated)).append("ok", 1.0);
			case "rolesinfo":
				return rolesInfo(db, arg, Utils.isTrue(query.get("showBuiltinRoles")), Utils.isTrue(query.get("showPrivileges")));
			case "createuser":
				if (findUser(db, (String) arg) != null) {
					throw new MongoServerError(51003, "Location51003", "User \"" + arg + "@" + db + "\" already exists");
				}
				if (!(query.get("roles") instanceof List)) {
					throw new MongoServerError(9, "FailedToParse", "\"createUser\" command requires a \"roles\" array");
				}
				Document user = new Document("_id", db + "." + arg).append("user", arg).append("db", db);
				if (query.get("pwd") == null && !db.equals("$external")) {
					throw new MongoServerError(2, "BadValue", "Must provide a 'pwd' field for all user documents, except those with '$external' as the user's source db");
				}
				return save(db, user, query);
			case "updateuser":
				return save(db, requireUser(db, (String) arg), query);
			case "dropuser":
				requireUser(db, (String) arg);
				backend.collection(db, "system.users", true).deleteDocuments(new Document("user", arg), 1);
				return ok();
			case "grantrolestouser":
			case "revokerolesfromuser":
				user = requireUser(db, (String) arg);
				List<Document> roles = roles(db, user.get("roles"), false);
				List<Document> changes = roles(db, query.get("roles"), true);
				roles.removeAll(changes);
				if (command.equalsIgnoreCase("grantRolesToUser")) {
					roles.addAll(changes);
				}
				user.put("roles", roles);
				return save(db, user, new Document());
			default:
				return null;
		}
	}

	void forget(Channel channel) {
		conversations.remove(channel);
		signedIn.remove(channel);
	}

	/** Answers the handshake's {@code saslSupportedMechs: "db.user"} with the user's mechanisms. */
	Document addSaslSupportedMechs(Document isMaster, Document query) {
		if (query.get("saslSupportedMechs") instanceof String name && name.contains(".")) {
			Document user = findUser(name.substring(0, name.indexOf('.')), name.substring(name.indexOf('.') + 1));
			if (user != null) {
				isMaster.put("saslSupportedMechs", mechanisms(user));
			}
		}
		return isMaster;
	}

	private Document findUser(String db, String name) {
		MongoCollection<?> users = backend.collection(db, "system.users", false);
		if (users == null) {
			return null;
		}
		return StreamSupport.stream(users.handleQuery(new Document("user", name)).spliterator(), false).findFirst().orElse(null);
	}

	private Document requireUser(String db, String name) {
		Document user = findUser(db, name);
		if (user == null) {
			throw new MongoServerError(11, "UserNotFound", "Could not find user \"" + name + "\" for db \"" + db + "\"");
		}
		return user;
	}

	/** Applies pwd, mechanisms, roles and customData of the command to the user and stores it. */
	@SuppressWarnings("unchecked")
	private Document save(String db, Document user, Document query) {
		if (query.get("pwd") != null) {
			String pwd = query.get("pwd").toString();
			boolean digested = !Boolean.FALSE.equals(query.get("digestPassword"));
			List<String> mechanisms = (List<String>) query.getOrDefault("mechanisms", digested ? List.of(SHA1, SHA256) : List.of(SHA1));
			String digest = digested ? md5Hex(user.get("user") + ":mongo:" + pwd) : pwd;
			Document credentials = new Document();
			for (String mechanism : mechanisms) {
				if (!mechanism.equals(SHA1) && !mechanism.equals(SHA256)) {
					throw new MongoServerError(2, "BadValue", "Unknown auth mechanism '" + mechanism + "'");
				} else if (mechanism.equals(SHA256) && !digested) {
					throw new MongoServerError(2, "BadValue", "Use of SCRAM-SHA-256 requires undigested passwords");
				}
				credentials.put(mechanism, credential(mechanism, mechanism.equals(SHA1) ? digest : Normalizer.normalize(pwd, Normalizer.Form.NFKC)));
			}
			user.remove("pwd");
			user.put("credentials", credentials);
		}
		if (query.containsKey("roles")) {
			user.put("roles", roles(db, query.get("roles"), true));
		}
		if (query.containsKey("customData")) {
			user.put("customData", query.get("customData"));
		}
		backend.collection(db, "system.users", true)
				.updateDocuments(new Document("_id", user.get("_id")), user, ArrayFilters.empty(), false, true, NoopOplog.get());
		return ok();
	}

	/** Roles as {role, db}; a bare name is a role of db. Checked against the built-in roles if asked. */
	private static List<Document> roles(String db, Object roles, boolean check) {
		List<Document> result = new ArrayList<>();
		for (Object role : roles instanceof List<?> list ? list : List.of()) {
			Document r = role instanceof Document d ? new Document("role", d.get("role")).append("db", d.getOrDefault("db", db))
					: new Document("role", role).append("db", db);
			if (check && !isBuiltin((String) r.get("role"), (String) r.get("db"))) {
				throw new MongoServerError(31, "RoleNotFound", "Could not find role: " + r.get("role") + "@" + r.get("db"));
			}
			if (!result.contains(r)) {
				result.add(r);
			}
		}
		return result;
	}

	/**
	 * Only built-in roles exist in this stub, and createRole is not answered here. Granting any
	 * other role gives RoleNotFound, and rolesInfo leaves it out, whereas the server also knows
	 * roles defined by users.
	 */
	private static boolean isBuiltin(String role, String db) {
		return BUILTIN_ROLES.containsKey(role) && (DATABASE_ROLES.contains(role) || "admin".equals(db));
	}

	private Document usersInfo(String db, Object spec, boolean showCredentials, boolean showPrivileges) {
		List<String[]> wanted = new ArrayList<>();
		if (spec instanceof Number || spec instanceof Document d && Utils.isTrue(d.get("forAllDBs"))) {
			for (String name : spec instanceof Number ? List.of(db) : backend.databaseNames()) {
				MongoCollection<?> users = backend.collection(name, "system.users", false);
				for (Document user : users == null ? List.<Document>of() : users.queryAll()) {
					wanted.add(new String[] {name, String.valueOf(user.get("user"))});
				}
			}
		} else {
			for (Object item : spec instanceof List<?> list ? list : List.of(spec)) {
				wanted.add(item instanceof Document d ? new String[] {(String) d.get("db"), (String) d.get("user")} : new String[] {db, (String) item});
			}
		}
		List<Document> result = new ArrayList<>();
		for (String[] dbAndName : wanted) {
			Document user = findUser(dbAndName[0], dbAndName[1]);
			if (user == null) {
				continue;
			}
			Document shown = new Document("_id", dbAndName[0] + "." + dbAndName[1]).append("user", dbAndName[1]).append("db", dbAndName[0]);
			if (showCredentials) {
				Document credentials = ((Document) user.getOrDefault("credentials", new Document())).clone();
				if (user.get("pwd") != null) {
					credentials.put("MONGODB-CR", user.get("pwd"));
				}
				shown.append("credentials", credentials);
			}
			List<Document> roles = roles(dbAndName[0], user.get("roles"), false);
			shown.append("roles", roles);
			if (user.containsKey("customData")) {
				shown.append("customData", user.get("customData"));
			}
			shown.append("mechanisms", mechanisms(user));
			if (showPrivileges) {
				shown.append("inheritedRoles", roles).append("inheritedPrivileges", privileges(roles));
			}
			result.add(shown);
		}
		return new Document("users", result).append("ok", 1.0);
	}

	private static Document rolesInfo(String db, Object spec, boolean showBuiltinRoles, boolean showPrivileges) {
		List<Document> wanted = new ArrayList<>();
		if (spec instanceof Number) {
			if (showBuiltinRoles) {
				BUILTIN_ROLES.keySet().stream().sorted().forEach(role -> wanted.add(new Document("role", role).append("db", db)));
			}
		} else {
			wanted.addAll(roles(db, spec instanceof List ? spec : List.of(spec), false));
		}
		List<Document> result = new ArrayList<>();
		for (Document role : wanted) {
			if (isBuiltin((String) role.get("role"), (String) role.get("db"))) {
				Document shown = role.clone().append("isBuiltin", true).append("roles", List.of()).append("inheritedRoles", List.of());
				if (showPrivileges) {
					List<Document> privileges = privileges(List.of(role));
					shown.append("privileges", privileges).append("inheritedPrivileges", privileges);
				}
				result.add(shown);
			}
		}
		return new Document("roles", result).append("ok", 1.0);
	}

	/** The privileges that the roles grant, one entry per resource. */
	private static List<Document> privileges(List<Document> roles) {
		Map<Document, Set<String>> actions = new LinkedHashMap<>();
		for (Document role : roles) {
			collectPrivileges((String) role.get("role"), (String) role.get("db"), actions);
		}
		return actions.entrySet().stream()
				.map(e -> new Document("resource", e.getKey()).append("actions", new ArrayList<>(e.getValue())))
				.collect(Collectors.toList());
	}

	private static void collectPrivileges(String role, String db, Map<Document, Set<String>> actions) {
		for (String privilege : isBuiltin(role, db) ? BUILTIN_ROLES.get(role) : List.<String>of()) {
			if (privilege.startsWith("+")) {
				collectPrivileges(privilege.substring(1), db, actions);
				continue;
			}
			String kind = privilege.substring(0, privilege.indexOf(':'));
			Document resource = kind.equals("cluster") ? new Document("cluster", true)
					: new Document("db", kind.equals("db") ? db : "").append("collection", "");
			actions.computeIfAbsent(resource, r -> new TreeSet<>()).addAll(List.of(privilege.substring(kind.length() + 1).split(" ")));
		}
	}

	private static List<String> mechanisms(Document user) {
		List<String> mechanisms = new ArrayList<>();
		for (String mechanism : List.of(SHA1, SHA256)) {
			if (user.get("credentials") instanceof Document c && c.containsKey(mechanism)
					|| mechanism.equals(SHA1) && user.get("pwd") instanceof String) {
				mechanisms.add(mechanism);
			}
		}
		return mechanisms;
	}

	/** The stored SCRAM credential, or for a user in the 2.4 form one made now from its digest. */
	private static Document userCredential(Document user, String mechanism) {
		Object credentials = user.get("credentials");
		if (credentials instanceof Document c && c.get(mechanism) instanceof Document credential) {
			return credential;
		}
		return mechanism.equals(SHA1) && user.get("pwd") instanceof String digest ? credential(SHA1, digest) : null;
	}

	/**
	 * Sign-in is SCRAM only, also when the backend reports 2.4. A 2.4 server instead signs in by
	 * MONGODB-CR, through getnonce and authenticate, and knows no SCRAM.
	 */
	private Document saslStart(Channel channel, String db, Document query) {
		String mechanism = String.valueOf(query.get("mechanism"));
		if (!mechanism.equals(SHA1) && !mechanism.equals(SHA256)) {
			throw new MongoServerError(334, "MechanismUnavailable", "Received authentication for mechanism " + mechanism + " which is unknown or not enabled");
		}
		String clientFirst = new String(((BinData) query.get("payload")).getData(), UTF_8);
		if (!clientFirst.startsWith("n,")) {
			throw authenticationFailed();
		}
		String clientFirstBare = clientFirst.substring(clientFirst.indexOf(',', 2) + 1);
		Map<String, String> fields = fields(clientFirstBare);
		Document user = findUser(db, fields.getOrDefault("n", "").replace("=2C", ",").replace("=3D", "="));
		Document credential = user == null ? null : userCredential(user, mechanism);
		if (credential == null || fields.get("r") == null) {
			throw authenticationFailed();
		}
		byte[] nonce = new byte[24];
		RANDOM.nextBytes(nonce);
		String serverFirst = "r=" + fields.get("r") + Base64.getEncoder().encodeToString(nonce)
				+ ",s=" + credential.get("salt") + ",i=" + credential.get("iterationCount");
		conversations.put(channel, new Conversation(mechanism, credential, clientFirstBare, serverFirst, false,
				new Document("user", user.get("user")).append("db", db)));
		return saslReply(false, serverFirst);
	}

	private Document saslContinue(Channel channel, Document query) {
		Conversation c = conversations.remove(channel);
		if (c == null) {
			throw new MongoServerError(17, "ProtocolError", "No SASL session state found");
		}
		if (c.verified()) {
			return saslReply(true, "");
		}
		String clientFinal = new String(((BinData) query.get("payload")).getData(), UTF_8);
		Map<String, String> fields = fields(clientFinal);
		int proofAt = clientFinal.lastIndexOf(",p=");
		if (proofAt < 0 || !fields(c.serverFirst()).get("r").equals(fields.get("r"))) {
			throw authenticationFailed();
		}
		String authMessage = c.clientFirstBare() + "," + c.serverFirst() + "," + clientFinal.substring(0, proofAt);
		byte[] storedKey = Base64.getDecoder().decode((String) c.credential().get("storedKey"));
		byte[] clientKey = Base64.getDecoder().decode(fields.get("p"));
		byte[] signature = hmac(c.mechanism(), storedKey, authMessage);
		for (int i = 0; i < clientKey.length && i < signature.length; i++) {
			clientKey[i] ^= signature[i];
		}
		if (!MessageDigest.isEqual(hash(c.mechanism(), clientKey), storedKey)) {
			throw authenticationFailed();
		}
		byte[] serverKey = Base64.getDecoder().decode((String) c.credential().get("serverKey"));
		conversations.put(channel, new Conversation(c.mechanism(), c.credential(), c.clientFirstBare(), c.serverFirst(), true, c.user()));
		signedIn.computeIfAbsent(channel, k -> new CopyOnWriteArrayList<>()).addIfAbsent(c.user());
		return saslReply(false, "v=" + Base64.getEncoder().encodeToString(hmac(c.mechanism(), serverKey, authMessage)));
	}

	private static Map<String, String> fields(String message) {
		Map<String, String> fields = new LinkedHashMap<>();
		for (String field : message.split(",")) {
			if (field.length() > 1 && field.charAt(1) == '=') {
				fields.put(field.substring(0, 1), field.substring(2));
			}
		}
		return fields;
	}

	private static Document saslReply(boolean done, String payload) {
		return new Document("conversationId", 1).append("done", done).append("payload", new BinData(payload.getBytes(UTF_8))).append("ok", 1.0);
	}

	private static MongoServerError authenticationFailed() {
		return new MongoServerError(18, "AuthenticationFailed", "Authentication failed.");
	}

	/** A SCRAM credential as the server stores it: salt, iteration count, StoredKey and ServerKey. */
	private static Document credential(String mechanism, String password) {
		boolean sha1 = mechanism.equals(SHA1);
		byte[] salt = new byte[sha1 ? 16 : 28];
		RANDOM.nextBytes(salt);
		int iterations = sha1 ? 10000 : 15000;
		byte[] salted = crypto(() -> SecretKeyFactory.getInstance(sha1 ? "PBKDF2WithHmacSHA1" : "PBKDF2WithHmacSHA256")
				.generateSecret(new PBEKeySpec(password.toCharArray(), salt, iterations, sha1 ? 160 : 256)).getEncoded());
		Base64.Encoder base64 = Base64.getEncoder();
		return new Document("iterationCount", iterations).append("salt", base64.encodeToString(salt))
				.append("storedKey", base64.encodeToString(hash(mechanism, hmac(mechanism, salted, "Client Key"))))
				.append("serverKey", base64.encodeToString(hmac(mechanism, salted, "Server Key")));
	}

	private static byte[] hmac(String mechanism, byte[] key, String text) {
		String algorithm = mechanism.equals(SHA1) ? "HmacSHA1" : "HmacSHA256";
		return crypto(() -> {
			Mac mac = Mac.getInstance(algorithm);
			mac.init(new SecretKeySpec(key, algorithm));
			return mac.doFinal(text.getBytes(UTF_8));
		});
	}

	private static byte[] hash(String mechanism, byte[] data) {
		return crypto(() -> MessageDigest.getInstance(mechanism.equals(SHA1) ? "SHA-1" : "SHA-256").digest(data));
	}

	private static String md5Hex(String text) {
		return HexFormat.of().formatHex(crypto(() -> MessageDigest.getInstance("MD5").digest(text.getBytes(UTF_8))));
	}

	private interface Crypto<T> {
		T run() throws GeneralSecurityException;
	}

	private static <T> T crypto(Crypto<T> operation) {
		try {
			return operation.run();
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	private static Document ok() {
		return new Document("ok", 1.0);
	}
}
