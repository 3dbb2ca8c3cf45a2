/*
 * Runs mapReduce in an in-process Nashorn engine over the memory backend's collections.
 */
package stubs.mongod;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.BooleanSupplier;

import javax.script.Invocable;
import javax.script.ScriptEngine;
import javax.script.ScriptException;

import org.openjdk.nashorn.api.scripting.NashornException;
import org.openjdk.nashorn.api.scripting.NashornScriptEngineFactory;
import org.openjdk.nashorn.api.scripting.ScriptObjectMirror;

import de.bwaldvogel.mongo.MongoCollection;
import de.bwaldvogel.mongo.backend.ArrayFilters;
import de.bwaldvogel.mongo.backend.ValueComparator;
import de.bwaldvogel.mongo.bson.BsonJavaScript;
import de.bwaldvogel.mongo.bson.Document;
import de.bwaldvogel.mongo.exception.MongoServerError;
import de.bwaldvogel.mongo.oplog.NoopOplog;

/**
 * Stand-in for the MongoDB server's mapReduce command: the documents chosen by query, sort and
 * limit go through map, reduce and finalize in a JavaScript engine (Nashorn), with the scope
 * variables and {@code emit} as globals; the results come back inline or go to a collection by
 * the out action replace, merge or reduce.
 */
public class MapReduce {
	/** JavaScript helpers: {@code __js} turns a BSON value into a JavaScript one; the server's Array.sum and Array.avg. */
	private static final String PRELUDE = """
			function __js(v) {
				if (v instanceof java.util.Map) { var o = {}; for each (var k in v.keySet()) o[k] = __js(v.get(k)); return o; }
				if (v instanceof java.util.List) { var a = []; for each (var x in v) a.push(__js(x)); return a; }
				if (v instanceof java.time.Instant) return new Date(Number(v.toEpochMilli()));
				if (v instanceof java.lang.Long) return Number(v);
				return v;
			}
			function emit(key, value) { __emits.emit(key, value); }
			Array.sum = function(a) { if (a.length == 0) return null; var s = a[0]; for (var i = 1; i < a.length; i++) s += a[i]; return s; };
			Array.avg = function(a) { return a.length == 0 ? null : Array.sum(a) / a.length; };
			""";

	/** Collects what map emits, grouped by BSON-equal keys. */
	public static class Emits {
		private final TreeMap<Object, List<Object>> groups = new TreeMap<>(ValueComparator.ascWithoutListHandling());
		private int count;

		public void emit(Object key, Object value) {
			groups.computeIfAbsent(toBson(key), k -> new ArrayList<>()).add(toBson(value));
			count++;
		}
	}

	private final StandInBackend backend;
	private final String db;
	private final Document command;
	private final BooleanSupplier killed;
	private final ScriptEngine engine = new NashornScriptEngineFactory().getScriptEngine();
	private ScriptObjectMirror reduce;
	private ScriptObjectMirror finalize;
	private int reduceCount;

	MapReduce(StandInBackend backend, String db, Document command, BooleanSupplier killed) {
		this.backend = backend;
		this.db = db;
		this.command = command;
		this.killed = killed;
	}

	Document run(String collectionName) {
		long start = System.currentTimeMillis();
		Object out = command.get("out");
		if (command.get("map") == null || command.get("reduce") == null || out == null) {
			throw new MongoServerError(9, "FailedToParse", "mapReduce needs 'map', 'reduce' and 'out'");
		}
		try {
			engine.eval(PRELUDE);
			Emits emits = new Emits();
			engine.put("__emits", emits);
			if (command.get("scope") instanceof Document scope) {
				for (Map.Entry<String, Object> variable : scope.entrySet()) {
					engine.put(variable.getKey(), js(variable.getValue()));
				}
			}
			ScriptObjectMirror map = function(command.get("map"));
			reduce = function(command.get("reduce"));
			finalize = command.get("finalize") == null ? null : function(command.get("finalize"));

			int input = 0;
			MongoCollection<?> collection = backend.collection(db, collectionName, false);
			if (collection != null) {
				Document query = new Document("$query", command.getOrDefault("query", new Document())).append("$orderby", command.get("sort"));
				int limit = command.get("limit") instanceof Number n ? n.intValue() : 0;
				for (Document document : collection.handleQuery(query, 0, limit)) {
					if (killed.getAsBoolean()) {
						throw new MongoServerError(11601, "Interrupted", "operation was interrupted");
					}
					map.call(js(document));
					input++;
				}
			}
			List<Document> results = new ArrayList<>();
			emits.groups.forEach((key, values) ->
					results.add(new Document("_id", key).append("value", reduceAndFinalize(key, values))));

			Document reply = new Document();
			if (out instanceof Document o && o.containsKey("inline")) {
				reply.append("results", results);
			} else {
				reply.append("result", output(out, results));
			}
			int output = reply.containsKey("results") ? results.size() : outputCount(out);
			return reply.append("timeMillis", (int) (System.currentTimeMillis() - start))
					.append("counts", new Document("input", input).append("emit", emits.count).append("reduce", reduceCount).append("output", output))
					.append("ok", 1.0);
		} catch (ScriptException | NashornException e) {
			throw new MongoServerError(139, "JSInterpreterFailure", String.valueOf(e.getMessage()));
		}
	}

	/** Reduces the values of a key if there are several, then finalizes. */
	private Object reduceAndFinalize(Object key, List<Object> values) {
		Object value = values.get(0);
		if (values.size() > 1) {
			reduceCount++;
			value = toBson(reduce.call(null, js(key), js(values)));
		}
		return finalize == null ? value : toBson(finalize.call(null, js(key), js(value)));
	}

	/** Writes the results to the out collection; returns the reply's "result". */
	private Object output(Object out, List<Document> results) {
		String action = out instanceof String ? "replace" : null;
		String name = out instanceof String s ? s : null;
		Document o = out instanceof Document d ? d : new Document();
		for (String a : List.of("replace", "merge", "reduce")) {
			if (o.get(a) instanceof String s) {
				action = a;
				name = s;
			}
		}
		if (action == null) {
			throw new MongoServerError(13522, "Location13522", "'out' has to be a string or an object with replace, merge, reduce or inline");
		}
		String outDb = (String) o.getOrDefault("db", db);
		if (action.equals("replace") && backend.collection(outDb, name, false) != null) {
			backend.resolveDatabase(outDb).dropCollection(name, NoopOplog.get());
		}
		MongoCollection<?> target = backend.collection(outDb, name, true);
		for (Document result : results) {
			Document selector = new Document("_id", result.get("_id"));
			if (action.equals("reduce")) {
				for (Document old : target.handleQuery(selector)) {
					result.put("value", reduceAndFinalize(result.get("_id"), List.of(result.get("value"), old.get("value"))));
				}
			}
			target.updateDocuments(selector, result, ArrayFilters.empty(), false, true, NoopOplog.get());
		}
		return o.containsKey("db") ? new Document("db", outDb).append("collection", name) : name;
	}

	private int outputCount(Object out) {
		Document o = out instanceof Document d ? d : new Document("replace", out);
		String name = o.values().stream().filter(String.class::isInstance).map(String.class::cast).findFirst().orElseThrow();
		return backend.collection((String) o.getOrDefault("db", db), name, false).count();
	}

	private ScriptObjectMirror function(Object source) throws ScriptException {
		String code = source instanceof BsonJavaScript js ? js.getCode() : source.toString();
		if (engine.eval("(" + code + ")") instanceof ScriptObjectMirror f && f.isFunction()) {
			return f;
		}
		throw new MongoServerError(139, "JSInterpreterFailure", "not a function: " + code);
	}

	/**
	 * Through __js a 64-bit integer reaches the script as a plain number, unlike the MongoDB
	 * server, which hands it over as a NumberLong object.
	 */
	private Object js(Object value) {
		try {
			return ((Invocable) engine).invokeFunction("__js", value);
		} catch (ScriptException | NoSuchMethodException e) {
			throw new IllegalStateException(e);
		}
	}

	/** A JavaScript value as BSON: numbers become doubles, as on the server. */
	static Object toBson(Object value) {
		if (value instanceof ScriptObjectMirror m) {
			if (m.isArray()) {
				List<Object> list = new ArrayList<>();
				for (int i = 0; i < ((Number) m.getMember("length")).intValue(); i++) {
					list.add(toBson(m.getSlot(i)));
				}
				return list;
			} else if ("Date".equals(m.getClassName())) {
				return Instant.ofEpochMilli(((Number) m.callMember("getTime")).longValue());
			} else if (m.isFunction()) {
				return new BsonJavaScript(m.toString());
			}
			Document document = new Document();
			for (String key : m.keySet()) {
				if (!ScriptObjectMirror.isUndefined(m.get(key))) {
					document.put(key, toBson(m.get(key)));
				}
			}
			return document;
		} else if (ScriptObjectMirror.isUndefined(value)) {
			return null;
		} else if (value instanceof CharSequence) {
			return value.toString();
		} else if (value instanceof Number n && !(value instanceof Long)) {
			return n.doubleValue();
		}
		return value;
	}
}
