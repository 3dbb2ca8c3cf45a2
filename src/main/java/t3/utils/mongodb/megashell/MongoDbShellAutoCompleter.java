/*
 * Supplies field-key completions for a collection by sampling its documents through the driver.
 * doCreateFieldKeyElements reads the database name from the supplier on each call. It queries up
 * to 100 documents, highest _id first, and flattens their keys into dotted paths in a sorted set,
 * so the elements come out in alphabetical order without duplicates. A failed query is logged, and
 * the paths gathered before the failure are still returned.
 */
package t3.utils.mongodb.megashell;

import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.mongodb.BasicDBObject;
import com.mongodb.DBCursor;
import com.mongodb.MongoClient;

import java.util.Collection;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import org.bson.BSONObject;
import org.pmw.tinylog.Logger;

import t3.utils.EnvironmentElement;
import t3.utils.ShellEnvironment;

/**
 * Auto-completer of a shell connected to a server: field keys are the field paths found in the
 * newest documents of the collection, in the shell's current database.
 */
public class MongoDbShellAutoCompleter extends MongoDbAutoCompleter {

	private static final int NUM_SAMPLED_DOCUMENTS = 100;
	/**
	 * Passed as the query's maxTime, so the server ends a slow sample after 2 seconds and the
	 * exception is caught below.
	 */
	private static final long MAX_SAMPLING_TIME_MS = 2000;

	private final MongoClient client;
	private final Supplier<String> currentDatabase;

	public MongoDbShellAutoCompleter(ShellEnvironment shellEnvironment, MongoClient client, Supplier<String> currentDatabase) {
		super(shellEnvironment);
		this.client = client;
		this.currentDatabase = currentDatabase;
	}

	@Override
	protected ImmutableList<EnvironmentElement> doCreateFieldKeyElements(String collection) {
		// A null or blank database name gives no completions and sends no query.
		String database = Strings.nullToEmpty(currentDatabase.get()).trim();
		if (database.isEmpty()) {
			return ImmutableList.of();
		}
		Set<String> fieldPaths = new TreeSet<>();
		// Sorting on _id descending gives the newest documents first when the ids are ObjectIds,
		// which begin with their creation time.
		try (DBCursor cursor = client.getDB(database).getCollection(collection).find()
				.sort(new BasicDBObject("_id", -1))
				.limit(NUM_SAMPLED_DOCUMENTS)
				.maxTime(MAX_SAMPLING_TIME_MS, TimeUnit.MILLISECONDS)) {
			while (cursor.hasNext()) {
				addFieldPaths("", cursor.next(), fieldPaths);
			}
		} catch (Exception ex) {
			// Any failure, including the maxTime limit, is only logged at debug level; the paths
			// collected up to that point are kept.
			Logger.debug(ex, "Unable to sample field keys of '" + database + "." + collection + "'.");
		}
		ImmutableList.Builder<EnvironmentElement> builder = ImmutableList.builder();
		for (String fieldPath : fieldPaths) {
			builder.add(new EnvironmentElement(fieldPath, "fieldKey", ""));
		}
		return builder.build();
	}

	/**
	 * Adds the key of each field and, for embedded documents, also in arrays, the dotted paths of
	 * their fields.
	 */
	private static void addFieldPaths(String prefix, Object value, Set<String> fieldPaths) {
		// Array elements are walked with the same prefix, so no index appears in a path:
		// {a:[{b:1}]} gives "a" and "a.b".
		if (value instanceof Collection) {
			for (Object element : (Collection<?>) value) {
				addFieldPaths(prefix, element, fieldPaths);
			}
		} else if (value instanceof BSONObject) {
			BSONObject document = (BSONObject) value;
			for (String key : document.keySet()) {
				// For example, {a:{b:1}} adds "a", then "a.b" on the recursive call.
				String path = prefix + key;
				fieldPaths.add(path);
				addFieldPaths(path + '.', document.get(key), fieldPaths);
			}
		}
	}
}
