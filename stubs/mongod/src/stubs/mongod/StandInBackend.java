/*
 * Routes each command of the in-memory server and records it as an operation in progress for
 * currentOp and killOp while it runs. Commands it does not take over go on to the memory backend.
 */
package stubs.mongod;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import de.bwaldvogel.mongo.MongoCollection;
import de.bwaldvogel.mongo.MongoDatabase;
import de.bwaldvogel.mongo.backend.ArrayFilters;
import de.bwaldvogel.mongo.backend.DefaultQueryMatcher;
import de.bwaldvogel.mongo.backend.Utils;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;
import de.bwaldvogel.mongo.bson.Document;
import de.bwaldvogel.mongo.exception.MongoServerError;
import de.bwaldvogel.mongo.exception.MongoServerException;
import de.bwaldvogel.mongo.oplog.NoopOplog;
import io.netty.channel.Channel;

/**
 * Stand-in for the command handling of the MongoDB server that mongo-java-server lacks: sign-in and
 * the user and role commands ({@link Users}), mapReduce ({@link MapReduce}), writes to
 * {@code system.js} and {@code system.users} (the package refuses every system collection),
 * currentOp (and a find on {@code $cmd.sys.inprog}) and killOp over the commands in progress, and
 * the query plan of a find (explain); serverStatus names its process mongod.
 */
class StandInBackend extends MemoryBackend {
	final Users users = new Users(this);
	private final AtomicInteger lastOpId = new AtomicInteger();
	private final Map<Integer, Document> ops = new ConcurrentHashMap<>();
	private final Set<Integer> killed = ConcurrentHashMap.newKeySet();

	@Override
	public Document handleCommand(Channel channel, String database, String command, Document query) {
		int opid = lastOpId.incrementAndGet();
		ops.put(opid, new Document("opid", opid).append("active", true).append("op", "command")
				.append("ns", database + ".$cmd").append("command", query).append("start", System.nanoTime())
				.append("client", channel != null && channel.remoteAddress() instanceof InetSocketAddress a ? a.getHostString() + ":" + a.getPort() : "")
				.append("desc", channel == null ? "" : "conn" + channel.id().asShortText()));
		try {
			switch (command.toLowerCase(Locale.ROOT)) {
				case "ismaster":
					return users.addSaslSupportedMechs(super.handleCommand(channel, database, command, query), query);
				case "serverstatus":
					// the package names its own process (java); a server names itself
					Document status = super.handleCommand(channel, database, command, query);
					status.put("process", "mongod");
					return status;
				case "mapreduce":
					return new MapReduce(this, database, query, () -> killed.contains(opid)).run(query.get(command).toString());
				case "currentop":
					requireAdmin(database, "currentOp");
					return new Document("inprog", currentOps(query)).append("ok", 1.0);
				case "killop":
					return killOp(database, query);
				case "explain":
					return explain(database, (Document) query.get(command));
				case "find":
					// the pseudo collection that servers before 3.2 list their operations in, in any database
					if ("$cmd.sys.inprog".equals(query.get(command))) {
						Document inprog = new Document("inprog", currentOps((Document) query.getOrDefault("filter", new Document())));
						return new Document("cursor", new Document("id", 0L).append("ns", database + ".$cmd.sys.inprog")
								.append("firstBatch", List.of(inprog))).append("ok", 1.0);
					}
					// the package takes every command on admin for an admin command and knows no find there (admin.system.users)
					if (database.equals("admin")) {
						return resolveDatabase(database).handleCommand(channel, command, query, this::resolveDatabase, oplog);
					}
					break;
				case "insert", "update", "delete":
					String collection = String.valueOf(query.get(command));
					if (collection.equals("system.js") || collection.equals("system.users")) {
						return writeSystemCollection(database, command.toLowerCase(Locale.ROOT), collection, query);
					}
					break;
				default:
					Document reply = users.handle(channel, database, command, query);
					if (reply != null) {
						return reply;
					}
			}
			return super.handleCommand(channel, database, command, query);
		} finally {
			ops.remove(opid);
			killed.remove(opid);
		}
	}

	@Override
	public void handleClose(Channel channel) {
		super.handleClose(channel);
		users.forget(channel);
	}

	private List<Document> currentOps(Document query) {
		Document filter = new Document();
		query.forEach((key, value) -> {
			// Keys starting with $ are dropped, so $ownOps and $all change nothing in this stub;
			// on the MongoDB server $ownOps limits the list to the caller's own operations.
			if (!key.startsWith("$") && !key.equalsIgnoreCase("currentOp") && !key.equals("lsid")) {
				filter.put(key, value);
			}
		});
		List<Document> inprog = new ArrayList<>();
		for (Document op : ops.values()) {
			Document shown = op.clone();
			long micros = (System.nanoTime() - (Long) shown.remove("start")) / 1000;
			shown.append("secs_running", micros / 1_000_000).append("microsecs_running", micros);
			if (new DefaultQueryMatcher().matches(shown, filter)) {
				inprog.add(shown);
			}
		}
		return inprog;
	}

	/** Marks the operation killed; mapReduce, the only long one, stops at the next document. */
	private Document killOp(String database, Document query) {
		requireAdmin(database, "killOp");
		if (!(query.get("op") instanceof Number)) {
			throw new MongoServerError(4, "NoSuchKey", "Missing expected field \"op\"");
		}
		int opid = ((Number) query.get("op")).intValue();
		if (ops.containsKey(opid)) {
			killed.add(opid);
		}
		return new Document("info", "attempting to kill op").append("ok", 1.0);
	}

	/**
	 * The plan the memory backend runs a find by: a scan of the collection with the filter, then
	 * the sort, skip, limit and projection of the find, each stage over the one before.
	 */
	private static Document explain(String database, Document find) {
		// Only find can be explained in this stub; the MongoDB server also explains aggregate,
		// count, distinct, update and delete.
		if (!find.containsKey("find")) {
			throw new MongoServerError(2, "BadValue", "Only find can be explained");
		}
		Document filter = (Document) find.getOrDefault("filter", new Document());
		// The plan always starts from a collection scan, even where the MongoDB server would use
		// an index scan for the filter or sort.
		Document plan = new Document("stage", "COLLSCAN").append("filter", filter).append("direction", "forward");
		if (find.get("sort") instanceof Document sort && !sort.isEmpty()) {
			plan = new Document("stage", "SORT").append("sortPattern", sort).append("inputStage", plan);
		}
		if (find.get("skip") instanceof Number skip && skip.intValue() > 0) {
			plan = new Document("stage", "SKIP").append("skipAmount", skip).append("inputStage", plan);
		}
		if (find.get("limit") instanceof Number limit && limit.intValue() != 0) {
			plan = new Document("stage", "LIMIT").append("limitAmount", Math.abs(limit.intValue())).append("inputStage", plan);
		}
		if (find.get("projection") instanceof Document projection && !projection.isEmpty()) {
			plan = new Document("stage", "PROJECTION_DEFAULT").append("transformBy", projection).append("inputStage", plan);
		}
		return new Document("queryPlanner", new Document("plannerVersion", 1).append("namespace", database + "." + find.get("find"))
				.append("indexFilterSet", false).append("parsedQuery", filter).append("winningPlan", plan).append("rejectedPlans", List.of()))
				.append("ok", 1.0);
	}

	Set<String> databaseNames() {
		return listDatabaseNames();
	}

	private static void requireAdmin(String database, String command) {
		if (!database.equals("admin")) {
			throw new MongoServerError(13, "Unauthorized", command + " may only be run against the admin database.");
		}
	}

	/** The collection, created if asked; null when absent and not asked to create it. */
	MongoCollection<?> collection(String database, String name, boolean create) {
		if (!create && !listDatabaseNames().contains(database)) {
			return null;
		}
		MongoDatabase db = resolveDatabase(database);
		MongoCollection<?> collection = db.resolveCollection(name, false);
		return collection != null || !create ? collection : db.createCollectionOrThrowIfExists(name);
	}

	@SuppressWarnings("unchecked")
	private Document writeSystemCollection(String database, String command, String name, Document query) {
		MongoCollection<?> collection = collection(database, name, true);
		boolean ordered = !Boolean.FALSE.equals(query.get("ordered"));
		List<Document> writeErrors = new ArrayList<>();
		List<Document> upserted = new ArrayList<>();
		int n = 0;
		int nModified = 0;
		if (command.equals("insert")) {
			List<Document> documents = (List<Document>) query.get("documents");
			writeErrors.addAll(collection.insertDocuments(documents, ordered));
			n = documents.size() - writeErrors.size();
		} else {
			List<Document> statements = (List<Document>) query.get(command.equals("update") ? "updates" : "deletes");
			for (int i = 0; i < statements.size(); i++) {
				Document statement = statements.get(i);
				try {
					if (command.equals("delete")) {
						n += collection.deleteDocuments((Document) statement.get("q"), ((Number) statement.get("limit")).intValue());
						continue;
					}
					Document result = collection.updateDocuments((Document) statement.get("q"), (Document) statement.get("u"),
							ArrayFilters.empty(), Utils.isTrue(statement.get("multi")), Utils.isTrue(statement.get("upsert")), NoopOplog.get());
					n += ((Number) result.get("n")).intValue();
					nModified += ((Number) result.get("nModified")).intValue();
					if (result.containsKey("upserted")) {
						upserted.add(new Document("index", i).append("_id", result.get("upserted")));
						n++;
					}
				} catch (MongoServerException e) {
					writeErrors.add(new Document("index", i).append("code", e instanceof MongoServerError error ? error.getCode() : 1)
							.append("errmsg", e.getMessageWithoutErrorCode()));
					if (ordered) {
						break;
					}
				}
			}
		}
		Document reply = new Document("n", n);
		if (command.equals("update")) {
			reply.append("nModified", nModified);
		}
		if (!upserted.isEmpty()) {
			reply.append("upserted", upserted);
		}
		if (!writeErrors.isEmpty()) {
			reply.append("writeErrors", writeErrors);
		}
		return reply.append("ok", 1.0);
	}
}
