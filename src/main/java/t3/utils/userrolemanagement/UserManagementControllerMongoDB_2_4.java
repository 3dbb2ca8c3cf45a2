/*
 * Manages users and roles through MongoDB's legacy per-database system.users collection, where
 * each user is a document with a user name, a roles array of plain role names and optional
 * customData. Each read or write runs as an UpdateCommand that CommandDispatcher hands to the
 * given executor, paired with a UiUpdater that calls the success or failure callback depending on
 * whether its errMsg is empty. Built-in roles come from a fixed list rather than from the server.
 * Batch operations record the user in progress and the users already finished, so a failure
 * reports partial progress and the user that failed.
 */
package t3.utils.userrolemanagement;

import com.google.common.base.Function;
import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.DB;
import com.mongodb.DBCollection;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;
import com.mongodb.MongoClient;
import com.mongodb.WriteConcern;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import org.bson.types.BasicBSONList;

import t3.utils.TriConsumer;
import t3.utils.connman.Connection;
import t3.utils.docsview.AsyncUiExecutor;
import t3.utils.document.Document;
import t3.utils.export.ExportFormat;
import t3.utils.json.JsonParseException;
import t3.utils.mongodb.MongoConverter;
import t3.utils.mongodb.commanddispatcher.CommandDispatcher;
import t3.utils.mongodb.commanddispatcher.UiUpdater;
import t3.utils.mongodb.commanddispatcher.UpdateCommand;
import t3.utils.mongodb.json.parser.JsonParserMongoDB;
import t3.utils.userrolemanagement.containers.Role;
import t3.utils.userrolemanagement.containers.User;
import t3.utils.userrolemanagement.containers.UserList;

public class UserManagementControllerMongoDB_2_4 implements UserManagementController {
	/**
	 * Collection holding one document per user in each database; every direct document read or
	 * write in this class targets it.
	 */
	private static final String SYSTEM_USERS = "system.users";

	@Override
	public void getRoles(
			Connection connection, String databaseName, boolean showBuiltIn, boolean showPrivileges,
			Function<List<Role>, ?> successCallback, Function<String, ?> failureCallback)
	{
		ArrayList<Role> roles = new ArrayList<>();
		// The "$external" database gets no roles at all; success is called at once with the empty
		// list. Like the rest of this method, this runs synchronously without contacting the
		// server.
		if ("$external".equals(databaseName)) {
			successCallback.apply(roles);
			return;
		}

		// built-in roles
		roles.add(new Role("read", databaseName));
		roles.add(new Role("readWrite", databaseName));
		roles.add(new Role("dbAdmin", databaseName));
		roles.add(new Role("userAdmin", databaseName));

		// The admin database adds five cluster-wide roles, so admin yields nine built-in roles and
		// any other database four.
		if ("admin".equals(databaseName)) {
			roles.add(new Role("clusterAdmin", databaseName));
			roles.add(new Role("readAnyDatabase", databaseName));
			roles.add(new Role("readWriteAnyDatabase", databaseName));
			roles.add(new Role("userAdminAnyDatabase", databaseName));
			roles.add(new Role("dbAdminAnyDatabase", databaseName));
		}

		// All listed roles are fixed names, so each is marked BUILTIN.
		for (Role role : roles) {
			role.setRoleType(Role.RoleTypes.BUILTIN);
		}

		successCallback.apply(roles);
	}

	/**
	 * Runs synchronously on the calling thread, so callers invoke it inside an UpdateCommand.
	 * Every user and role it builds is tagged with databaseName.
	 */
	private UserList _getUsers(DB db, String databaseName) {
		UserList userList = new UserList();

		DBCollection systemUsers = db.getCollection(SYSTEM_USERS);
		DBCursor userCursor = systemUsers.find();
		while (userCursor.hasNext()) {
			DBObject rawUser = userCursor.next();

			// Documents whose user field is missing or not a string are skipped entirely rather
			// than failing the listing.
			if (!(rawUser.get("user") instanceof String)) {
				continue;
			}

			User user = new User((String) rawUser.get("user"), databaseName);
			userList.addUser(user);

			// Only string elements of a roles list become roles; any other shape of roles leaves
			// the user with no roles.
			Object oRoles = rawUser.get("roles");
			if (oRoles instanceof BasicBSONList) {
				BasicBSONList rolesList = (BasicBSONList)oRoles;
				for (Object o : rolesList) {
					if (o instanceof String) {
						user.grantRole(new Role((String)o, databaseName));
					}
				}
			}
			// Custom data is set only when stored as a document; otherwise the user's custom data
			// stays unset.
			if (rawUser.get("customData") instanceof DBObject) {
				user.setCustomData(MongoConverter.convertToDocument((DBObject) rawUser.get("customData"), ""));
			}
		}

		return userList;
	}

	@Override
	public void getUsers(
			final Connection connection,
			final String databaseName,
			final Function<UserList, ?> successCallback,
			final Function<String, ?> failureCallback,
			AsyncUiExecutor executor)
	{
		// Created on the calling thread and filled by the command through copyFrom, so the
		// UiUpdater hands out this same object. On failure only errMsg is passed on.
		final UserList userList = new UserList();

		UpdateCommand updateCommand = new UpdateCommand() {
			@Override
			public void run() {
				MongoClient client = (MongoClient) connection.getClient();
				DB db = client.getDB(databaseName);

				userList.copyFrom(_getUsers(db, databaseName));
			}
		};

		UiUpdater uiUpdater = new UiUpdater() {
			@Override
			public void run() {
				if (errMsg.isEmpty()) {
					successCallback.apply(userList);
				} else {
					failureCallback.apply(errMsg);
				}
			}
		};

		CommandDispatcher.runCommand(updateCommand, executor, uiUpdater);
	}

	@Override
	public void addUser(
			Connection connection,
			String databaseName,
			User user,
			Function<User, ?> successCallback,
			Function<String, ?> failureCallback,
			AsyncUiExecutor executor)
	{
		// Adding is an update whose original name equals the new name, so the final rename step
		// never removes anyone.
		_updateUser(connection, databaseName, user, user.getName(), successCallback, failureCallback, executor);
	}

	private void _updateUser(
			Connection connection,
			String databaseName,
			User user,
			String originalUserName,
			Function<User, ?> successCallback,
			Function<String, ?> failureCallback,
			AsyncUiExecutor executor)
	{
		// Role names are captured now, before the command runs. Name, password and custom data are
		// read later, inside the command.
		final BasicDBList rawRoles = new BasicDBList();
		for (Role role : user.getRoles()) {
			rawRoles.add(role.getName());
		}

		UpdateCommand updateCommand = new UpdateCommand() {
			@Override
			public void run() {
				MongoClient client = (MongoClient) connection.getClient();
				DB db = client.getDB(databaseName);
				DBCollection systemUsers = db.getCollection(SYSTEM_USERS);

				// Remove the roles of the existing user
				DBObject rawUser = systemUsers.findOne(new BasicDBObject("user", originalUserName));
				// A missing original user simply skips the role-stripping step, as when adding a
				// new user.
				if (rawUser != null) {
					rawUser.removeField("roles");
					systemUsers.save(rawUser, WriteConcern.ACKNOWLEDGED);
				}

				// Creates or updates the user document for the new name with its password. A null
				// password throws here, before any roles are written.
				db.addUser(user.getName(), user.getPwd().toCharArray());

				// then add with roles and custom data
				rawUser = systemUsers.findOne(new BasicDBObject("user", user.getName()));
				// The document is reread by the new name. The readOnly flag is dropped and
				// replaced by the roles array and converted custom data.
				if (rawUser != null) {
					rawUser.removeField("readOnly");
					rawUser.put("customData", MongoConverter.convertToDBObject(user.getCustomData()));
					rawUser.put("roles", rawRoles);
					systemUsers.save(rawUser, WriteConcern.ACKNOWLEDGED);
				}
				// On a rename from A to B, B is fully written before A is removed, so a failure in
				// between leaves both users present.
				if (!originalUserName.equals(user.getName())) {
					db.removeUser(originalUserName);
				}
			}
		};

		UiUpdater uiUpdater = new UiUpdater() {
			@Override
			public void run() {
				if (errMsg.isEmpty()) {
					// Success passes back the caller's User object, not a copy reread from the
					// server.
					successCallback.apply(user);
				} else {
					failureCallback.apply(errMsg);
				}
			}
		};

		CommandDispatcher.runCommand(updateCommand, executor, uiUpdater);
	}

	@Override
	public void updateUser(
			Connection connection,
			String databaseName,
			User user,
			String originalUserName,
			Function<User, ?> successCallback,
			Function<String, ?> failureCallback,
			AsyncUiExecutor executor)
	{
		_updateUser(connection, databaseName, user, originalUserName, successCallback, failureCallback, executor);
	}

	@Override
	public void dropUsers(
			Connection connection,
			String databaseName,
			final List<User> users,
			Consumer<List<User>> successCallback,
			final TriConsumer<List<User>, User, String> failureCallback,
			AsyncUiExecutor executor)
	{
		// One-element array so the anonymous command can assign it; it ends up holding the user
		// being removed when a failure stops the loop.
		final User[] lastUser = { null };
		final List<User> droppedUsers = new ArrayList<>();

		UpdateCommand updateCommand = new UpdateCommand() {
			@Override
			public void run() {
				MongoClient client = (MongoClient) connection.getClient();
				DB db = client.getDB(databaseName);

				// Users are removed in list order, and a failure ends the loop. For [a, b, c]
				// failing on b, the failure callback gets dropped [a] and user b.
				for (User user : users) {
					lastUser[0] = user;
					db.removeUser(user.getName());
					droppedUsers.add(user);
				}
			}
		};

		UiUpdater uiUpdater = new UiUpdater() {
			@Override
			public void run() {
				if (errMsg.isEmpty()) {
					successCallback.accept(droppedUsers);
				} else {
					failureCallback.accept(droppedUsers, lastUser[0], errMsg);
				}
			}
		};

		CommandDispatcher.runCommand(updateCommand, executor, uiUpdater);
	}

	/**
	 * Merges role names into the user's roles array without duplicates. A missing or non-list
	 * roles field starts a new list that replaces it. A user with no document is skipped silently,
	 * and grantRoles still counts it as successful.
	 */
	private static void _grantRoles(DB db, User user, List<Role> roles) {
		DBCollection systemUsers = db.getCollection(SYSTEM_USERS);
		DBObject rawUser = systemUsers.findOne(new BasicDBObject("user", user.getName()));
		if (rawUser != null) {
			Object oRoles = rawUser.get("roles");
			BasicBSONList roleList;
			if (oRoles instanceof BasicBSONList) {
				roleList = (BasicBSONList) oRoles;
			} else {
				roleList = new BasicDBList();
			}
			// Existing [read] granted read and dbAdmin becomes [read, dbAdmin].
			for (Role role : roles) {
				if (!roleList.contains(role.getName())) {
					roleList.add(role.getName());
				}
			}
			rawUser.put("roles", roleList);
			systemUsers.save(rawUser, WriteConcern.ACKNOWLEDGED);
		}
	}

	@Override
	public void grantRoles(
			Connection connection,
			final List<User> users,
			final List<Role> roles,
			Consumer<List<User>> successCallback,
			final TriConsumer<List<User>, User, String> failureCallback,
			AsyncUiExecutor executor)
	{
        final ArrayList<User> successfulUsers = new ArrayList<>();
        final User[] lastUser = { null };
        UpdateCommand updateCommand = new UpdateCommand() {
            @Override
            public void run() {
                MongoClient client = (MongoClient) connection.getClient();
                for (User user : users) {
                    // Each user's own database is used, so one call can span several databases.
                    DB db = client.getDB(user.getDatabase());

                    lastUser[0] = user;
                    _grantRoles(db, user, roles);
                    successfulUsers.add(user);
                }
            }
        };

        final UiUpdater uiUpdater = new UiUpdater() {
            @Override
            public void run() {
                // In-memory users are updated only here, and only those whose write finished, so
                // they match the server even after a partial failure.
                for (User user : successfulUsers) {
                    user.addRoles(roles);
                }
                if (errMsg.isEmpty()) {
                    successCallback.accept(successfulUsers);
                } else {
                    failureCallback.accept(successfulUsers, lastUser[0], errMsg);
                }
            }
        };
        CommandDispatcher.runCommand(updateCommand, executor, uiUpdater);
	}

	/**
	 * Removes each revoked name from the roles list. Users with no document or no list-valued
	 * roles field are left unchanged.
	 */
	private void _revokeRoles(DB db, User user, List<Role> toBeRevoked) {
		DBCollection systemUsers = db.getCollection(SYSTEM_USERS);
		DBObject rawUser = systemUsers.findOne(new BasicDBObject("user", user.getName()));
		if (rawUser == null) {
			return;
		}
		Object oRoles = rawUser.get("roles");
		if (oRoles instanceof BasicBSONList) {
			BasicBSONList rawRoles = (BasicBSONList) oRoles;

			for (Role role : toBeRevoked) {
				rawRoles.remove(role.getName());
			}

			rawUser.put("roles", rawRoles);
			systemUsers.save(rawUser, WriteConcern.ACKNOWLEDGED);
		}
	}

	@Override
	public void revokeRoles(
			Connection connection,
			final Map<User, List<Role>> userRoles,
			Consumer<List<User>> successCallback,
			final TriConsumer<List<User>, User, String> failureCallback,
			AsyncUiExecutor executor)
	{
		final List<User> revokedUsers = new ArrayList<>();
		final User[] lastUser = { null };
		UpdateCommand updateCommand = new UpdateCommand() {
			@Override
			public void run() {
				MongoClient client = (MongoClient) connection.getClient();
				// Processing follows the map's key order. The later lookups by user depend on User
				// keys keeping a stable equality and hash.
				for (User user : userRoles.keySet()) {
					DB db = client.getDB(user.getDatabase());

					lastUser[0] = user;
					List<Role> revokedRoles = userRoles.get(user);
					_revokeRoles(db, user, revokedRoles);
					revokedUsers.add(user);
				}
			}
		};

		final UiUpdater uiUpdater = new UiUpdater() {
			@Override
			public void run() {
				// Local role removal happens only for users whose server write completed,
				// mirroring the grant path.
				for (User revokedUser : revokedUsers) {
					revokedUser.revokeRoles(userRoles.get(revokedUser));
				}
				if (errMsg.isEmpty()) {
					successCallback.accept(revokedUsers);
				} else {
					failureCallback.accept(revokedUsers, lastUser[0], errMsg);
				}
			}
		};
		CommandDispatcher.runCommand(updateCommand, executor, uiUpdater);
	}

	@Override
	public String getCustomDataJson(User user) {
		Document customData = user.getCustomData();
		// Null custom data yields the text of an empty JSON object instead of serializing null.
		if (customData == null) {
			return "{\n}";
		}
		return new MongoConverter().getSerializer(ExportFormat.JSON_SIMPLE_MULTILINE).serialize(user.getCustomData()).text;
	}

	@Override
	public void getGrantees(
			Connection connection,
			final Role role,
			final boolean scanAllDBs,
			Consumer<List<User>> successCallback,
			BiConsumer<List<User>, String> failureCallback,
			AsyncUiExecutor executor)
	{
		final List<User> grantees = new ArrayList<>();
		UpdateCommand updateCommand = new UpdateCommand() {
			@Override
			public void run() {
				MongoClient client = (MongoClient) connection.getClient();

				// With scanAllDBs every database name from the connection is read; otherwise only
				// the role's own database is read.
				List<String> databases;
				if (scanAllDBs) {
					databases = connection.getDatabaseNames();
				} else {
					databases = new ArrayList<>();
					databases.add(role.getDatabase());
				}

				// Each database is listed through _getUsers, and matching users accumulate in scan
				// order. On failure, the grantees found so far go to the failure callback.
				for (String databaseName : databases) {
					DB db = client.getDB(databaseName);
					UserList userList = _getUsers(db, databaseName);

					for (User user : userList.getUsers()) {
						if (user.hasRole(role)) {
							grantees.add(user);
						}
					}
				}
			}
		};

		UiUpdater uiUpdater = new UiUpdater() {
			@Override
			public void run() {
				if (errMsg.isEmpty()) {
					successCallback.accept(grantees);
				} else {
					failureCallback.accept(grantees, errMsg);
				}
			}
		};
		CommandDispatcher.runCommand(updateCommand, executor, uiUpdater);
	}

	@Override
	public Document validateCustomData(String json) throws JsonParseException {
		// Parse errors propagate to the caller as JsonParseException. A successful parse is
		// converted into a Document starting from an empty path.
		BasicDBObject dbObj = new JsonParserMongoDB().parse(json, true);
		return MongoConverter.convertToDocument(dbObj, "");
	}
}
