package t3.utils.mongodb.megashell;

import com.google.common.base.Joiner;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.bson.Document;
import org.eclipse.jface.text.contentassist.CompletionProposal;
import org.eclipse.jface.text.contentassist.ICompletionProposal;
import org.eclipse.swt.graphics.Image;
import org.pmw.tinylog.Logger;

import t3.utils.EnvironmentElement;
import t3.utils.JavaScript;
import t3.utils.ShellEnvironment;
import t3.utils.StringHelpers;
import t3.utils.editors.json.FuncDescElementType;
import t3.utils.editors.json.InlineHelp;
import t3.utils.gui.ImageSource;

/**
 * Provides auto-completion of MongoDB queries.
 */
public abstract class MongoDbAutoCompleter {

	private static final org.eclipse.swt.graphics.Image DATABASE_TYPE_IMAGE = ImageSource
			.getImage("/t3/utils/fc/connection/16x16/database.png");
	private static final org.eclipse.swt.graphics.Image COLLECTION_TYPE_IMAGE = ImageSource
			.getImage("/t3/utils/fc/connection/16x16/collection.png");
	private static final org.eclipse.swt.graphics.Image HELPER_TYPE_IMAGE = ImageSource.getImage("/t3/utils/type-icons/table-type-helper-cmd-12.png");
	private static final org.eclipse.swt.graphics.Image OBJECT_TYPE_IMAGE = ImageSource.getImage("/t3/utils/type-icons/table-type-object-12.png");
	private static final org.eclipse.swt.graphics.Image FUNCTION_NO_PARAMS_TYPE_IMAGE = ImageSource.getImage("/t3/utils/type-icons/table-type-code-12.png");
	private static final org.eclipse.swt.graphics.Image OTHER_TYPE_IMAGE = ImageSource.getImage("/t3/utils/type-icons/table-type-other-12.png");

	private static final String FUNCTION_LINK_BASE = "https://docs.mongodb.com/manual/reference/method/";

	private static Document createFunctionDescription(Object... arguments) {
		String link = (String) arguments[0];
		List<Document> elements = new ArrayList<>();
		for (int i = 1; i < arguments.length; i += 2) {
			FuncDescElementType funcDescElementType = (FuncDescElementType) arguments[i];
			String funcDescElementValue = (String) arguments[i + 1];
			elements.add(new Document().append("type", funcDescElementType.toString()).append("value", funcDescElementValue));
		}
		return new Document().append("link", link).append("elements", elements);
	}

	private static final ImmutableSet<String> OPERATORS = ImmutableSet.of(
			// Comparison Query Operators
			"$eq",
			"$gt",
			"$gte",
			"$in",
			"$lt",
			"$lte",
			"$ne",
			"$nin",
			// Logical Query Operators
			"$and",
			"$nor",
			"$not",
			"$or",
			// Element Query Operators
			"$exists",
			"$type",
			// Evaluation Query Operators
			"$mod",
			"$regex",
			"$text",
			"$where",
			// Geospatial Query Operators
			"$geoIntersects",
			"$geoWithin",
			"$nearSphere",
			"$near",
			// Array Query Operators
			"$all",
			"$elemMatch",
			"$size",
			// Comment
			"$comment",
			// Projection Operators
			"$",
			"$elemMatch",
			"$meta",
			"$slice",
			// Field Update Operators
			"$inc",
			"$mul",
			"$rename",
			"$setOnInsert",
			"$set",
			"$unset",
			"$min",
			"$max",
			"$currentDate",
			// Array Update Operators
			"$",
			"$addToSet",
			"$pop",
			"$pullAll",
			"$pull",
			"$pushAll",
			"$push",
			"$each",
			"$slice",
			"$sort",
			"$position",
			// Bitwise update operators
			"$bit",
			"$bitsAllSet",
			"$bitsAllClear",
			"$bitsAnySet",
			"$bitsAnyClear",
			// Isolation update operators
			"$isolated",
			// Aggregation pipeline stages
			"$project",
			"$match",
			"$redact",
			"$limit",
			"$skip",
			"$unwind",
			"$group",
			"$sort",
			"$geoNear",
			"$out",
			"$sample",
			"$indexStats",
			"$lookup",
			// Aggregation boolean expression operators
			"$and",
			"$or",
			"$not",
			// Aggregation set expression operators
			"$setEquals",
			"$setIntersection",
			"$setUnion",
			"$setDifference",
			"$setIsSubset",
			"$anyElementTrue",
			"$allElementsTrue",
			// Aggregation comparison expression operators
			"$cmp",
			"$eq",
			"$gt",
			"$gte",
			"$lt",
			"$lte",
			"$ne",
			// Aggregation arithmetic expression operators
			"$add",
			"$subtract",
			"$multiply",
			"$divide",
			"$mod",
			"$sqrt",
			"$abs",
			"$log",
			"$log10",
			"$ln",
			"$pow",
			"$exp",
			"$trunc",
			"$ceil",
			"$floor",
			// Aggregation string expression operators
			"$concat",
			"$substr",
			"$toLower",
			"$toUpper",
			"$strcasecmp",
			// Aggregation text search expression operators
			"$meta",
			"$search",
			"$diacriticSensitive",
			"$caseSensitive",
			// Aggregation array expression operators
			"$size",
			"$slice",
			"$arrayElemAt",
			"$concatArrays",
			"$isArray",
			"$filter",
			// Aggregation variable expression operators
			"$map",
			"$let",
			// Aggregation literal expression operators
			"$literal",
			// Aggregation date expression operators
			"$dayOfYear",
			"$dayOfMonth",
			"$dayOfWeek",
			"$year",
			"$month",
			"$week",
			"$hour",
			"$minute",
			"$second",
			"$millisecond",
			"$dateToString",
			// Aggregation conditional expression operators
			"$cond",
			"$ifNull",
			// Aggregation accumulators
			"$sum",
			"$avg",
			"$first",
			"$last",
			"$max",
			"$min",
			"$push",
			"$addToSet",
			"$stdDevSamp",
			"$stdDevPop",
			// Query modifiers
			"$comment",
			"$explain",
			"$hint",
			"$maxScan",
			"$maxTimeMS",
			"$max",
			"$min",
			"$orderby",
			"$returnKey",
			"$showDiskLoc",
			"$snapshot",
			"$query",
			"$natural"
	);

	private static ImmutableList<EnvironmentElement> initOperatorEnvironmentElements() {
		ImmutableList.Builder<EnvironmentElement> builder = ImmutableList.builder();
		for (String operator : OPERATORS) {
			builder.add(new EnvironmentElement(operator, "operator", ""));
		}
		return builder.build();
	}

	private static final ImmutableMap<String, ImmutableMap<String, ImmutableSet<String>>> RETURN_TYPES = ImmutableMap.<String, ImmutableMap<String, ImmutableSet<String>>>builder()
			.put("collection",
					ImmutableMap.<String, ImmutableSet<String>>builder()
							.put("find()", ImmutableSet.of("cursor", "prettyable"))
							.put("getPlanCache()", ImmutableSet.of("planCache"))
							.put("initializeOrderedBulkOp()", ImmutableSet.of("bulk"))
							.put("initializeUnorderedBulkOp()", ImmutableSet.of("bulk"))
							.build())
			.put("cursor",
					ImmutableMap.<String, ImmutableSet<String>>builder()
							.put("_addSpecial()", ImmutableSet.of("cursor", "prettyable"))
							.put("addOption()", ImmutableSet.of("cursor", "prettyable"))
							.put("batchSize()", ImmutableSet.of("cursor", "prettyable"))
							.put("hint()", ImmutableSet.of("cursor", "prettyable"))
							.put("limit()", ImmutableSet.of("cursor", "prettyable"))
							.put("max()", ImmutableSet.of("cursor", "prettyable"))
							.put("maxTimeMS()", ImmutableSet.of("cursor", "prettyable"))
							.put("min()", ImmutableSet.of("cursor", "prettyable"))
							.put("readPref()", ImmutableSet.of("cursor", "prettyable"))
							.put("showDiskLoc()", ImmutableSet.of("cursor", "prettyable"))
							.put("skip()", ImmutableSet.of("cursor", "prettyable"))
							.put("snapshot()", ImmutableSet.of("cursor", "prettyable"))
							.put("sort()", ImmutableSet.of("cursor", "prettyable"))
							.build())
			.put("bulk", // initializeOrderedBulkOp() and initializeUnorderedBulkOp() return a Bulk() object, a representation of the bulk operations
					ImmutableMap.<String, ImmutableSet<String>>builder()
							.put("find()", ImmutableSet.of("bulk_find"))
							.build())
			.put("bulk_find",
					ImmutableMap.<String, ImmutableSet<String>>builder()
							.put("upsert()", ImmutableSet.of("bulk_find_upsert")) // can be replaceOne, update, or updateOne
							.build())
			.put("database",
					ImmutableMap.<String, ImmutableSet<String>>builder()
							.put("getMongo()", ImmutableSet.of("connection"))
							.put("getSiblingDB()", ImmutableSet.of("database"))
							.put("getSisterDB()", ImmutableSet.of("database"))
							.build())
			.put("connection",
					ImmutableMap.<String, ImmutableSet<String>>builder()
							.put("getDB()", ImmutableSet.of("database"))
							.build())
			.build();

	private static final ImmutableList<EnvironmentElement> DATABASE_MEMBERS = ImmutableList.of(
			new EnvironmentElement("cloneCollection", "function", "cloneCollection(from, collection, <query> [opt])",
					createFunctionDescription(FUNCTION_LINK_BASE + "db.cloneCollection/", FuncDescElementType.DESCRIPTION,
							"Copies data directly between MongoDB instances.", FuncDescElementType.DESCRIPTION,
							"mongos does not support db.cloneCollection(). db.cloneCollection() cannot be used if the from server has authorization enabled.", FuncDescElementType.DESCRIPTION,
							"This operation copies the profiles collection from the users database on the server at mongodb.example.net. The operation only copies documents that satisfy the query { 'active' : true }.", FuncDescElementType.EXAMPLE,
							"db.cloneCollection('mongodb.example.net:27017', 'users.profile',\n                    { 'active' : true } )")
			),
			new EnvironmentElement("cloneDatabase", "function", "cloneDatabase(hostname)",
					createFunctionDescription(FUNCTION_LINK_BASE + "db.cloneDatabase/", FuncDescElementType.DESCRIPTION,
							"Copies a remote database to the current database. The command assumes that the remote database has the same name as the current database.", FuncDescElementType.DESCRIPTION,
							"To clone a database named importdb on a host named hostname, issue the following:", FuncDescElementType.EXAMPLE,
							"use importdb\ndb.cloneDatabase(\"hostname\")")
			),
			new EnvironmentElement("commandHelp", "function", "commandHelp(command)",
					createFunctionDescription(FUNCTION_LINK_BASE + "db.commandHelp/", FuncDescElementType.DESCRIPTION,
							"Displays help text for the specified database command.")
			),
			new EnvironmentElement("copyDatabase", "function", "copyDatabase(fromdb, todb, fromhost [opt], username [opt], password [opt])",
					createFunctionDescription(FUNCTION_LINK_BASE + "db.copyDatabase/", FuncDescElementType.DESCRIPTION,
							"Copies a database either from one mongod instance to the current mongod instance or within the current mongod.", FuncDescElementType.DESCRIPTION,
							"The following operation copies a database named records into a database named archive_records:", FuncDescElementType.EXAMPLE,
							"db.copyDatabase('records', 'archive_records')")
			),
			new EnvironmentElement("createCollection", "function", "createCollection(name, <options> [opt])",
					createFunctionDescription(FUNCTION_LINK_BASE + "db.createCollection/", FuncDescElementType.DESCRIPTION,
							"Because MongoDB creates a collection implicitly when the collection is first referenced in a command, this method is used primarily for creating new collections that use specific options. For example, you use db.createCollection() to create a capped collection, or to create a new collection that uses document validation.", FuncDescElementType.DESCRIPTION,
							"This command creates a collection named log with a maximum size of 5 megabytes and a maximum of 5000 documents.", FuncDescElementType.EXAMPLE,
							"db.createCollection(\"log\", { capped : true, size : 5242880, max : 5000 } )", FuncDescElementType.DESCRIPTION,
							"The following example creates a contacts collection with a validator that specifies that inserted or updated documents should match at least one of three following conditions:", FuncDescElementType.EXAMPLE,
							"db.createCollection( \"contacts\",\n{  validator: { $or:\n    [\n      { phone: { $type: \"string\" } },\n      { email: { $regex: /@mongodb\\.com$/ } },\n      { status: { $in: [ \"Unknown\", \"Incomplete\" ] } }\n    ]\n  }\n})")
			),
			new EnvironmentElement("currentOp", "function", "currentOp(<operations> [opt])",
					createFunctionDescription(FUNCTION_LINK_BASE + "db.currentOp/", FuncDescElementType.DESCRIPTION,
							"Returns a document that contains information on in-progress operations for the database instance.", FuncDescElementType.DESCRIPTION,
							"The following example returns information on all write operations that are waiting for a lock:", FuncDescElementType.EXAMPLE,
							"db.currentOp({\n  \"waitingForLock\" : true,\n  $or: [\n    { \"op\" : { \"$in\" : [ \"insert\", \"update\", \"remove\" ] } },\n    { \"query.findandmodify\": { $exists: true } }\n  ]\n})", FuncDescElementType.DESCRIPTION,
							"The following example returns information on all active operations for database db1 that have been running longer than 3 seconds:", FuncDescElementType.EXAMPLE,
							"db.currentOp({\n  \"active\" : true,\n  \"secs_running\" : { \"$gt\" : 3 },\n  \"ns\" : /^db1\\./\n})")
			),
			new EnvironmentElement("dropDatabase", "function", "dropDatabase()",
					createFunctionDescription(FUNCTION_LINK_BASE + "db.dropDatabase/", FuncDescElementType.DESCRIPTION,
							"Removes the current database, deleting the associated data files.", FuncDescElementType.DESCRIPTION,
							"WARNING\n  This command obtains a global write lock and will block other operations until it has completed.", FuncDescElementType.DESCRIPTION,
							"The following example in the mongo shell uses the use <database> operation to switch the current database to the temp database and then uses the db.dropDatabase() method to drops the temp database:", FuncDescElementType.EXAMPLE,
							"use temp\ndb.dropDatabase()")
			),
			new EnvironmentElement("eval", "function", "eval(function, arguments [opt])",
					createFunctionDescription(FUNCTION_LINK_BASE + "db.eval/", FuncDescElementType.DESCRIPTION,
							"Provides the ability to run JavaScript code on the MongoDB server.", FuncDescElementType.DESCRIPTION,
							"The following is an example of the db.eval() method:", FuncDescElementType.EXAMPLE,
							"db.eval( function(name, incAmount) {\n  var doc = db.myCollection.findOne( { name : name } );\n\n  doc = doc || { name : name , num : 0 , total : 0 , avg : 0 };\n\n   doc.num++;\n   doc.total += incAmount;\n   doc.avg = doc.total / doc.num;\n\n  db.myCollection.save( doc );\n  return doc;\n}, \"eliot\", 5 );")
			),
			new EnvironmentElement("fsyncLock", "function", "fsyncLock()",
					createFunctionDescription(FUNCTION_LINK_BASE + "db.fsyncLock/", FuncDescElementType.DESCRIPTION,
							"Forces the mongod to flush all pending write operations to disk and locks the entire mongod instance to prevent additional writes until the user releases the lock with the db.fsyncUnlock() command.", FuncDescElementType.DESCRIPTION,
							"db.fsyncLock() is an administrative command.")
			),
			new EnvironmentElement("fsyncUnlock", "function", "fsyncUnlock()",
					createFunctionDescription(FUNCTION_LINK_BASE + "db.fsyncUnlock/", FuncDescElementType.DESCRIPTION,
							"Unlocks a mongod instance to allow writes and reverses the operation of a db.fsyncLock() operation. Typically you will use db.fsyncUnlock() following a database backup operation.", FuncDescElementType.DESCRIPTION,
							"db.fsyncUnlock() is an administrative operation.")
			),
			new EnvironmentElement("getCollection", "function", "getCollection(name)",
					createFunctionDescription(FUNCTION_LINK_BASE + "db.getCollection/", FuncDescElementType.DESCRIPTION,
							"Returns a collection object that is functionally equivalent to using the db.<collectionName> syntax. The method is useful for a collection whose name might interact with the shell itself, such as names that begin with _ or that match a database shell method.", FuncDescElementType.DESCRIPTION,
							"The following example uses db.getCollection() to access the auth collection and insert a document into it.", FuncDescElementType.EXAMPLE,
							"var authColl = db.getCollection(\"auth\")\n\nauthColl.insertOne({\n  usrName : \"John Doe\",\n  usrDept : \"Sales\",\n  usrTitle : \"Executive Account Manager\",\n  authLevel : 4,\n  authDept : [ \"Sales\", \"Customers\"]\n})")
			),
			new EnvironmentElement("getCollectionInfos", "function", "getCollectionInfos(<filter> [opt])",
					createFunctionDescription(FUNCTION_LINK_BASE + "db.getCollectionInfos/", FuncDescElementType.DESCRIPTION,
							"Returns an array of documents with collection information, i.e. collection name and options, for the current database.", FuncDescElementType.DESCRIPTION,
							"The following returns information for all collections in the example database:", FuncDescElementType.EXAMPLE,
							"use example\ndb.getCollectionInfos()", FuncDescElementType.DESCRIPTION,
							"To request collection information for a specific collection, specify the collection name when calling the method, as in the following:", FuncDescElementType.EXAMPLE,
							"use example\ndb.getCollectionInfos( { name: \"restaurants\" } )")
			),
			new EnvironmentElement("getCollectionNames", "function", "getCollectionNames()",
					createFunctionDescription(FUNCTION_LINK_BASE + "db.getCollectionNames/", FuncDescElementType.DESCRIPTION,
							"Returns an array containing the names of all collections in the current database.", FuncDescElementType.DESCRIPTION,
							"The following returns the names of all collections in the records database:", FuncDescElementType.EXAMPLE,
							"use records\ndb.getCollectionNames()")
			),
			new EnvironmentElement("getLastError", "function", "getLastError(w [opt], wtimeout [opt])",
					createFunctionDescription(FUNCTION_LINK_BASE + "db.getLastError/", FuncDescElementType.DESCRIPTION,
							"Specifies the level of write concern for confirming the success of previous write operation issued over the same connection and returns the error string for that operation.", FuncDescElementType.DESCRIPTION,
							"When using db.getLastError(), clients must issue the db.getLastError() on the same connection as the write operation they wish to confirm.", FuncDescElementType.DESCRIPTION,
							"The following example issues a db.getLastError() operation that verifies that the preceding write operation, issued over the same connection, has propagated to at least two members of the replica set.", FuncDescElementType.EXAMPLE,
							"db.getLastError(2)")
			),
			new EnvironmentElement("getLastErrorObj", "function", "getLastErrorObj(w [opt], wtimeout [opt])",
					createFunctionDescription(FUNCTION_LINK_BASE + "db.getLastErrorObj/", FuncDescElementType.DESCRIPTION,
							"Specifies the level of write concern for confirming the success of previous write operation issued over the same connection and returns the document for that operation.", FuncDescElementType.DESCRIPTION,
							"When using db.getLastErrorObj(), clients must issue the db.getLastErrorObj() on the same connection as the write operation they wish to confirm.", FuncDescElementType.DESCRIPTION,
							"The following example issues a db.getLastErrorObj() operation that verifies that the preceding write operation, issued over the same connection, has propagated to at least two members of the replica set.", FuncDescElementType.EXAMPLE,
							"db.getLastErrorObj(2)")
			),
			new EnvironmentElement("getLogComponents", "function", "getLogComponents()",
					createFunctionDescription(FUNCTION_LINK_BASE + "db.getLogComponents/", FuncDescElementType.DESCRIPTION,
							"Returns the current verbosity settings. The verbosity settings determine the amount of Log Messages that MongoDB produces for each log message component.")
			),
			new EnvironmentElement("getMongo", "function", "getMongo()",
					createFunctionDescription(FUNCTION_LINK_BASE + "db.getMongo/", FuncDescElementType.DESCRIPTION,
							"Returns the current database connection.")
			),
			new EnvironmentElement("getName", "function", "getName()",
					createFunctionDescription(FUNCTION_LINK_BASE + "db.getName/", FuncDescElementType.DESCRIPTION,
							"Returns the current database name.")
			),
			new EnvironmentElement("getPrevError", "function", "getPrevError()",
					createFunctionDescription(FUNCTION_LINK_BASE + "db.getPrevError/", FuncDescElementType.DESCRIPTION,
							"This output reports all errors since the last time the database received a resetError (also db.resetError()) command.", FuncDescElementType.DESCRIPTION,
							"Deprecated since version 1.6.")
			),
			new EnvironmentElement("getProfilingLevel", "function", "getProfilingLevel()",
					createFunctionDescription(FUNCTION_LINK_BASE + "db.getProfilingLevel/", FuncDescElementType.DESCRIPTION,
							"This method provides a wrapper around the database command “profile” and returns the current profiling level.", FuncDescElementType.DESCRIPTION,
							"Deprecated since version 1.8.4: Use db.getProfilingStatus() for related functionality.")
			),
			new EnvironmentElement("getProfilingStatus", "function", "getProfilingStatus()",
					createFunctionDescription(FUNCTION_LINK_BASE + "db.getProfilingStatus/", FuncDescElementType.DESCRIPTION,
							"Returns the current profile level and slowOpThresholdMs setting.")
			),
			new EnvironmentElement("getReplicationInfo", "function", "getReplicationInfo()",
					createFunctionDescription(FUNCTION_LINK_BASE + "db.getReplicationInfo/", FuncDescElementType.DESCRIPTION,
							"Returns a document with the status of the replica set, using data polled from the oplog. Use this output when diagnosing issues with replication.")
			),
			new EnvironmentElement("getSiblingDB", "function", "getSiblingDB(database)",
					createFunctionDescription(FUNCTION_LINK_BASE + "db.getSiblingDB/", FuncDescElementType.DESCRIPTION,
							"Used to return another database without modifying the db variable in the shell environment.", FuncDescElementType.DESCRIPTION,
							"You can use db.getSiblingDB() as an alternative to the use <database> helper. This is particularly useful when writing scripts using the mongo shell where the use helper is not available. Consider the following sequence of operations:", FuncDescElementType.EXAMPLE,
							"db = db.getSiblingDB('users')\ndb.active.count()", FuncDescElementType.DESCRIPTION,
							"This operation sets the db object to point to the database named users, and then returns a count of the collection named active. You can create multiple db objects, that refer to different databases, as in the following sequence of operations:", FuncDescElementType.EXAMPLE,
							"users = db.getSiblingDB('users')\nrecords = db.getSiblingDB('records')\n\nusers.active.count()\nusers.active.findOne()\n\nrecords.requests.count()\nrecords.requests.findOne()")
			),
			new EnvironmentElement("help", "function", "help()",
					createFunctionDescription(FUNCTION_LINK_BASE + "db.help/", FuncDescElementType.DESCRIPTION,
							"Returns text output listing common methods on the db object.")
			),
			new EnvironmentElement("hostInfo", "function", "hostInfo()",
					createFunctionDescription(FUNCTION_LINK_BASE + "db.hostInfo/", FuncDescElementType.DESCRIPTION,
							"Returns a document with information about the underlying system that the mongod or mongos runs on. Some of the returned fields are only included on some platforms.")
			),
			new EnvironmentElement("isMaster", "function", "isMaster()",
					createFunctionDescription(FUNCTION_LINK_BASE + "db.isMaster/", FuncDescElementType.DESCRIPTION,
							"Returns a document that describes the role of the mongod instance.", FuncDescElementType.DESCRIPTION,
							"If the mongod is a member of a replica set, then the ismaster and secondary fields report if the instance is the primary or if it is a secondary member of the replica set.")
			),
			new EnvironmentElement("killOp", "function", "killOp(opid)",
					createFunctionDescription(FUNCTION_LINK_BASE + "db.killOp/", FuncDescElementType.DESCRIPTION,
							"Terminates an operation as specified by the operation ID. To find operations and their corresponding IDs, see db.currentOp().", FuncDescElementType.DESCRIPTION,
							"WARNING\n  Terminate running operations with extreme caution. Only use db.killOp() to terminate operations initiated by clients and do not terminate internal database operations.")
			),
			new EnvironmentElement("listCommands", "function", "listCommands()",
					createFunctionDescription(FUNCTION_LINK_BASE + "db.listCommands/", FuncDescElementType.DESCRIPTION,
							"Provides a list of all database commands.")
			),
			new EnvironmentElement("loadServerScripts", "function", "loadServerScripts()",
					createFunctionDescription(FUNCTION_LINK_BASE + "db.loadServerScripts/", FuncDescElementType.DESCRIPTION,
							"db.loadServerScripts() loads all scripts in the system.js collection for the current database into the mongo shell session.", FuncDescElementType.DESCRIPTION,
							"The documents in the system.js collection provide functions that your applications can use in any JavaScript context with MongoDB in this database. These contexts include $where clauses and mapReduce operations.")
			),
			new EnvironmentElement("logout", "function", "logout()",
					createFunctionDescription(FUNCTION_LINK_BASE + "db.logout/", FuncDescElementType.DESCRIPTION,
							"Ends the current authentication session. This function has no effect if the current session is not authenticated.")
			),
			new EnvironmentElement("printCollectionStats", "function", "printCollectionStats()",
					createFunctionDescription(FUNCTION_LINK_BASE + "db.printCollectionStats/", FuncDescElementType.DESCRIPTION,
							"Provides a wrapper around the db.collection.stats() method. Returns statistics from every collection separated by three hyphen characters.")
			),
			new EnvironmentElement("printReplicationInfo", "function", "printReplicationInfo()",
					createFunctionDescription(FUNCTION_LINK_BASE + "db.printReplicationInfo/", FuncDescElementType.DESCRIPTION,
							"Prints a formatted report of the replica set member’s oplog.")
			),
			new EnvironmentElement("printShardingStatus", "function", "printShardingStatus()",
					createFunctionDescription(FUNCTION_LINK_BASE + "db.printShardingStatus/", FuncDescElementType.DESCRIPTION,
							"Prints a formatted report of the sharding configuration and the information regarding existing chunks in a sharded cluster.")
			),
			new EnvironmentElement("printSlaveReplicationInfo", "function", "printSlaveReplicationInfo()",
					createFunctionDescription(FUNCTION_LINK_BASE + "db.printSlaveReplicationInfo/", FuncDescElementType.DESCRIPTION,
							"Returns a formatted report of the status of a replica set from the perspective of the secondary member of the set.")
			),
			new EnvironmentElement("repairDatabase", "function", "repairDatabase()",
					createFunctionDescription(FUNCTION_LINK_BASE + "db.repairDatabase/", FuncDescElementType.DESCRIPTION,
							"db.repairDatabase() provides a wrapper around the database command repairDatabase, and has the same effect as the run-time option mongod --repair option, limited to only the current database.")
			),
			new EnvironmentElement("resetError", "function", "resetError()",
					createFunctionDescription(FUNCTION_LINK_BASE + "db.resetError/", FuncDescElementType.DESCRIPTION,
							"Resets the error message returned by db.getPrevError or getPrevError.", FuncDescElementType.DESCRIPTION,
							"Deprecated since version 1.6.")
			),
			new EnvironmentElement("runCommand", "function", "runCommand(<command>)",
					createFunctionDescription(FUNCTION_LINK_BASE + "db.runCommand/", FuncDescElementType.DESCRIPTION,
							"Provides a helper to run specified database commands. This is the preferred method to issue database commands, as it provides a consistent interface between the shell and drivers.")
			),
			new EnvironmentElement("serverBuildInfo", "function", "serverBuildInfo()",
					createFunctionDescription(FUNCTION_LINK_BASE + "db.serverBuildInfo/", FuncDescElementType.DESCRIPTION,
							"Provides a wrapper around the buildInfo database command. buildInfo returns a document that contains an overview of parameters used to compile this mongod instance.")
			),
			new EnvironmentElement("serverCmdLineOpts", "function", "serverCmdLineOpts()",
					createFunctionDescription(FUNCTION_LINK_BASE + "db.serverCmdLineOpts/", FuncDescElementType.DESCRIPTION,
							"Returns a document that reports on the arguments and configuration options used to start the mongod or mongos instance.")
			),
			new EnvironmentElement("serverStatus", "function", "serverStatus()",
					createFunctionDescription(FUNCTION_LINK_BASE + "db.serverStatus/", FuncDescElementType.DESCRIPTION,
							"Returns a document that provides an overview of the database process’s state.")
			),
			new EnvironmentElement("setLogLevel", "function", "setLogLevel(level, component [opt])",
					createFunctionDescription(FUNCTION_LINK_BASE + "db.setLogLevel/", FuncDescElementType.DESCRIPTION,
							"Sets a single verbosity level for log messages.", FuncDescElementType.DESCRIPTION,
							"Omit the <component> parameter to set the default verbosity for all components; i.e. the systemLog.verbosity setting. The operation sets the default verbosity to 1:", FuncDescElementType.EXAMPLE,
							"db.setLogLevel(1)", FuncDescElementType.DESCRIPTION,
							"Specify the <component> parameter to set the verbosity for the component. The following operation updates the systemLog.component.storage.journal.verbosity to 2:", FuncDescElementType.EXAMPLE,
							"db.setLogLevel(2, \"storage.journal\" )")
			),
			new EnvironmentElement("setProfilingLevel", "function", "setProfilingLevel(level, slowms [opt])",
					createFunctionDescription(FUNCTION_LINK_BASE + "db.setProfilingLevel/", FuncDescElementType.DESCRIPTION,
							"Modifies the current database profiler level used by the database profiling system to capture data about performance.")
			),
			new EnvironmentElement("shutdownServer", "function", "shutdownServer()",
					createFunctionDescription(FUNCTION_LINK_BASE + "db.shutdownServer/", FuncDescElementType.DESCRIPTION,
							"Shuts down the current mongod or mongos process cleanly and safely.")
			),
			new EnvironmentElement("stats", "function", "stats(scale [opt])",
					createFunctionDescription(FUNCTION_LINK_BASE + "db.stats/", FuncDescElementType.DESCRIPTION,
							"Returns statistics that reflect the use state of a single database.", FuncDescElementType.DESCRIPTION,
							"The following example converts the returned values to kilobytes:", FuncDescElementType.EXAMPLE,
							"db.stats(1024)")
			),
			new EnvironmentElement("upgradeCheck", "function", "upgradeCheck(<document> [opt])",
					createFunctionDescription(FUNCTION_LINK_BASE + "db.upgradeCheck/", FuncDescElementType.DESCRIPTION,
							"Performs a preliminary check for upgrade preparedness to 2.6. The helper, available in the 2.6 mongo shell, can run connected to either a 2.4 or a 2.6 server.", FuncDescElementType.DESCRIPTION,
							"The following example connects to a secondary running on localhost and runs db.upgradeCheck() against the employees collection in the records database. Because the output from the method can be quite large, the example pipes the output to a file.", FuncDescElementType.EXAMPLE,
							"./mongo --eval \"db.getMongo().setSlaveOk(); db.upgradeCheck( { collection: 'employees' } )\"  localhost/records | tee /tmp/upgradecheck.txt")
			),
			new EnvironmentElement("upgradeCheckAllDBs", "function", "upgradeCheckAllDBs()",
					createFunctionDescription(FUNCTION_LINK_BASE + "db.upgradeCheckAllDBs/", FuncDescElementType.DESCRIPTION,
							"Performs a preliminary check for upgrade preparedness to 2.6. The helper, available in the 2.6 mongo shell, can run connected to either a 2.4 or a 2.6 server in the admin database.", FuncDescElementType.DESCRIPTION,
							"The following example connects to a secondary running on localhost and runs db.upgradeCheckAllDBs() against the admin database. Because the output from the method can be quite large, the example pipes the output to a file.", FuncDescElementType.EXAMPLE,
							"./mongo --eval \"db.getMongo().setSlaveOk(); db.upgradeCheckAllDBs();\" localhost/admin | tee /tmp/upgradecheckalldbs.txt")
			),
			new EnvironmentElement("version", "function", "version()",
					createFunctionDescription(FUNCTION_LINK_BASE + "db.version/", FuncDescElementType.DESCRIPTION,
							"Returns the version of the mongod or mongos instance.")
			),
			new EnvironmentElement("auth", "function", "auth(username, password, mechanism [opt])",
					createFunctionDescription(FUNCTION_LINK_BASE + "db.auth/", FuncDescElementType.DESCRIPTION,
							"Allows a user to authenticate to the database from within the shell.", FuncDescElementType.DESCRIPTION,
							"The db.auth() method can accept either the username and password:", FuncDescElementType.EXAMPLE,
							"db.auth( <username>, <password> )", FuncDescElementType.DESCRIPTION,
							"a user document that contains the username and password, and optionally, the authentication mechanism and a digest password flag:", FuncDescElementType.EXAMPLE,
							"db.auth({\n  user: <username>,\n  pwd: <password>,\n  mechanism: <authentication mechanism>,\n  digestPassword: <boolean>\n})")
			),
			new EnvironmentElement("changeUserPassword", "function", "changeUserPassword(username, password, mechanism [opt])",
					createFunctionDescription(FUNCTION_LINK_BASE + "db.changeUserPassword/", FuncDescElementType.DESCRIPTION,
							"Updates a user’s password. Run the method in the database where the user is defined, i.e. the database you created the user.", FuncDescElementType.DESCRIPTION,
							"The following operation changes the password of the user named accountUser in the products database to SOh3TbYhx8ypJPxmt1oOfL:", FuncDescElementType.EXAMPLE,
							"use products\ndb.changeUserPassword(\n  \"accountUser\", \"SOh3TbYhx8ypJPxmt1oOfL\"\n)")
			),
			new EnvironmentElement("createUser", "function", "createUser(<user>, <writeConcern> [opt])",
					createFunctionDescription(FUNCTION_LINK_BASE + "db.createUser/", FuncDescElementType.DESCRIPTION,
							"Creates a new user for the database where the method runs. db.createUser() returns a duplicate user error if the user already exists on the database.", FuncDescElementType.DESCRIPTION,
							"The following operation creates accountUser in the products database and gives the user the readWrite and dbAdmin roles.", FuncDescElementType.EXAMPLE,
							"use products\ndb.createUser({\n  user: \"accountUser\",\n  pwd: \"password\",\n  roles: [ \"readWrite\", \"dbAdmin\" ]\n})", FuncDescElementType.DESCRIPTION,
							"The following operation creates a user named appAdmin in the admin database and gives the user readWrite access to the config database, which lets the user change certain settings for sharded clusters, such as to the balancer setting.", FuncDescElementType.EXAMPLE,
							"use admin\ndb.createUser({\n  user: \"appAdmin\",\n  pwd: \"password\",\n  roles:\n    [\n      { role: \"readWrite\", db: \"config\" },\n      \"clusterAdmin\"\n    ]\n})")
			),
			new EnvironmentElement("dropAllUsers", "function", "dropAllUsers(<writeConcern> [opt])",
					createFunctionDescription(FUNCTION_LINK_BASE + "db.dropAllUsers/", FuncDescElementType.DESCRIPTION,
							"Removes all users from the current database.", FuncDescElementType.DESCRIPTION,
							"The following db.dropAllUsers() operation drops every user from the products database.", FuncDescElementType.EXAMPLE,
							"use products\ndb.dropAllUsers( {w: \"majority\", wtimeout: 5000} )")
			),
			new EnvironmentElement("dropUser", "function", "dropUser(username, <writeConcern> [opt])",
					createFunctionDescription(FUNCTION_LINK_BASE + "db.dropUser/", FuncDescElementType.DESCRIPTION,
							"Removes the user from the current database.", FuncDescElementType.DESCRIPTION,
							"The following db.dropUser() operation drops the reportUser1 user on the products database.", FuncDescElementType.EXAMPLE,
							"use products\ndb.dropUser(\"reportUser1\", {w: \"majority\", wtimeout: 5000})")
			),
			new EnvironmentElement("getUser", "function", "getUser(username)",
					createFunctionDescription(FUNCTION_LINK_BASE + "db.getUser/", FuncDescElementType.DESCRIPTION,
							"Returns user information for a specified user. Run this method on the user’s database. The user must exist on the database on which the method runs.", FuncDescElementType.DESCRIPTION,
							"The following sequence of operations returns information about the appClient user on the accounts database:", FuncDescElementType.EXAMPLE,
							"use accounts\ndb.getUser(\"appClient\")")
			),
			new EnvironmentElement("getUsers", "function", "getUsers()",
					createFunctionDescription(FUNCTION_LINK_BASE + "db.getUsers/", FuncDescElementType.DESCRIPTION,
							"Returns information for all the users in the database.")
			),
			new EnvironmentElement("grantRolesToUser", "function", "grantRolesToUser(username, roles, <writeConcern> [opt])",
					createFunctionDescription(FUNCTION_LINK_BASE + "db.grantRolesToUser/", FuncDescElementType.DESCRIPTION,
							"Grants additional roles to a user.", FuncDescElementType.DESCRIPTION,
							"The following grantRolesToUser() operation gives accountUser01 the readWrite role on the products database and the read role on the stock database.", FuncDescElementType.EXAMPLE,
							"use products\ndb.grantRolesToUser(\n  \"accountUser01\",\n  [ \"readWrite\" , { role: \"read\", db: \"stock\" } ],\n  { w: \"majority\" , wtimeout: 4000 }\n)")
			),
			new EnvironmentElement("removeUser", "function", "removeUser(username)",
					createFunctionDescription(FUNCTION_LINK_BASE + "db.removeUser/", FuncDescElementType.DESCRIPTION,
							"Removes the specified username from the database.", FuncDescElementType.DESCRIPTION,
							"Deprecated since version 2.6: Use db.dropUser() instead of db.removeUser()")
			),
			new EnvironmentElement("revokeRolesFromUser", "function", "revokeRolesFromUser(user, roles, <writeConcern> [opt])",
					createFunctionDescription(FUNCTION_LINK_BASE + "db.revokeRolesFromUser/", FuncDescElementType.DESCRIPTION,
							"Removes a one or more roles from a user on the current database.", FuncDescElementType.DESCRIPTION,
							"The following db.revokeRolesFromUser() method removes the two of the user’s roles: the read role on the stock database and the readWrite role on the products database, which is also the database on which the method runs:", FuncDescElementType.EXAMPLE,
							"use products\ndb.revokeRolesFromUser( \"accountUser01\",\n  [ { role: \"read\", db: \"stock\" }, \"readWrite\" ],\n  { w: \"majority\" }\n)")
			),
			new EnvironmentElement("updateUser", "function", "updateUser(username, <update>, <writeConcern> [opt])",
					createFunctionDescription(FUNCTION_LINK_BASE + "db.updateUser/", FuncDescElementType.DESCRIPTION,
							"Updates the user’s profile on the database on which you run the method. An update to a field completely replaces the previous field’s values. This includes updates to the user’s roles array.", FuncDescElementType.DESCRIPTION,
							"The following db.updateUser() method completely replaces the user’s customData and roles data:", FuncDescElementType.EXAMPLE,
							"use products\ndb.updateUser( \"appClient01\", {\n  customData : { employeeId : \"0x3039\" },\n  roles : [\n    { role : \"read\", db : \"assets\"  }\n  ]\n})")
			),
			new EnvironmentElement("createRole", "function", "createRole(<role>, <writeConcern> [opt])",
					createFunctionDescription(FUNCTION_LINK_BASE + "db.createRole/", FuncDescElementType.DESCRIPTION,
							"Creates a role in a database. You can specify privileges for the role by explicitly listing the privileges or by having the role inherit privileges from other roles or both. The role applies to the database on which you run the method.", FuncDescElementType.DESCRIPTION,
							"The following db.createRole() method creates the myClusterwideAdmin role on the admin database:", FuncDescElementType.EXAMPLE,
							"use admin\ndb.createRole(\n  {\n    role: \"myClusterwideAdmin\",\n    privileges: [\n      { resource: { cluster: true }, actions: [ \"addShard\" ] },\n      { resource: { db: \"config\", collection: \"\" }, actions: [ \"find\", \"update\", \"insert\", \"remove\" ] },\n      { resource: { db: \"users\", collection: \"usersCollection\" }, actions: [ \"update\", \"insert\", \"remove\" ] },\n      { resource: { db: \"\", collection: \"\" }, actions: [ \"find\" ] }\n    ],\n    roles: [\n      { role: \"read\", db: \"admin\" }\n    ]\n  },\n  { w: \"majority\" , wtimeout: 5000 }\n)")
			),
			new EnvironmentElement("dropAllRoles", "function", "dropAllRoles(<writeConcern> [opt])",
					createFunctionDescription(FUNCTION_LINK_BASE + "db.dropAllRoles/", FuncDescElementType.DESCRIPTION,
							"Deletes all user-defined roles on the database where you run the method.", FuncDescElementType.DESCRIPTION,
							"The following operations drop all user-defined roles from the products database and uses a write concern of majority.", FuncDescElementType.EXAMPLE,
							"use products\ndb.dropAllRoles( { w: \"majority\" } )")
			),
			new EnvironmentElement("dropRole", "function", "dropRole(rolename, <writeConcern> [opt])",
					createFunctionDescription(FUNCTION_LINK_BASE + "db.dropRole/", FuncDescElementType.DESCRIPTION,
							"Deletes a user-defined role from the database on which you run the method.", FuncDescElementType.DESCRIPTION,
							"The following operations remove the readPrices role from the products database:", FuncDescElementType.EXAMPLE,
							"use products\ndb.dropRole( \"readPrices\", { w: \"majority\" } )")
			),
			new EnvironmentElement("getRole", "function", "getRole(rolename, <showPrivileges> [opt])",
					createFunctionDescription(FUNCTION_LINK_BASE + "db.getRole/", FuncDescElementType.DESCRIPTION,
							"Returns the roles from which this role inherits privileges. Optionally, the method can also return all the role’s privileges.", FuncDescElementType.DESCRIPTION,
							"The following operation returns role inheritance information for the role associate defined on the products database:", FuncDescElementType.EXAMPLE,
							"use products\ndb.getRole( \"associate\" )", FuncDescElementType.DESCRIPTION,
							"The following operation returns role inheritance information and privileges for the role associate defined on the products database:", FuncDescElementType.EXAMPLE,
							"use products\ndb.getRole( \"associate\", { showPrivileges: true } )")
			),
			new EnvironmentElement("getRoles", "function", "getRoles(<options> [opt])",
					createFunctionDescription(FUNCTION_LINK_BASE + "db.getRoles/", FuncDescElementType.DESCRIPTION,
							"Returns information for all the roles in the database on which the command runs.", FuncDescElementType.DESCRIPTION,
							"The following operations return documents for all the roles on the products database, including role privileges and built-in roles:", FuncDescElementType.EXAMPLE,
							"db.getRoles({\n  rolesInfo: 1,\n  showPrivileges:true,\n  showBuiltinRoles: true\n})")
			),
			new EnvironmentElement("grantPrivilegesToRole", "function", "grantPrivilegesToRole(rolename, privileges, <writeConcern> [opt])",
					createFunctionDescription(FUNCTION_LINK_BASE + "db.grantPrivilegesToRole/", FuncDescElementType.DESCRIPTION,
							"Grants additional privileges to a user-defined role.", FuncDescElementType.DESCRIPTION,
							"The following db.grantPrivilegesToRole() operation grants two additional privileges to the role inventoryCntrl01, which exists on the products database. The operation is run on that database:", FuncDescElementType.EXAMPLE,
							"use products\ndb.grantPrivilegesToRole(\n  \"inventoryCntrl01\",\n  [\n    {\n      resource: { db: \"products\", collection: \"\" },\n      actions: [ \"insert\" ]\n    },\n    {\n      resource: { db: \"products\", collection: \"system.js\" },\n      actions: [ \"find\" ]\n    }\n  ],\n  { w: \"majority\" }\n)")
			),
			new EnvironmentElement("grantRolesToRole", "function", "grantRolesToRole(rolename, roles, <writeConcern> [opt])",
					createFunctionDescription(FUNCTION_LINK_BASE + "db.grantRolesToRole/", FuncDescElementType.DESCRIPTION,
							"Grants roles to a user-defined role.", FuncDescElementType.DESCRIPTION,
							"The following grantRolesToRole() operation updates the productsReaderWriter role in the products database to inherit the privileges of productsReader role:", FuncDescElementType.EXAMPLE,
							"use products\ndb.grantRolesToRole(\n  \"productsReaderWriter\",\n  [ \"productsReader\" ],\n  { w: \"majority\" , wtimeout: 5000 }\n)")
			),
			new EnvironmentElement("revokePrivilegesFromRole", "function", "revokePrivilegesFromRole(rolename, privileges, <writeConcern> [opt])",
					createFunctionDescription(FUNCTION_LINK_BASE + "db.revokePrivilegesFromRole/", FuncDescElementType.DESCRIPTION,
							"Removes the specified privileges from the user-defined role on the database where the method runs.", FuncDescElementType.DESCRIPTION,
							"The following operation removes multiple privileges from the associates role:", FuncDescElementType.EXAMPLE,
							"db.revokePrivilegesFromRole(\n  \"associate\",\n  [\n    {\n       resource: { db: \"products\", collection: \"\" },\n       actions: [ \"createCollection\", \"createIndex\", \"find\" ]\n    },\n    {\n      resource: { db: \"products\", collection: \"orders\" },\n      actions: [ \"insert\" ]\n    }\n  ],\n  { w: \"majority\" }\n)")
			),
			new EnvironmentElement("revokeRolesFromRole", "function", "revokeRolesFromRole(rolename, roles, <writeConcern> [opt])",
					createFunctionDescription(FUNCTION_LINK_BASE + "db.revokeRolesFromRole/", FuncDescElementType.DESCRIPTION,
							"Removes the specified inherited roles from a role.", FuncDescElementType.DESCRIPTION,
							"The following db.revokeRolesFromRole() operation on the emea database removes two roles from the purchaseAgents role:", FuncDescElementType.EXAMPLE,
							"use emea\ndb.revokeRolesFromRole( \n  \"purchaseAgents\",\n  [\n    \"writeOrdersCollection\",\n    \"readOrdersCollection\"\n  ],\n  { w: \"majority\" , wtimeout: 5000 }\n)")
			),
			new EnvironmentElement("updateRole", "function", "updateRole(rolename, <update>, <writeConcern> [opt])",
					createFunctionDescription(FUNCTION_LINK_BASE + "db.updateRole/", FuncDescElementType.DESCRIPTION,
							"Updates a user-defined role. The db.updateRole() method must run on the role’s database.", FuncDescElementType.DESCRIPTION,
							"The following db.updateRole() method replaces the privileges and the roles for the inventoryControl role that exists in the products database. The method runs on the database that contains inventoryControl:", FuncDescElementType.EXAMPLE,
							"use products\ndb.updateRole(\n  \"inventoryControl\",\n  {\n    privileges:\n      [\n        {\n          resource: { db:\"products\", collection:\"clothing\" },\n          actions: [ \"update\", \"createCollection\", \"createIndex\"]\n        }\n      ],\n    roles:\n      [\n        {\n          role: \"read\",\n          db: \"products\"\n        }\n      ]\n  },\n  { w:\"majority\" }\n)")
			),

			new EnvironmentElement("addUser", "function", "addUser(<document>)"),
			new EnvironmentElement("adminCommand", "function", "adminCommand(<command>)"),
			new EnvironmentElement("currentOP", "function", "currentOP(<operations> [opt])"),
			new EnvironmentElement("dbEval", "function", "dbEval(function, arguments [opt])"),
			new EnvironmentElement("forceError", "function", "forceError()"),
			new EnvironmentElement("getLastErrorCmd", "function", "getLastErrorCmd()"),
			new EnvironmentElement("getSisterDB", "function", "getSisterDB(database)"),
			new EnvironmentElement("getSlaveOk", "function", "getSlaveOk()"),
			new EnvironmentElement("getWriteConcern", "function", "getWriteConcern()"),
			new EnvironmentElement("group", "function", "group(<parameters>)"),
			new EnvironmentElement("groupcmd", "function", "groupcmd(<parameters>)"),
			new EnvironmentElement("groupeval", "function", "groupeval(<parameters>)"),
			new EnvironmentElement("killOP", "function", "killOP(opid)"),
			new EnvironmentElement("serverBits", "function", "serverBits()"),
			new EnvironmentElement("setSlaveOk", "function", "setSlaveOk(ok [opt])"),
			new EnvironmentElement("setWriteConcern", "function", "setWriteConcern(writeConcern)"),
			new EnvironmentElement("tojson", "function", "tojson()"),
			new EnvironmentElement("toString", "function", "toString()"),
			new EnvironmentElement("unsetWriteConcern", "function", "unsetWriteConcern()")
	);

	private static final ImmutableMap<String, ImmutableList<EnvironmentElement>> FIXED_COMPLETIONS = ImmutableMap.<String, ImmutableList<EnvironmentElement>>builder()
			.put("root",
					ImmutableList.of(
							// commands without a hierarchically higher scope: help, show, use, it, exit
							new EnvironmentElement("help", "helper", ""),
							new EnvironmentElement("help admin", "helper", ""),
							new EnvironmentElement("help connect", "helper", ""),
							new EnvironmentElement("help keys", "helper", ""),
							new EnvironmentElement("help misc", "helper", ""),
							new EnvironmentElement("help mr", "helper", ""),
							new EnvironmentElement("show dbs", "helper", ""),
							new EnvironmentElement("show collections", "helper", ""),
							new EnvironmentElement("show users", "helper", ""),
							new EnvironmentElement("show profile", "helper", ""),
							new EnvironmentElement("show logs", "helper", ""),
							new EnvironmentElement("show log", "helper", ""),
							new EnvironmentElement("use ", "helper", ""),
							new EnvironmentElement("it", "helper", ""),
							new EnvironmentElement("exit", "helper", ""),
							// top-level objects: rs, sh
							new EnvironmentElement("rs", "object", ""),
							new EnvironmentElement("sh", "object", ""),
							// top-level functions
							new EnvironmentElement("connect", "function", "connect(url, user [opt], password [opt])"),
							new EnvironmentElement("_isWindows", "function", "_isWindows()"),
							new EnvironmentElement("_rand", "function", "_rand()"),
							new EnvironmentElement("cat", "function", "cat(filename)"),
							new EnvironmentElement("cd", "function", "cd(path)"),
							new EnvironmentElement("getHostName", "function", "getHostName()"),
							new EnvironmentElement("getMemInfo", "function", "getMemInfo()"),
							new EnvironmentElement("hostname", "function", "hostname()"),
							new EnvironmentElement("listFiles", "function", "listFiles()"),
							new EnvironmentElement("load", "function", "load(filename)"),
							new EnvironmentElement("ls", "function", "ls()"),
							new EnvironmentElement("md5sumFile", "function", "md5sumFile(filename)"),
							new EnvironmentElement("mkdir", "function", "mkdir(path)"),
							new EnvironmentElement("pwd", "function", "pwd()"),
							new EnvironmentElement("quit", "function", "quit()"),
							new EnvironmentElement("removeFile", "function", "removeFile(filename)"),
							new EnvironmentElement("version", "function", "version()")
					)
			)
			.put("root.db", DATABASE_MEMBERS)
			.put("root.rs",
					ImmutableList.of(
							new EnvironmentElement("add", "function", "add(<host>, arbiterOnly [opt])"),
							new EnvironmentElement("addArb", "function", "addArb(host)"),
							new EnvironmentElement("conf", "function", "conf()"),
							new EnvironmentElement("freeze", "function", "freeze(seconds)"),
							new EnvironmentElement("help", "function", "help()"),
							new EnvironmentElement("initiate", "function", "initiate(<configuration> [opt])"),
							new EnvironmentElement("printReplicationInfo", "function", "printReplicationInfo()"),
							new EnvironmentElement("printSlaveReplicationInfo", "function", "printSlaveReplicationInfo()"),
							new EnvironmentElement("reconfig", "function", "reconfig(<configuration>, <force> [opt])"),
							new EnvironmentElement("remove", "function", "remove(hostname)"),
							new EnvironmentElement("slaveOk", "function", "slaveOk()"),
							new EnvironmentElement("status", "function", "status()"),
							new EnvironmentElement("stepDown", "function", "stepDown(seconds [opt])"),
							new EnvironmentElement("syncFrom", "function", "syncFrom(host)")
					)
			)
			.put("root.sh",
					ImmutableList.of(
							new EnvironmentElement("_adminCommand", "function", "_adminCommand(command, checkMongos)"),
							new EnvironmentElement("_checkFullName", "function", "_checkFullName(namespace)"),
							new EnvironmentElement("_checkMongos", "function", "_checkMongos()"),
							new EnvironmentElement("_lastMigration", "function", "_lastMigration(namespace)"),
							new EnvironmentElement("addShard", "function", "addShard(host)"),
							new EnvironmentElement("addShardTag", "function", "addShardTag(shard, tag)"),
							new EnvironmentElement("addTagRange", "function", "addTagRange(namespace, <min>, <max>, tag)"),
							new EnvironmentElement("disableBalancing", "function", "disableBalancing(namespace)"),
							new EnvironmentElement("enableBalancing", "function", "enableBalancing(namespace)"),
							new EnvironmentElement("enableSharding", "function", "enableSharding(database)"),
							new EnvironmentElement("getBalancerHost", "function", "getBalancerHost()"),
							new EnvironmentElement("getBalancerState", "function", "getBalancerState()"),
							new EnvironmentElement("help", "function", "help()"),
							new EnvironmentElement("isBalancerRunning", "function", "isBalancerRunning()"),
							new EnvironmentElement("moveChunk", "function", "moveChunk(namespace, <query>, destination)"),
							new EnvironmentElement("removeShardTag", "function", "removeShardTag(shard, tag)"),
							new EnvironmentElement("removeTagRange", "function", "removeTagRange(namespace, <min>, <max>, tag)"),
							new EnvironmentElement("setBalancerState", "function", "setBalancerState(state)"),
							new EnvironmentElement("shardCollection", "function", "shardCollection(namespace, <key>, unique)"),
							new EnvironmentElement("splitAt", "function", "splitAt(namespace, <query>)"),
							new EnvironmentElement("splitFind", "function", "splitFind(namespace, <query>)"),
							new EnvironmentElement("startBalancer", "function", "startBalancer(timeout, interval)"),
							new EnvironmentElement("status", "function", "status(verbose [opt])"),
							new EnvironmentElement("stopBalancer", "function", "stopBalancer(timeout, interval)"),
							new EnvironmentElement("waitForBalancer", "function", "waitForBalancer(wait [opt], timeout, interval)"),
							new EnvironmentElement("waitForBalancerOff", "function", "waitForBalancerOff(timeout, interval)"),
							new EnvironmentElement("waitForDLock", "function", "waitForDLock(lockname, wait [opt], timeout, interval)"),
							new EnvironmentElement("waitForPingChange", "function", "waitForPingChange(activePings, timeout, interval)")
					)
			)
			.put("collection",
					ImmutableList.of(
							new EnvironmentElement("aggregate", "function", "aggregate(pipeline, <options> [opt])",
									createFunctionDescription(FUNCTION_LINK_BASE + "db.collection.aggregate/", FuncDescElementType.DESCRIPTION,
											"Calculates aggregate values for the data in a collection.", FuncDescElementType.DESCRIPTION,
											"The following aggregation operation selects documents with status equal to \"A\", groups the matching documents by the cust_id field and calculates the total for each cust_id field from the sum of the amount field, and sorts the results by the total field in descending order:", FuncDescElementType.EXAMPLE,
											"db.orders.aggregate([\n  { $match: { status: \"A\" } },\n  { $group: {\n    _id: \"$cust_id\",\n    total: { $sum: \"$amount\" }\n  } },\n  { $sort: { total: -1 } }\n])")),
							new EnvironmentElement("bulkWrite", "function", "bulkWrite(operations, <options> [opt])",
									createFunctionDescription(FUNCTION_LINK_BASE + "db.collection.bulkWrite/", FuncDescElementType.DESCRIPTION,
											"Performs multiple write operations with controls for order of execution.", FuncDescElementType.DESCRIPTION,
											"bulkWrite() has the following syntax:", FuncDescElementType.EXAMPLE,
											"db.collection.bulkWrite(\n  [ <operation 1>, <operation 2>, ... ],\n  {\n    writeConcern : <document>,\n    ordered : <boolean>\n  }\n)", FuncDescElementType.DESCRIPTION,
											"The following code represents an unordered bulkWrite() with six operations:", FuncDescElementType.EXAMPLE,
											"db.collection.bulkWrite(\n  [\n    { insertOne : <document> },\n    { updateOne : <document> },\n    { updateMany : <document> },\n    { replaceOne : <document> },\n    { deleteOne : <document> },\n    { deleteMany : <document> }\n  ],\n  { ordered : false }\n)")),
							new EnvironmentElement("copyTo", "function", "copyTo(newCollection)",
									createFunctionDescription(FUNCTION_LINK_BASE + "db.collection.copyTo/", FuncDescElementType.DESCRIPTION,
											"Copies all documents from collection into newCollection using server-side JavaScript. If newCollection does not exist, MongoDB creates it.", FuncDescElementType.DESCRIPTION,
											"The following operation copies all documents from the source collection into the target collection.", FuncDescElementType.EXAMPLE,
											"db.source.copyTo(target)")),
							new EnvironmentElement("count", "function", "count(<query> [opt])",
									createFunctionDescription(FUNCTION_LINK_BASE + "db.collection.count/", FuncDescElementType.DESCRIPTION,
											"Returns the count of documents that would match a find() query. The db.collection.count() method does not perform the find() operation but instead counts and returns the number of results that match a query.", FuncDescElementType.DESCRIPTION,
											"To count the number of all documents in the orders collection, use the following operation:", FuncDescElementType.EXAMPLE,
											"db.orders.count()", FuncDescElementType.DESCRIPTION,
											"Count the number of the documents in the orders collection with the field ord_dt greater than new Date('01/01/2012'):", FuncDescElementType.EXAMPLE,
											"db.orders.count({\n  ord_dt: { $gt: new Date('01/01/2012') }\n})")),
							new EnvironmentElement("createIndex", "function", "createIndex(<keys>, <options> [opt])",
									createFunctionDescription(FUNCTION_LINK_BASE + "db.collection.createIndex/", FuncDescElementType.DESCRIPTION,
											"Creates indexes on collections.", FuncDescElementType.DESCRIPTION,
											"The following example creates an ascending index on the field orderDate.", FuncDescElementType.EXAMPLE,
											"db.collection.createIndex( { orderDate: 1 } )", FuncDescElementType.DESCRIPTION,
											"The following example creates a compound index on the orderDate field (in ascending order) and the zipcode field (in descending order).", FuncDescElementType.EXAMPLE,
											"db.collection.createIndex( { orderDate: 1, zipcode: -1 } )")),
							new EnvironmentElement("dataSize", "function", "dataSize()",
									createFunctionDescription(FUNCTION_LINK_BASE + "db.collection.dataSize/", FuncDescElementType.DESCRIPTION,
											"The size of the collection. This method provides a wrapper around the size output of the collStats (i.e. db.collection.stats()) command.")),
							new EnvironmentElement("deleteMany", "function", "deleteMany(<filter>, <options> [opt])",
									createFunctionDescription(FUNCTION_LINK_BASE + "db.collection.deleteMany/", FuncDescElementType.DESCRIPTION,
											"Removes all documents that match the filter from a collection.", FuncDescElementType.DESCRIPTION,
											"The following operation deletes all documents where client : \"Crude Traders Inc.\":", FuncDescElementType.EXAMPLE,
											"try {\n  db.orders.deleteMany({\n    \"client\" : \"Crude Traders Inc.\"\n  });\n} catch (e) {\n  print (e);\n}", FuncDescElementType.DESCRIPTION,
											"The following operation deletes all documents where stock : \"Brent Crude Futures\" and limit is greater than 48.88:", FuncDescElementType.EXAMPLE,
											"try {\n  db.orders.deleteMany({\n    \"stock\" : \"Brent Crude Futures\",\n    \"limit\" : { $gt : 48.88 }\n  });\n} catch (e) {\n  print (e);\n}")
							),
							new EnvironmentElement("deleteOne", "function", "deleteOne(<filter>, <options> [opt])",
									createFunctionDescription(FUNCTION_LINK_BASE + "db.collection.deleteOne/", FuncDescElementType.DESCRIPTION,
											"Removes a single document from a collection.", FuncDescElementType.DESCRIPTION,
											"The following operation deletes the order with _id: ObjectId(\"563237a41a4d68582c2509da\"):", FuncDescElementType.EXAMPLE,
											"try {\n  db.orders.deleteOne({\n    \"_id\" : ObjectId(\"563237a41a4d68582c2509da\")\n  });\n} catch (e) {\n  print(e);\n}", FuncDescElementType.DESCRIPTION,
											"The following operation deletes the first document with expiryts greater than ISODate(\"2015-11-01T12:40:15Z\"):", FuncDescElementType.EXAMPLE,
											"try {\n  db.orders.deleteOne({\n    \"expiryts\" : {\n      $lt: ISODate(\"2015-11-01T12:40:15Z\")\n    }\n  });\n} catch (e) {\n  print(e);\n}")
							),
							new EnvironmentElement("distinct", "function", "distinct(field, <query> [opt])",
									createFunctionDescription(FUNCTION_LINK_BASE + "db.collection.distinct/", FuncDescElementType.DESCRIPTION,
											"Finds the distinct values for a specified field across a single collection and returns the results in an array.", FuncDescElementType.DESCRIPTION,
											"The following example returns the distinct values for the field dept from all documents in the inventory collection:", FuncDescElementType.EXAMPLE,
											"db.inventory.distinct( \"dept\" )", FuncDescElementType.DESCRIPTION,
											"The following example returns the distinct values for the field sku, embedded in the item field, from the documents whose dept is equal to \"A\":", FuncDescElementType.EXAMPLE,
											"db.inventory.distinct( \"item.sku\", { dept: \"A\" } )")),
							new EnvironmentElement("drop", "function", "drop()",
									createFunctionDescription(FUNCTION_LINK_BASE + "db.collection.drop/", FuncDescElementType.DESCRIPTION,
											"Removes a collection from the database. The method also removes any indexes associated with the dropped collection.", FuncDescElementType.DESCRIPTION,
											"db.collection.drop() has the form:", FuncDescElementType.EXAMPLE,
											"db.collection.drop()", FuncDescElementType.DESCRIPTION,
											"The following operation drops the students collection in the current database.", FuncDescElementType.EXAMPLE,
											"db.students.drop()")),
							new EnvironmentElement("dropIndex", "function", "dropIndex(index)",
									createFunctionDescription(FUNCTION_LINK_BASE + "db.collection.dropIndex/", FuncDescElementType.DESCRIPTION,
											"Drops or removes the specified index from a collection.", FuncDescElementType.DESCRIPTION,
											"NOTE\n  You cannot drop the default index on the _id field.", FuncDescElementType.DESCRIPTION,
											"To drop the index catIdx, you can use either the index name:", FuncDescElementType.EXAMPLE,
											"db.pets.dropIndex( \"catIdx\" )", FuncDescElementType.DESCRIPTION,
											"Or you can use the index specification document { \"cat\" : -1 }:", FuncDescElementType.EXAMPLE,
											"db.pets.dropIndex( { \"cat\" : -1 } )")),
							new EnvironmentElement("dropIndexes", "function", "dropIndexes()",
									createFunctionDescription(FUNCTION_LINK_BASE + "db.collection.dropIndexes/", FuncDescElementType.DESCRIPTION,
											"Drops all indexes other than the required index on the _id field. Only call dropIndexes() as a method on a collection object.")),
							new EnvironmentElement("ensureIndex", "function", "ensureIndex(<keys>, <options> [opt])",
									createFunctionDescription(FUNCTION_LINK_BASE + "db.collection.ensureIndex/", FuncDescElementType.DESCRIPTION,
											"Creates an index on the specified field if the index does not already exist.", FuncDescElementType.DESCRIPTION,
											"The following example creates an ascending index on the field orderDate.", FuncDescElementType.EXAMPLE,
											"db.collection.ensureIndex( { orderDate: 1 } )", FuncDescElementType.DESCRIPTION,
											"The following example creates a compound index on the orderDate field (in ascending order) and the zipcode field (in descending order).", FuncDescElementType.EXAMPLE,
											"db.collection.ensureIndex( { orderDate: 1, zipcode: -1 } )")),
							new EnvironmentElement("find", "function", "find(<criteria> [opt], <projection> [opt])",
									createFunctionDescription(FUNCTION_LINK_BASE + "db.collection.find/", FuncDescElementType.DESCRIPTION,
											"Selects documents in a collection and returns a cursor to the selected documents.", FuncDescElementType.DESCRIPTION,
											"The following query uses $gt to return documents where the value of qty is greater than 4.", FuncDescElementType.EXAMPLE,
											"db.collection.find( { qty: { $gt: 4 } } )", FuncDescElementType.DESCRIPTION,
											"The following operation uses dot notation to access fields in an embedded document.", FuncDescElementType.EXAMPLE,
											"db.bios.find({\n  \"name.first\": \"Yukihiro\",\n  \"name.last\": \"Matsumoto\"\n})")),
							new EnvironmentElement("findAndModify", "function", "findAndModify(<document>),",
									createFunctionDescription(FUNCTION_LINK_BASE + "db.collection.findAndModify/", FuncDescElementType.DESCRIPTION,
											"Modifies and returns a single document. By default, the returned document does not include the modifications made on the update. To return the document with the modifications made on the update, use the new option.", FuncDescElementType.DESCRIPTION,
											"The following method updates and returns an existing document in the people collection where the document matches the query criteria:", FuncDescElementType.EXAMPLE,
											"db.people.findAndModify({\n  query: { name: \"Tom\", state: \"active\", rating: { $gt: 10 } },\n  sort: { rating: 1 },\n  update: { $inc: { score: 1 } }\n})")),
							new EnvironmentElement("findOne", "function", "findOne(<criteria> [opt], <projection> [opt])",
									createFunctionDescription(FUNCTION_LINK_BASE + "db.collection.findOne/", FuncDescElementType.DESCRIPTION,
											"Returns one document that satisfies the specified query criteria.", FuncDescElementType.DESCRIPTION,
											"The following operation returns a single document from the bios collection:", FuncDescElementType.EXAMPLE,
											"db.bios.findOne()", FuncDescElementType.DESCRIPTION,
											"The following operation returns the first matching document from the bios collection where either the field first in the embedded document name starts with the letter G or where the field birth is less than new Date('01/01/1945'):", FuncDescElementType.EXAMPLE,
											"db.bios.findOne({\n  $or: [\n    { 'name.first' : /^G/ },\n    { birth: { $lt: new Date('01/01/1945') } }\n  ]\n})")),
							new EnvironmentElement("findOneAndDelete", "function", "findOneAndDelete(<filter>, <options> [opt])",
									createFunctionDescription(FUNCTION_LINK_BASE + "db.collection.findOneAndDelete/", FuncDescElementType.DESCRIPTION,
											"Deletes a single document based on the filter and sort criteria, returning the deleted document.", FuncDescElementType.DESCRIPTION,
											"The following operation finds the first document where name : M. Tagnum and deletes it:", FuncDescElementType.EXAMPLE,
											"db.scores.findOneAndDelete(\n  { \"name\" : \"M. Tagnum\" }\n)", FuncDescElementType.DESCRIPTION,
											"The following operation first finds all documents where name : \"A. MacDyver\". It then sorts by points ascending before deleting the document with the lowest points value:", FuncDescElementType.EXAMPLE,
											"db.scores.findOneAndDelete(\n  { \"name\" : \"A. MacDyver\" },\n  { sort : { \"points\" : 1 } }\n)")),
							new EnvironmentElement("findOneAndReplace", "function", "findOneAndReplace(<filter>, <replacement>, <options> [opt])",
									createFunctionDescription(FUNCTION_LINK_BASE + "db.collection.findOneAndReplace/", FuncDescElementType.DESCRIPTION,
											"Modifies and replaces a single document based on the filter and sort criteria.", FuncDescElementType.DESCRIPTION,
											"The following operation finds the first document with score less than 20000 and replaces it:", FuncDescElementType.EXAMPLE,
											"db.scores.findOneAndReplace(\n  { \"score\" : { $lt : 20000 } },\n  { \"team\" : \"Observant Badgers\", \"score\" : 20000 }\n)", FuncDescElementType.DESCRIPTION,
											"The following operation sorts the result of the filter by score ascending, and replaces the lowest scoring document:", FuncDescElementType.EXAMPLE,
											"db.scores.findOneAndReplace(\n  { \"score\" : { $lt : 20000 } },\n  { \"team\" : \"Observant Badgers\", \"score\" : 20000 },\n  { sort: { \"score\" : 1 } }\n)")),
							new EnvironmentElement("findOneAndUpdate", "function", "findOneAndUpdate(<filter>, <modifications>, <options> [opt])",
									createFunctionDescription(FUNCTION_LINK_BASE + "db.collection.findOneAndUpdate/", FuncDescElementType.DESCRIPTION,
											"Updates a single document based on the filter and sort criteria.", FuncDescElementType.DESCRIPTION,
											"The following operation finds the first document where name : R. Stiles and increments the score by 5:", FuncDescElementType.EXAMPLE,
											"db.scores.findOneAndUpdate(\n  { \"name\" : \"R. Stiles\" },\n  { $inc: { \"points\" : 5 } }\n)", FuncDescElementType.DESCRIPTION,
											"The following operation updates a document where name : \"A. MacGyver\". The operation sorts the matching documents by points ascending to update the matching document with the least points.", FuncDescElementType.EXAMPLE,
											"db.scores.findOneAndUpdate(\n  { \"name\" : \"A. MacDyver\" },\n  { $inc : { \"points\" : 5 } },\n  { sort : { \"points\" : 1 } }\n)")),
							new EnvironmentElement("getIndexes", "function", "getIndexes()",
									createFunctionDescription(FUNCTION_LINK_BASE + "db.collection.getIndexes/", FuncDescElementType.DESCRIPTION,
											"Returns an array that holds a list of documents that identify and describe the existing indexes on the collection.")),
							new EnvironmentElement("getShardDistribution", "function", "getShardDistribution()",
									createFunctionDescription(FUNCTION_LINK_BASE + "db.collection.getShardDistribution/", FuncDescElementType.DESCRIPTION,
											"Prints the data distribution statistics for a sharded collection.", FuncDescElementType.DESCRIPTION,
											"You must call the getShardDistribution() method on a sharded collection, as in the following example:", FuncDescElementType.EXAMPLE,
											"db.myShardedCollection.getShardDistribution()")),
							new EnvironmentElement("getShardVersion", "function", "getShardVersion()",
									createFunctionDescription(FUNCTION_LINK_BASE + "db.collection.getShardVersion/", FuncDescElementType.DESCRIPTION,
											"This method returns information regarding the state of data in a sharded cluster that is useful when diagnosing underlying issues with a sharded cluster.", FuncDescElementType.DESCRIPTION,
											"For internal and diagnostic use only.")),
							new EnvironmentElement("group", "function", "group({ <key>, reduce, <initial>, keyf [opt], <cond> [opt], finalize [opt] })",
									createFunctionDescription(FUNCTION_LINK_BASE + "db.collection.group/", FuncDescElementType.DESCRIPTION,
											"Groups documents in a collection by the specified keys and performs simple aggregation functions such as computing counts and sums.", FuncDescElementType.DESCRIPTION,
											"NOTE\nBecause db.collection.group() uses JavaScript, it is subject to a number of performance limitations. For most cases the $group operator in the aggregation pipeline provides a suitable alternative with fewer restrictions.", FuncDescElementType.DESCRIPTION,
											"The following example groups by the ord_dt and item.sku fields, those documents that have ord_dt greater than 01/01/2011 and calculates the sum of the qty field for each grouping:", FuncDescElementType.EXAMPLE,
											"db.orders.group({\n  key: { ord_dt: 1, 'item.sku': 1 },\n  cond: { ord_dt: { $gt: new Date( '01/01/2012' ) } },\n  reduce: function( curr, result ) {\n      result.total += curr.item.qty;\n    },\n  initial: { total : 0 }\n})")),
							new EnvironmentElement("insert", "function", "insert(<doc or array of docs>, { <writeConcern>, ordered } [opt])",
									createFunctionDescription(FUNCTION_LINK_BASE + "db.collection.insert/", FuncDescElementType.DESCRIPTION,
											"Inserts a document or documents into a collection.", FuncDescElementType.DESCRIPTION,
											"In the following example, the document passed to the insert() method does not contain the _id field:", FuncDescElementType.EXAMPLE,
											"db.products.insert( { item: \"card\", qty: 15 } )", FuncDescElementType.DESCRIPTION,
											"The following example performs a bulk insert of three documents by passing an array of documents to the insert() method.", FuncDescElementType.EXAMPLE,
											"db.products.insert([\n  { _id: 11, item: \"pencil\", qty: 50, type: \"no.2\" },\n  { item: \"pen\", qty: 20 },\n  { item: \"eraser\", qty: 25 }\n])")),
							new EnvironmentElement("insertMany", "function", "insertMany(documents, <options> [opt])",
									createFunctionDescription(FUNCTION_LINK_BASE + "db.collection.insertMany/", FuncDescElementType.DESCRIPTION,
											"Inserts multiple documents into a collection.", FuncDescElementType.DESCRIPTION,
											"The following example uses db.collection.insertMany() to insert documents that do not contain the _id field:", FuncDescElementType.EXAMPLE,
											"try {\n  db.products.insertMany([\n    { item: \"card\", qty: 15 },\n    { item: \"envelope\", qty: 20 },\n    { item: \"stamps\" , qty: 30 }\n  ]);\n} catch (e) {\n  print (e);\n}")),
							new EnvironmentElement("insertOne", "function", "insertOne(document, <options> [opt])",
									createFunctionDescription(FUNCTION_LINK_BASE + "db.collection.insertOne/", FuncDescElementType.DESCRIPTION,
											"Inserts a document into a collection.", FuncDescElementType.DESCRIPTION,
											"In the following example, the document passed to the insertOne() method does not contain the _id field:", FuncDescElementType.EXAMPLE,
											"try {\n  db.products.insertOne( { item: \"card\", qty: 15 } );\n} catch (e) {\n  print (e);\n};")),
							new EnvironmentElement("isCapped", "function", "isCapped()",
									createFunctionDescription(FUNCTION_LINK_BASE + "db.collection.isCapped/", FuncDescElementType.DESCRIPTION,
											"Returns true if the collection is a capped collection, otherwise returns false.")),
							new EnvironmentElement("mapReduce", "function", "mapReduce(map, reduce, <options>)",
									createFunctionDescription(FUNCTION_LINK_BASE + "db.collection.mapReduce/", FuncDescElementType.DESCRIPTION,
											"The db.collection.mapReduce() method allows you to run map-reduce aggregation operations over a collection.", FuncDescElementType.DESCRIPTION,
											"Perform the map-reduce operation on the orders collection to group by the cust_id, and calculate the sum of the price for each cust_id:", FuncDescElementType.EXAMPLE,
											"var mapFunction1 = function() {\n  emit(this.cust_id, this.price);\n};\nvar reduceFunction1 = function(keyCustId, valuesPrices) {\n return Array.sum(valuesPrices);\n};\ndb.orders.mapReduce(\n  mapFunction1,\n  reduceFunction1,\n  { out: \"map_reduce_example\" }\n)", FuncDescElementType.DESCRIPTION,
											"This operation outputs the results to a collection named map_reduce_example.")),
							new EnvironmentElement("reIndex", "function", "reIndex()",
									createFunctionDescription(FUNCTION_LINK_BASE + "db.collection.reIndex/", FuncDescElementType.DESCRIPTION,
											"The db.collection.reIndex() drops all indexes on a collection and recreates them. This operation may be expensive for collections that have a large amount of data and/or a large number of indexes.", FuncDescElementType.DESCRIPTION,
											"Call this method, which takes no arguments, on a collection object. For example:", FuncDescElementType.EXAMPLE,
											"db.collection.reIndex()")),
							new EnvironmentElement("remove", "function", "remove(<query>, justOne [opt], <writeConcern> [opt])",
									createFunctionDescription(FUNCTION_LINK_BASE + "db.collection.remove/", FuncDescElementType.DESCRIPTION,
											"Removes documents from a collection.", FuncDescElementType.DESCRIPTION,
											"To remove all documents in a collection, call the remove method with an empty query document {}. The following operation deletes all documents from the bios collection:", FuncDescElementType.EXAMPLE,
											"db.bios.remove( { } )", FuncDescElementType.DESCRIPTION,
											"The following operation removes all the documents from the collection products where qty is greater than 20:", FuncDescElementType.EXAMPLE,
											"db.products.remove( { qty: { $gt: 20 } } )")),
							new EnvironmentElement("renameCollection", "function", "renameCollection(target, dropTarget [opt])",
									createFunctionDescription(FUNCTION_LINK_BASE + "db.collection.renameCollection/", FuncDescElementType.DESCRIPTION,
											"Renames a collection.", FuncDescElementType.DESCRIPTION,
											"Call the db.collection.renameCollection() method on a collection object. For example:", FuncDescElementType.EXAMPLE,
											"db.rrecord.renameCollection(\"record\")", FuncDescElementType.DESCRIPTION,
											"This operation will rename the rrecord collection to record. If the target name (i.e. record) is the name of an existing collection, then the operation will fail.")),
							new EnvironmentElement("replaceOne", "function", "replaceOne(<filter>, <replacement>, <options> [opt])",
									createFunctionDescription(FUNCTION_LINK_BASE + "db.collection.replaceOne/", FuncDescElementType.DESCRIPTION,
											"Replaces a single document within the collection based on the filter.", FuncDescElementType.DESCRIPTION,
											"The following operation replaces a single document where name: \"Central Perk Cafe\":", FuncDescElementType.EXAMPLE,
											"try {\n  db.restaurant.replaceOne(\n    { \"name\" : \"Central Perk Cafe\" },\n    { \"name\" : \"Central Pork Cafe\", \"Borough\" : \"Manhattan\" }\n  );\n} catch (e){\n  print(e);\n}", FuncDescElementType.DESCRIPTION,
											"The following operation attempts to replace the document with name : \"Pizza Rat's Pizzaria\", with upsert : true:", FuncDescElementType.EXAMPLE,
											"try {\n  db.restaurant.replaceOne(\n    { \"name\" : \"Pizza Rat's Pizzaria\" },\n    { \"_id\": 4, \"name\" : \"Pizza Rat's Pizzaria\", \"Borough\" : \"Manhattan\", \"violations\" : 8 },\n    { upsert: true }\n  );\n} catch (e){\n  print(e);\n}")),
							new EnvironmentElement("save", "function", "save(<document>, <writeConcern> [opt])",
									createFunctionDescription(FUNCTION_LINK_BASE + "db.collection.save/", FuncDescElementType.DESCRIPTION,
											"Updates an existing document or inserts a new document, depending on its document parameter.", FuncDescElementType.DESCRIPTION,
											"In the following example, save() method performs an insert since the document passed to the method does not contain the _id field:", FuncDescElementType.EXAMPLE,
											"db.products.save( { item: \"book\", qty: 40 } )", FuncDescElementType.DESCRIPTION,
											"In the following example, save() performs an update with upsert:true since the document contains an _id field:", FuncDescElementType.EXAMPLE,
											"db.products.save( { _id: 100, item: \"water\", qty: 30 } )")),
							new EnvironmentElement("stats", "function", "stats(scale [opt])",
									createFunctionDescription(FUNCTION_LINK_BASE + "db.collection.stats/", FuncDescElementType.DESCRIPTION,
											"Returns statistics about the collection.", FuncDescElementType.DESCRIPTION,
											"The following operation returns stats on the restaurants collection:", FuncDescElementType.EXAMPLE,
											"db.restaurants.stats()", FuncDescElementType.DESCRIPTION,
											"The following operation changes the scale of data from bytes to kilobytes by specifying a scale of 1024:", FuncDescElementType.EXAMPLE,
											"db.restaurants.stats( { scale : 1024 } )")),
							new EnvironmentElement("storageSize", "function", "storageSize()",
									createFunctionDescription(FUNCTION_LINK_BASE + "db.collection.storageSize/", FuncDescElementType.DESCRIPTION,
											"The total amount of storage allocated to this collection for document storage.")),
							new EnvironmentElement("totalIndexSize", "function", "totalIndexSize()",
									createFunctionDescription(FUNCTION_LINK_BASE + "db.collection.totalIndexSize/", FuncDescElementType.DESCRIPTION,
											"The total size of all indexes for the collection. ")),
							new EnvironmentElement("totalSize", "function", "totalSize()",
									createFunctionDescription(FUNCTION_LINK_BASE + "db.collection.totalSize/", FuncDescElementType.DESCRIPTION,
											"The total size in bytes of the data in the collection plus the size of every indexes on the collection.")),
							new EnvironmentElement("update", "function", "update(<query>, <update>, <options> [opt])",
									createFunctionDescription(FUNCTION_LINK_BASE + "db.collection.update/", FuncDescElementType.DESCRIPTION,
											"Modifies an existing document or documents in a collection.", FuncDescElementType.DESCRIPTION,
											"The following operation uses the $inc operator to increment the stock field; and the $set operator to replace the value of the item field, the publisher field in the info embedded document, the tags field, and the second element in the ratings array.", FuncDescElementType.EXAMPLE,
											"db.books.update(\n  { _id: 1 },\n  {\n    $inc: { stock: 5 },\n    $set: {\n      item: \"ABC123\",\n      \"info.publisher\": \"2222\",\n      tags: [ \"software\" ],\n      \"ratings.1\": { by: \"xyz\", rating: 3 }\n    }\n  }\n)", FuncDescElementType.DESCRIPTION,
											"The following operation uses the $unset operator to remove the tags field:", FuncDescElementType.EXAMPLE,
											"db.books.update( { _id: 1 }, { $unset: { tags: 1 } } )")),
							new EnvironmentElement("updateMany", "function", "updateMany(<filter>, <update>, <options> [opt])",
									createFunctionDescription(FUNCTION_LINK_BASE + "db.collection.updateMany/", FuncDescElementType.DESCRIPTION,
											"Updates multiple documents within the collection based on the filter.", FuncDescElementType.DESCRIPTION,
											"The following operation updates all documents where violations are greater than 4 and $set a flag for review:", FuncDescElementType.EXAMPLE,
											"try {\n  db.restaurant.updateMany(\n    { violations: { $gt: 4 } },\n    { $set: { \"Review\" : true } }\n  );\n} catch (e) {\n  print(e);\n}")),
							new EnvironmentElement("updateOne", "function", "updateOne(<filter>, <update>, <options> [opt])",
									createFunctionDescription(FUNCTION_LINK_BASE + "db.collection.updateOne/", FuncDescElementType.DESCRIPTION,
											"Updates a single document within the collection based on the filter.", FuncDescElementType.DESCRIPTION,
											"The following operation updates a single document where name: \"Central Perk Cafe\" with the violations field:", FuncDescElementType.EXAMPLE,
											"try {\n  db.restaurant.updateOne(\n    { \"name\" : \"Central Perk Cafe\" },\n    { $set: { \"violations\" : 3 } }\n  );\n} catch (e) {\n  print(e);\n}", FuncDescElementType.DESCRIPTION,
											"The following operation attempts to update the document with name : \"Pizza Rat's Pizzaria\", while upsert: true :", FuncDescElementType.EXAMPLE,
											"try {\n  db.restaurant.updateOne(\n    { \"name\" : \"Pizza Rat's Pizzaria\" },\n    { $set: {\"_id\" : 4, \"violations\" : 7, \"borough\" : \"Manhattan\" } },\n    { upsert: true }\n  );\n} catch (e) {\n  print(e);\n}")),
							new EnvironmentElement("validate", "function", "validate(full [opt])",
									createFunctionDescription(FUNCTION_LINK_BASE + "db.collection.validate/", FuncDescElementType.DESCRIPTION,
											"Validates a collection.", FuncDescElementType.DESCRIPTION,
											"The method scans a collection’s data structures for correctness and returns a single document that describes the relationship between the logical collection and the physical representation of the data.")),
							new EnvironmentElement("getPlanCache", "function", "getPlanCache()",
									createFunctionDescription(FUNCTION_LINK_BASE + "db.collection.getPlanCache/", FuncDescElementType.DESCRIPTION,
											"Returns an interface to access the query plan cache for a collection. The interface provides methods to view and clear the query plan cache.")),
							new EnvironmentElement("initializeOrderedBulkOp", "function", "initializeOrderedBulkOp()",
									createFunctionDescription(FUNCTION_LINK_BASE + "db.collection.initializeOrderedBulkOp/", FuncDescElementType.DESCRIPTION,
											"Initializes and returns a new Bulk() operations builder for a collection. The builder constructs an ordered list of write operations that MongoDB executes in bulk.", FuncDescElementType.DESCRIPTION,
											"The following initializes a Bulk() operations builder on the users collection, adds a series of write operations, and executes the operations:", FuncDescElementType.EXAMPLE,
											"var bulk = db.users.initializeOrderedBulkOp();\nbulk.insert( { user: \"abc123\", status: \"A\", points: 0 } );\nbulk.insert( { user: \"ijk123\", status: \"A\", points: 0 } );\nbulk.insert( { user: \"mop123\", status: \"P\", points: 0 } );\nbulk.find( { status: \"D\" } ).remove();\nbulk.find( { status: \"P\" } ).update( { $set: { comment: \"Pending\" } } );\nbulk.execute();")),
							new EnvironmentElement("initializeUnorderedBulkOp", "function", "initializeUnorderedBulkOp()",
									createFunctionDescription(FUNCTION_LINK_BASE + "db.collection.initializeUnorderedBulkOp/", FuncDescElementType.DESCRIPTION,
											"Initializes and returns a new Bulk() operations builder for a collection. The builder constructs an unordered list of write operations that MongoDB executes in bulk.", FuncDescElementType.DESCRIPTION,
											"The following initializes a Bulk() operations builder and adds a series of insert operations to add multiple documents:", FuncDescElementType.EXAMPLE,
											"var bulk = db.users.initializeUnorderedBulkOp();\nbulk.insert( { user: \"abc123\", status: \"A\", points: 0 } );\nbulk.insert( { user: \"ijk123\", status: \"A\", points: 0 } );\nbulk.insert( { user: \"mop123\", status: \"P\", points: 0 } );\nbulk.execute();"))
					)
			)
			.put("cursor",
					ImmutableList.of(
							new EnvironmentElement("_addSpecial", "function", "_addSpecial(name, value)"),
							new EnvironmentElement("addOption", "function", "addOption(flag)"),
							new EnvironmentElement("batchSize", "function", "batchSize(size)",
									createFunctionDescription(FUNCTION_LINK_BASE + "cursor.batchSize/", FuncDescElementType.DESCRIPTION,
											"Specifies the number of documents to return in each batch of the response from the MongoDB instance. In most cases, modifying the batch size will not affect the user or the application, as the mongo shell and most drivers return results as if MongoDB returned a single batch.", FuncDescElementType.DESCRIPTION,
											"The following example sets the batch size for the results of a query (i.e. find()) to 10. The batchSize() method does not change the output in the mongo shell, which, by default, iterates over the first 20 documents.", FuncDescElementType.EXAMPLE,
											"db.inventory.find().batchSize(10)")),
							new EnvironmentElement("close", "function", "close()",
									createFunctionDescription(FUNCTION_LINK_BASE + "cursor.close/", FuncDescElementType.DESCRIPTION,
											"Instructs the server to close a cursor and free associated server resources.", FuncDescElementType.DESCRIPTION,
											"The server will automatically close cursors that have no remaining results, as well as cursors that have been idle for a period of time and lack the cursor.noCursorTimeout() option.")),
							new EnvironmentElement("comment", "function", "comment(comment)",
									createFunctionDescription(FUNCTION_LINK_BASE + "cursor.comment/", FuncDescElementType.DESCRIPTION,
											"Adds a comment field to the query.", FuncDescElementType.DESCRIPTION,
											"The following operation attaches a comment to a query on the restaurants collection:", FuncDescElementType.EXAMPLE,
											"db.restaurants.find(\n  { \"borough\" : \"Manhattan\" }\n).comment( \"Find all Manhattan restaurants\" )")),
							new EnvironmentElement("count", "function", "count(applySkipLimit [opt])",
									createFunctionDescription(FUNCTION_LINK_BASE + "cursor.count/", FuncDescElementType.DESCRIPTION,
											"Counts the number of documents referenced by a cursor.", FuncDescElementType.DESCRIPTION,
											"The following operation counts the number of all documents in the orders collection:", FuncDescElementType.EXAMPLE,
											"db.orders.find().count()", FuncDescElementType.DESCRIPTION,
											"The following operation counts the number of the documents in the orders collection with the field ord_dt greater than new Date('01/01/2012') taking into account the effect of the limit(5):", FuncDescElementType.EXAMPLE,
											"db.orders.find({\n  ord_dt: { $gt: new Date('01/01/2012') }\n}).limit(5).count(true)")),
							new EnvironmentElement("explain", "function", "explain(verbosity [opt])",
									createFunctionDescription(FUNCTION_LINK_BASE + "cursor.explain/", FuncDescElementType.DESCRIPTION,
											"Provides information on the query plan for the db.collection.find() method.", FuncDescElementType.DESCRIPTION,
											"The following example runs cursor.explain() in “executionStats” verbosity mode to return the query planning and execution information for the specified db.collection.find() operation:", FuncDescElementType.EXAMPLE,
											"db.products.find(\n  { quantity: { $gt: 50 }, category: \"apparel\" }\n).explain(\"executionStats\")")),
							new EnvironmentElement("forEach", "function", "forEach(function)",
									createFunctionDescription(FUNCTION_LINK_BASE + "cursor.forEach/", FuncDescElementType.DESCRIPTION,
											"Iterates the cursor to apply a JavaScript function to each document from the cursor.", FuncDescElementType.DESCRIPTION,
											"The following example invokes the forEach() method on the cursor returned by find() to print the name of each user in the collection:", FuncDescElementType.EXAMPLE,
											"db.users.find().forEach(function(myDoc) {\nprint( \"user: \" + myDoc.name );\n});")),
							new EnvironmentElement("hasNext", "function", "hasNext()",
									createFunctionDescription(FUNCTION_LINK_BASE + "cursor.hasNext/", FuncDescElementType.DESCRIPTION,
											"cursor.hasNext() returns true if the cursor returned by the db.collection.find() query can iterate further to return more documents.")),
							new EnvironmentElement("hint", "function", "hint(<index>)",
									createFunctionDescription(FUNCTION_LINK_BASE + "cursor.hint/", FuncDescElementType.DESCRIPTION,
											"Call this method on a query to override MongoDB’s default index selection and query optimization process.", FuncDescElementType.DESCRIPTION,
											"The following example returns all documents in the collection named users using the index on the age field.", FuncDescElementType.EXAMPLE,
											"db.users.find().hint( { age: 1 } )", FuncDescElementType.DESCRIPTION,
											"You can also specify the index using the index name:", FuncDescElementType.EXAMPLE,
											"db.users.find().hint( \"age_1\" )")),
							new EnvironmentElement("itcount", "function", "itcount()",
									createFunctionDescription(FUNCTION_LINK_BASE + "cursor.itcount/", FuncDescElementType.DESCRIPTION,
											"Counts the number of documents remaining in a cursor.")),
							new EnvironmentElement("limit", "function", "limit(maxNumDocuments)",
									createFunctionDescription(FUNCTION_LINK_BASE + "cursor.limit/", FuncDescElementType.DESCRIPTION,
											"Use the limit() method on a cursor to specify the maximum number of documents the cursor will return.", FuncDescElementType.DESCRIPTION,
											"Use limit() to maximize performance and prevent MongoDB from returning more results than required for processing.")),
							new EnvironmentElement("map", "function", "map(function)",
									createFunctionDescription(FUNCTION_LINK_BASE + "cursor.map/", FuncDescElementType.DESCRIPTION,
											"Applies function to each document visited by the cursor and collects the return values from successive application into an array.", FuncDescElementType.EXAMPLE,
											"db.users.find().map(function(u) {\n  return u.name;\n});")),
							new EnvironmentElement("max", "function", "max(<index bounds>)",
									createFunctionDescription(FUNCTION_LINK_BASE + "cursor.max/", FuncDescElementType.DESCRIPTION,
											"Specifies the exclusive upper bound for a specific index in order to constrain the results of find(). max() provides a way to specify an upper bound on compound key indexes.", FuncDescElementType.DESCRIPTION,
											"Using the ordering of { item: 1, type: 1 } index, max() limits the query to the documents that are below the bound of item equal to apple and type equal to jonagold:", FuncDescElementType.EXAMPLE,
											"db.products.find().max({\n  item: 'apple', type: 'jonagold'\n}).hint({\n  item: 1, type: 1\n})")),
							new EnvironmentElement("maxScan", "function", "maxScan(maxScan)",
									createFunctionDescription(FUNCTION_LINK_BASE + "cursor.maxScan/", FuncDescElementType.DESCRIPTION,
											"Specifies a maximum number of documents or index keys the query plan will scan. Once the limit is reached, the query terminates execution and returns the current batch of results.", FuncDescElementType.DESCRIPTION,
											"Assuming this query were answered with a collection scan, the following limits the number of documents to scan to 5:", FuncDescElementType.EXAMPLE,
											"db.collection.find({\n  \"status\" : \"OK\"\n}).maxScan(5)")),
							new EnvironmentElement("maxTimeMS", "function", "maxTimeMS(timeLimit)",
									createFunctionDescription(FUNCTION_LINK_BASE + "cursor.maxTimeMS/", FuncDescElementType.DESCRIPTION,
											"Specifies a cumulative time limit in milliseconds for processing operations on a cursor.", FuncDescElementType.DESCRIPTION,
											"The following query specifies a time limit of 50 milliseconds:", FuncDescElementType.EXAMPLE,
											"db.collection.find({\n  description: /August [0-9]+, 1969/\n}).maxTimeMS(50)")),
							new EnvironmentElement("min", "function", "min(<index bounds>)",
									createFunctionDescription(FUNCTION_LINK_BASE + "cursor.min/", FuncDescElementType.DESCRIPTION,
											"Specifies the inclusive lower bound for a specific index in order to constrain the results of find(). min() provides a way to specify lower bounds on compound key indexes.", FuncDescElementType.DESCRIPTION,
											"Using the ordering of the { item: 1, type: 1 } index, min() limits the query to the documents that are at or above the index key bound of item equal to apple and type equal to jonagold, as in the following:", FuncDescElementType.EXAMPLE,
											"db.products.find().min({\n  item: 'apple', type: 'jonagold'\n}).hint({\n  item: 1, type: 1\n})")),
							new EnvironmentElement("next", "function", "next()",
									createFunctionDescription(FUNCTION_LINK_BASE + "cursor.next/", FuncDescElementType.DESCRIPTION,
											"The next document in the cursor returned by the db.collection.find() method.")),
							new EnvironmentElement("noCursorTimeout", "function", "noCursorTimeout()",
									createFunctionDescription(FUNCTION_LINK_BASE + "cursor.noCursorTimeout/", FuncDescElementType.DESCRIPTION,
											"Instructs the server to avoid closing a cursor automatically after a period of inactivity.")),
							new EnvironmentElement("objsLeftInBatch", "function", "objsLeftInBatch()",
									createFunctionDescription(FUNCTION_LINK_BASE + "cursor.objsLeftInBatch/", FuncDescElementType.DESCRIPTION,
											"cursor.objsLeftInBatch() returns the number of documents remaining in the current batch.")),
							new EnvironmentElement("readConcern", "function", "readConcern(level)",
									createFunctionDescription(FUNCTION_LINK_BASE + "cursor.readConcern/", FuncDescElementType.DESCRIPTION,
											"Specify a read concern for the db.collection.find() method.")),
							new EnvironmentElement("readPref", "function", "readPref(mode, tagSet [opt])",
									createFunctionDescription(FUNCTION_LINK_BASE + "cursor.readPref/", FuncDescElementType.DESCRIPTION,
											"Append readPref() to a cursor to control how the client routes the query to members of the replica set.", FuncDescElementType.DESCRIPTION,
											"NOTE\n  You must apply readPref() to the cursor before retrieving any documents from the database.")),
							new EnvironmentElement("returnKey", "function", "returnKey()",
									createFunctionDescription(FUNCTION_LINK_BASE + "cursor.returnKey/", FuncDescElementType.DESCRIPTION,
											"Modifies the cursor to return index keys rather than the documents.")),
							new EnvironmentElement("showDiskLoc", "function", "showDiskLoc()"),
							new EnvironmentElement("showRecordId", "function", "showRecordId()",
									createFunctionDescription(FUNCTION_LINK_BASE + "cursor.showRecordId/", FuncDescElementType.DESCRIPTION,
											"Modifies the output of a query by adding a field $recordId to matching documents. $recordId is the internal key which uniquely identifies a document in a collection.", FuncDescElementType.DESCRIPTION,
											"The following operation appends the showRecordId() method to the db.collection.find() method in order to include storage engine record information in the matching documents:", FuncDescElementType.EXAMPLE,
											"db.collection.find(\n  { a: 1 }\n).showRecordId()")),
							new EnvironmentElement("size", "function", "size()",
									createFunctionDescription(FUNCTION_LINK_BASE + "cursor.size/", FuncDescElementType.DESCRIPTION,
											"A count of the number of documents that match the db.collection.find() query after applying any cursor.skip() and cursor.limit() methods.")),
							new EnvironmentElement("skip", "function", "skip(numDocumentsToSkip)",
									createFunctionDescription(FUNCTION_LINK_BASE + "cursor.skip/", FuncDescElementType.DESCRIPTION,
											"Call the cursor.skip() method on a cursor to control where MongoDB begins returning results.", FuncDescElementType.DESCRIPTION,
											"NOTE\n  You must apply cursor.skip() to the cursor before retrieving any documents from the database.")),
							new EnvironmentElement("snapshot", "function", "snapshot()",
									createFunctionDescription(FUNCTION_LINK_BASE + "cursor.snapshot/", FuncDescElementType.DESCRIPTION,
											"Append the snapshot() method to a cursor to toggle the “snapshot” mode.", FuncDescElementType.DESCRIPTION,
											"This ensures that the query will not return a document multiple times, even if intervening write operations result in a move of the document  due to the growth in document size.")),
							new EnvironmentElement("sort", "function", "sort(<sort>)",
									createFunctionDescription(FUNCTION_LINK_BASE + "cursor.sort/", FuncDescElementType.DESCRIPTION,
											"Specifies the order in which the query returns matching documents.", FuncDescElementType.DESCRIPTION,
											"The following query specifies a sort on the amount field in descending order.", FuncDescElementType.EXAMPLE,
											"db.orders.find().sort({ amount: -1 })", FuncDescElementType.DESCRIPTION,
											"The following query specifies the sort order using the fields from an embedded document item. The query sorts first by the category field in ascending order, and then within each category, by the type field in ascending order.", FuncDescElementType.EXAMPLE,
											"db.orders.find().sort(\n  { \"item.category\": 1, \"item.type\": 1 }\n)")),
							new EnvironmentElement("tailable", "function", "tailable(isAwaitData)",
									createFunctionDescription(FUNCTION_LINK_BASE + "cursor.tailable/", FuncDescElementType.DESCRIPTION,
											"Marks the cursor as tailable.", FuncDescElementType.DESCRIPTION,
											"For use against a capped collection only. Using tailable against a non-capped collection will return an error.")),
							new EnvironmentElement("toArray", "function", "toArray()",
									createFunctionDescription(FUNCTION_LINK_BASE + "cursor.toArray/", FuncDescElementType.DESCRIPTION,
											"The toArray() method returns an array that contains all the documents from a cursor.", FuncDescElementType.DESCRIPTION,
											"The method iterates completely the cursor, loading all the documents into RAM and exhausting the cursor."))
					)
			)
			.put("prettyable",
					ImmutableList.of(
							new EnvironmentElement("pretty", "function", "pretty()",
									createFunctionDescription(FUNCTION_LINK_BASE + "cursor.pretty/", FuncDescElementType.DESCRIPTION,
											"Configures the cursor to display results in an easy-to-read format."))
					)
			)
			.put("database", DATABASE_MEMBERS)
			.put("planCache",
					ImmutableList.of(
							new EnvironmentElement("clear", "function", "clear()"),
							new EnvironmentElement("clearPlansByQuery", "function", "clearPlansByQuery(<query>, <projection> [opt], <sort> [opt])"),
							new EnvironmentElement("getPlansByQuery", "function", "getPlansByQuery(<query>, <projection> [opt], <sort> [opt])"),
							new EnvironmentElement("help", "function", "help()"),
							new EnvironmentElement("listQueryShapes", "function", "listQueryShapes()")
					)
			)
			.put("bulk", // initializeOrderedBulkOp() and initializeUnorderedBulkOp() return a Bulk() object, a representation of the bulk operations
					ImmutableList.of(
							new EnvironmentElement("execute", "function", "execute(<writeConcern> [opt])"),
							new EnvironmentElement("find", "function", "find(<query>)"),
							new EnvironmentElement("getOperations", "function", "getOperations()"),
							new EnvironmentElement("insert", "function", "insert(<document>)"),
							new EnvironmentElement("toString", "function", "toString()"),
							new EnvironmentElement("tojson", "function", "tojson()")
					)
			)
			.put("bulk_find",
					ImmutableList.of(
							new EnvironmentElement("remove", "function", "remove()"),
							new EnvironmentElement("removeOne", "function", "removeOne()"),
							new EnvironmentElement("replaceOne", "function", "replaceOne(<document>)"),
							new EnvironmentElement("update", "function", "update(<update>)"),
							new EnvironmentElement("updateOne", "function", "updateOne(<update>)"),
							new EnvironmentElement("upsert", "function", "upsert()")
					)
			)
			.put("bulk_find_upsert",
					ImmutableList.of(
							new EnvironmentElement("replaceOne", "function", "replaceOne(<document>)"),
							new EnvironmentElement("update", "function", "update(<update>)"),
							new EnvironmentElement("updateOne", "function", "updateOne(<update>)")
					)
			)
			.put("connection",
					ImmutableList.of(
							new EnvironmentElement("getDB", "function", "getDB(database)"),
							new EnvironmentElement("getReadPrefMode", "function", "getReadPrefMode()"),
							new EnvironmentElement("getReadPrefTagSet", "function", "getReadPrefTagSet()"),
							new EnvironmentElement("setReadPref", "function", "setReadPref(mode, tagSet [opt])"),
							new EnvironmentElement("setSlaveOk", "function", "setSlaveOk()")
					)
			)
			.put("operators", initOperatorEnvironmentElements())
			.build();

	private final ShellEnvironment shell;

	public MongoDbAutoCompleter(ShellEnvironment shellEnvironment) {
		shell = shellEnvironment;
	}

	public ICompletionProposal[] computeCompletionProposals(String code, int offset) {

		// find lowest scope defined via '.'

		String key = "root";
		String mostRecentComponent = "";
		List<String> keyComponents = null;

		// split into statements

		List<String> statements = JavaScript.split(";\n", code);
		statements = statements.stream().map(StringHelpers::trimLeft).collect(Collectors.toList());
		if (!statements.isEmpty()) {
			String mostRecentStatement = statements.get(statements.size() - 1);
			boolean mostRecentStatementEndsWithDot = mostRecentStatement.endsWith(".");
			List<String> split = JavaScript.split(".", mostRecentStatement);
			List<String> components = new ArrayList<>(split.size());
			components.addAll(split.stream().map(component -> JavaScript.stripComments(Strings.nullToEmpty(component))).collect(Collectors.toList()));
			mostRecentComponent = !components.isEmpty() && !mostRecentStatementEndsWithDot ? components.get(components.size() - 1) : "";
			keyComponents = new ArrayList<>(components.size() + 1);
			keyComponents.add("root");
			if (!components.isEmpty()) {
				for (String keyComponent : mostRecentStatementEndsWithDot ? components : components.subList(0, components.size() - 1)) {
					if (isSquareBracketsNotation(keyComponent)) {
						keyComponents.add(convertFromSquareBracketsNotation(keyComponent));
					} else if (isFunctionCall(keyComponent)) {
						keyComponents.add(convertFunctionCall(keyComponent));
					} else {
						keyComponents.add(keyComponent);
					}
				}
			}
			key = Joiner.on('.').join(keyComponents);
		}

		final String originalMostRecentComponent = mostRecentComponent;

		Map<String, List<EnvironmentElement>> environment = shell.getEnvironment();
		Set<String> collectionScopes = getCollectionScopes(environment);

		List<EnvironmentElement> environmentElements = null;
		if (isInFieldKeyScope(mostRecentComponent)) {
			mostRecentComponent = convertFieldKeyScopeComponent(mostRecentComponent);
			environmentElements = new ArrayList<>(FIXED_COMPLETIONS.get("operators"));
			if (collectionScopes.contains(key)) {
				environmentElements.addAll(createFieldKeyElements(key));
			}
		} else {
			addCollectionMembers(collectionScopes, environment);
			boolean environmentContainsKey = environment.containsKey(key);
			boolean fixedCompletionsContainsKey = FIXED_COMPLETIONS.containsKey(key);
			if (!environmentContainsKey && !fixedCompletionsContainsKey) {
				String funcCallText = keyComponents != null && !keyComponents.isEmpty() ? keyComponents.get(keyComponents.size() - 1) : null;
				boolean isFuncCall = funcCallText != null && funcCallText.endsWith("()");
				if (isFuncCall) {
					Set<String> types = getTypes(keyComponents, collectionScopes);
					environmentElements = new ArrayList<>();
					for (String type : types) {
						if (FIXED_COMPLETIONS.containsKey(type)) {
							environmentElements.addAll(FIXED_COMPLETIONS.get(type));
						}
					}
				}
			} else {
				List<EnvironmentElement> ee = environmentContainsKey ? environment.get(key) : null;
				List<EnvironmentElement> fc = fixedCompletionsContainsKey ? FIXED_COMPLETIONS.get(key) : null;
				environmentElements = new ArrayList<>((ee == null ? 0 : ee.size()) + (fc == null ? 0 : fc.size()));
				if (ee != null) {
					environmentElements.addAll(ee);
				}
				if (fc != null) {
					if (ee == null) {
						environmentElements.addAll(fc);
					} else {
						Map<String, EnvironmentElement> fcs = new HashMap<>();
						for (EnvironmentElement f : fc) {
							fcs.put(f.getName(), f);
						}
						List<EnvironmentElement> wovenEnvironmentElements = new ArrayList<>(environmentElements.size());
						wovenEnvironmentElements.addAll(environmentElements.stream().map(e -> fcs.containsKey(e.getName()) ? fcs.get(e.getName()) : e).collect(Collectors.toList()));
						environmentElements = wovenEnvironmentElements;
					}
				}
			}
		}

		List<ICompletionProposal> proposals = new ArrayList<>();
		Map<ICompletionProposal, String> proposalElementNames = new HashMap<>();
		Map<ICompletionProposal, String> proposalElementTypes = new HashMap<>();

		AutoCompleteSelector autoCompleteSelector = new AutoCompleteSelector(mostRecentComponent);
		if (environmentElements != null && !environmentElements.isEmpty()) {
			for (EnvironmentElement environmentElement : environmentElements) {
				String name = environmentElement.getName();
				String matchName = "function".equals(environmentElement.getType()) ? name + "(" : name; // to distinguish a(b) from a and ab
				if (!autoCompleteSelector.isMatchingCompletion(matchName)) {
					continue;
				}
				String type = environmentElement.getType();
				StringBuilder replacement = new StringBuilder(name);
				Optional<Document> functionDescription = Optional.empty();
				StringBuilder display;
				if ("function".equals(type)) {
					String trimmedSig = Strings.nullToEmpty(environmentElement.getFunctionSignature()).trim();
					boolean hasSignature = !trimmedSig.isEmpty();
					display = hasSignature ? new StringBuilder(" ").append(trimmedSig).append(' ') : new StringBuilder(" ").append(environmentElement.getName()).append("( ");
					replacement.append(hasSignature && trimmedSig.endsWith("()") ? "()" : "(");
					functionDescription = environmentElement.getFunctionDescription();
				} else {
					display = new StringBuilder(" ").append(environmentElement.getName());
				}
				int squareBracketNotationReplacementOffsetAdjustment = 0;
				String rep = replacement.toString();
				if ("collection".equals(type) && !JavaScript.isValidJavaScriptVariableName(name)) {
					rep = '[' + JavaScript.convertToObjectIndexValue(rep) + ']';
					squareBracketNotationReplacementOffsetAdjustment = 1;
				}
				if ("fieldKey".equals(type) && name.indexOf('.') >= 0) {
					boolean startsWithDoubleQuote = originalMostRecentComponent.matches(".*\\{\\s*\"[^\"\\s]*$")
							|| originalMostRecentComponent.matches(".*\\{.*,\\s*\"[^\"\\s]*$");
					boolean startsWithSingleQuote = originalMostRecentComponent.matches(".*\\{\\s*'[^'\\s]*$")
							|| originalMostRecentComponent.matches(".*\\{.*,\\s*'[^'\\s]*$");
					String quote = (startsWithDoubleQuote ? "\"" : (startsWithSingleQuote ? "'" : "\""));
					rep = (!(startsWithDoubleQuote || startsWithSingleQuote) ? quote : "") + rep + quote;
				}

				Image image = ("root".equals(key) && ImmutableSet.of("db", "rs", "sh").contains(rep)) ? DATABASE_TYPE_IMAGE
						: "collection".equals(type) ? COLLECTION_TYPE_IMAGE
								: "helper".equals(type) ? HELPER_TYPE_IMAGE
										: "object".equals(type) ? OBJECT_TYPE_IMAGE
												: "function".equals(type) ? FUNCTION_NO_PARAMS_TYPE_IMAGE
														: OTHER_TYPE_IMAGE;

				CompletionProposal proposal = new CompletionProposal(rep, Math.max(0, offset - mostRecentComponent.length() - squareBracketNotationReplacementOffsetAdjustment),
						mostRecentComponent.length() + squareBracketNotationReplacementOffsetAdjustment, rep.length(),
						image,
						display.toString(),
						null/* contextInformation */,
						functionDescription.isPresent() ? functionDescription.get().toJson() : InlineHelp.NO_HELP_AVAILABLE_TOKEN);
				proposals.add(proposal);
				proposalElementNames.put(proposal, name);
				proposalElementTypes.put(proposal, type);
			}
		} else {
			Logger.debug("No env matches key '" + key + "'.");
		}

		// sort

		if (proposals.size() > 1) {
			Collections.sort(proposals, createCompletionComparator(proposalElementNames, proposalElementTypes, autoCompleteSelector));
		}

		return proposals.toArray(new ICompletionProposal[proposals.size()]);
	}

	private Set<String> getTypes(List<String> keyComponents, Set<String> collectionScopes) {
		if (keyComponents.isEmpty()) {
			return ImmutableSet.of();
		}
		List<String> kcs = keyComponents.subList(0, keyComponents.size() - 1);
		String mostRecentComponent = keyComponents.get(keyComponents.size() - 1);
		if (kcs.size() == 1 && ("root".equals(kcs.get(0))) && "db".equals(mostRecentComponent)) {
			return ImmutableSet.of("database");
		}
		if (kcs.size() == 2 && collectionScopes.contains(Joiner.on('.').join(kcs.get(0), kcs.get(1), mostRecentComponent))) {
			return ImmutableSet.of("collection");
		}
		Set<String> types = getTypes(kcs, collectionScopes);
		if (types.isEmpty()) {
			return types;
		}
		for (String type : types) {
			if (RETURN_TYPES.containsKey(type) && RETURN_TYPES.get(type).containsKey(mostRecentComponent)) {
				return RETURN_TYPES.get(type).get(mostRecentComponent);
			}
		}
		return ImmutableSet.of();
	}

	protected abstract ImmutableList<EnvironmentElement> doCreateFieldKeyElements(String collection);

	private List<EnvironmentElement> createFieldKeyElements(String collectionScope) {
		String s = Strings.nullToEmpty(collectionScope);
		int lastDotIdx = s.lastIndexOf('.');
		if (lastDotIdx < 0 || lastDotIdx >= s.length() - 1) {
			return new ArrayList<>();
		}
		String collection = s.substring(lastDotIdx + 1);
		return new ArrayList<>(doCreateFieldKeyElements(collection));
	}

	private boolean isInFieldKeyScope(String keyComponent) {
		String s = StringHelpers.removeWhitespace(Strings.nullToEmpty(keyComponent));
		return s.matches("^.*\\{[^:]*$") || s.matches("^.*\\{.*,.*[^:]*$");
	}

	private String convertFieldKeyScopeComponent(String mostRecentComponent) {
		String s = Strings.nullToEmpty(mostRecentComponent);
		int openingBraceIdx = s.lastIndexOf('{');
		if (openingBraceIdx < 0 || openingBraceIdx >= s.length()) {
			return s;
		}
		s = s.substring(openingBraceIdx + 1);
		s = StringHelpers.trimLeft(s);
		List<String> split = JavaScript.split(",", s);
		s = split.isEmpty() ? "" : StringHelpers.trimLeft(split.get(split.size() - 1));
		return s.length() < 1 || (s.charAt(0) != '"' && s.charAt(0) != '\'') ? s : s.substring(1);
	}

	private boolean isFunctionCall(String keyComponent) {
		if (!keyComponent.endsWith(")")) {
			return false;
		}
		return Strings.nullToEmpty(keyComponent).matches("^[_$a-zA-Z\\xA0-\\uFFFF][_$a-zA-Z0-9\\xA0-\\uFFFF]*\\(.*");
	}

	private String convertFunctionCall(String keyComponent) {
		String s = Strings.nullToEmpty(keyComponent);
		int openingBraceIdx = s.indexOf('(');
		if (openingBraceIdx < 0) {
			return s;
		}
		return s.substring(0, openingBraceIdx) + "()";
	}

	private Comparator<ICompletionProposal> createCompletionComparator(Map<ICompletionProposal, String> proposalElementNames, Map<ICompletionProposal, String> proposalElementTypes,
			AutoCompleteSelector autoCompleteSelector) {
		return (lhs, rhs) -> {
			String lhsName = proposalElementNames.containsKey(lhs) ? Strings.nullToEmpty(proposalElementNames.get(lhs)) : "";
			String rhsName = proposalElementNames.containsKey(rhs) ? Strings.nullToEmpty(proposalElementNames.get(rhs)) : "";
			String lowerCaseLhsName = lhsName.toLowerCase();
			String lowerCaseRhsName = rhsName.toLowerCase();
			for (Pattern matchPattern : autoCompleteSelector.getMatchPatterns()) {
				boolean lhsMatches = matchPattern.matcher(lhsName).matches();
				boolean rhsMatches = matchPattern.matcher(rhsName).matches();
				boolean lowerCaseLhsMatches = matchPattern.matcher(lowerCaseLhsName).matches();
				boolean lowerCaseRhsMatches = matchPattern.matcher(lowerCaseRhsName).matches();
				if (lhsMatches && !rhsMatches) {
					return -1;
				}
				if (lowerCaseLhsMatches && !lowerCaseRhsMatches) {
					return -1;
				}
				if (!lhsMatches && rhsMatches) {
					return 1;
				}
				if (!lowerCaseLhsMatches && lowerCaseRhsMatches) {
					return 1;
				}
			}
			String lhsType = proposalElementTypes.containsKey(lhs) ? proposalElementTypes.get(lhs) : "";
			String rhsType = proposalElementTypes.containsKey(rhs) ? proposalElementTypes.get(rhs) : "";
			if ("collection".equals(lhsType) && !"collection".equals(rhsType)) {
				return -1;
			}
			if (!"collection".equals(lhsType) && "collection".equals(rhsType)) {
				return 1;
			}
			return Strings.nullToEmpty(lhs.getDisplayString()).compareToIgnoreCase(Strings.nullToEmpty(rhs.getDisplayString()));
		};
	}

	private boolean isSquareBracketsNotation(String component) {
		return component.startsWith("db['") && component.endsWith("']") || component.startsWith("db[\"") && component.endsWith("\"]");
	}

	private String convertFromSquareBracketsNotation(String component) {
		return "db." + component.substring(4, component.length() - 2);
	}

	private Set<String> getCollectionScopes(Map<String, List<EnvironmentElement>> environment) {
		Set<String> result = new HashSet<>();
		for (Map.Entry<String, List<EnvironmentElement>> entry : environment.entrySet()) {
			String scope = entry.getKey();
			result.addAll(entry.getValue().stream().filter(element -> "collection".equals(element.getType())).map(element -> scope + "." + element.getName()).collect(Collectors.toList()));
		}
		return result;
	}

	private void addCollectionMembers(Set<String> collectionScopes, Map<String, List<EnvironmentElement>> environment) {
		for (String collectionScope : collectionScopes) {
			environment.put(collectionScope, FIXED_COMPLETIONS.get("collection"));
		}
	}

}
