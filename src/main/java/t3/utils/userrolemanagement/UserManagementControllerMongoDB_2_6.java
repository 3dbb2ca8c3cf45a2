/*
 * Talks to MongoDB 2.6 and later through the server's user and role commands. Each public
 * operation puts its server work in the run method of an UpdateCommand and hands it to
 * CommandDispatcher with a UiUpdaterWithSuccess that holds the success and failure callbacks.
 * Results are gathered into lists created before the command, and the callbacks read those lists
 * afterwards. Every command goes through runCommand, so a reply that is not ok becomes an
 * exception and ends the command on the failure path. The static readUsers and readRoles turn
 * usersInfo replies into User and Role objects for getUsers and getGrantees.
 */
package t3.utils.userrolemanagement;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import com.google.common.base.Function;
import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.CommandResult;
import com.mongodb.DB;
import com.mongodb.DBObject;
import com.mongodb.MongoClient;
import com.mongodb.ReadPreference;

import t3.utils.TriConsumer;
import t3.utils.connman.Connection;
import t3.utils.docsview.AsyncUiExecutor;
import t3.utils.document.Document;
import t3.utils.export.ExportFormat;
import t3.utils.json.JsonParseException;
import t3.utils.mongodb.MongoConverter;
import t3.utils.mongodb.commanddispatcher.CommandDispatcher;
import t3.utils.mongodb.commanddispatcher.UiUpdaterWithSuccess;
import t3.utils.mongodb.commanddispatcher.UpdateCommand;
import t3.utils.mongodb.json.parser.JsonParserMongoDB;
import t3.utils.userrolemanagement.containers.Role;
import t3.utils.userrolemanagement.containers.User;
import t3.utils.userrolemanagement.containers.UserList;

/**
 * User management for servers from MongoDB 2.6 on, through the server's user and role commands
 * (usersInfo, rolesInfo, createUser, updateUser, dropUser, grantRolesToUser, revokeRolesFromUser).
 */
public class UserManagementControllerMongoDB_2_6 implements UserManagementController {

    private static DB getDB(Connection connection, String databaseName) {
        // The connection's client is cast to the legacy MongoClient, whose DB handle offers the
        // command API used throughout.
        return ((MongoClient) connection.getClient()).getDB(databaseName);
    }

    /**
     * Runs the command on the primary; a reply that is not ok is thrown as the server's error.
     */
    private static CommandResult runCommand(DB db, BasicDBObject command) {
        // Every command goes to the primary, the reads included.
        CommandResult result = db.command(command, ReadPreference.primary());
        // Throwing here stops the enclosing UpdateCommand at the first failing step, so later
        // steps of a loop are not sent.
        result.throwOnError();
        return result;
    }

    private static BasicDBList toRoleList(List<Role> roles) {
        BasicDBList rawRoles = new BasicDBList();
        for (Role role : roles) {
            // For example, role read in database shop becomes {role: "read", db: "shop"}.
            rawRoles.add(new BasicDBObject("role", role.getName()).append("db", role.getDatabase()));
        }
        return rawRoles;
    }

    private static UserList readUsers(DB db) {
        UserList userList = new UserList();
        // usersInfo: 1 asks for all users of this database; db.getName() is the database used for
        // any user document that names none.
        readUsers(runCommand(db, new BasicDBObject("usersInfo", 1)), db.getName(), userList);
        return userList;
    }

    /**
     * The command runs on the calling thread, as the callers give no executor.
     */
    @Override
    public void getRoles(Connection connection, String databaseName, boolean showBuiltIn, boolean showPrivileges,
            Function<List<Role>, ?> successCallback, Function<String, ?> failureCallback) {
        // The list is filled inside run and read by the success callback, so it has to exist
        // outside the command.
        List<Role> roles = new ArrayList<>();
        UpdateCommand command = new UpdateCommand() {
            @Override
            public void run() {
                // showBuiltinRoles adds the server's predefined roles to the reply; privileges, if
                // asked for, are not read by the loop below.
                CommandResult result = runCommand(getDB(connection, databaseName), new BasicDBObject("rolesInfo", 1)
                        .append("showBuiltinRoles", showBuiltIn).append("showPrivileges", showPrivileges));
                for (Object o : (List<?>) result.get("roles")) {
                    DBObject rawRole = (DBObject) o;
                    Role role = new Role((String) rawRole.get("role"), (String) rawRole.get("db"));
                    // Only an isBuiltin of exactly Boolean true marks the role; otherwise its type
                    // stays null.
                    if (Boolean.TRUE.equals(rawRole.get("isBuiltin"))) {
                        role.setRoleType(Role.RoleTypes.BUILTIN);
                    }
                    roles.add(role);
                }
            }
        };
        // Runnable::run serves as the executor, so the command and both callbacks run one after
        // the other on the calling thread rather than being posted elsewhere.
        CommandDispatcher.prepareCommand(command, Runnable::run,
                new UiUpdaterWithSuccess(() -> successCallback.apply(roles), failureCallback::apply)).run();
    }

    @Override
    public void getUsers(Connection connection, String databaseName, Function<UserList, ?> successCallback,
            Function<String, ?> failureCallback, AsyncUiExecutor executor) {
        // The callbacks capture this object, so the users read on the worker thread are copied
        // into it rather than replacing it.
        UserList userList = new UserList();
        UpdateCommand command = new UpdateCommand() {
            @Override
            public void run() {
                userList.copyFrom(readUsers(getDB(connection, databaseName)));
            }
        };
        CommandDispatcher.runCommand(command, executor,
                new UiUpdaterWithSuccess(() -> successCallback.apply(userList), failureCallback::apply));
    }

    private static void createUser(DB db, User user) {
        BasicDBObject command = new BasicDBObject("createUser", user.getName());
        // A null or empty password leaves pwd out of the command entirely.
        if (user.getPwd() != null && !user.getPwd().isEmpty()) {
            command.append("pwd", user.getPwd());
        }
        // roles is always sent, as an empty array for a user without roles.
        command.append("roles", toRoleList(user.getRoles()));
        if (user.getCustomData() != null) {
            // Custom data is converted from the Document to a DBObject, and left out when null.
            command.append("customData", MongoConverter.convertToDBObject(user.getCustomData()));
        }
        runCommand(db, command);
    }

    @Override
    public void addUser(Connection connection, String databaseName, User user, Function<User, ?> successCallback,
            Function<String, ?> failureCallback, AsyncUiExecutor executor) {
        UpdateCommand command = new UpdateCommand() {
            @Override
            public void run() {
                // The same helper serves updateUser when a user is renamed.
                createUser(getDB(connection, databaseName), user);
            }
        };
        CommandDispatcher.runCommand(command, executor,
                new UiUpdaterWithSuccess(() -> successCallback.apply(user), failureCallback::apply));
    }

    /**
     * A new name creates the user under it and then drops the original one; the server keeps no
     * password it could carry over, so the user must hold one.
     */
    @Override
    public void updateUser(Connection connection, String databaseName, User user, String originalUserName,
            Function<User, ?> successCallback, Function<String, ?> failureCallback, AsyncUiExecutor executor) {
        UpdateCommand command = new UpdateCommand() {
            @Override
            public void run() {
                DB db = getDB(connection, databaseName);
                // Rename path: the new name is created first and the original dropped afterwards.
                // If createUser throws, the original is untouched. If the drop throws, the user
                // exists under both names and the failure callback gets the message.
                if (!user.getName().equals(originalUserName)) {
                    createUser(db, user);
                    runCommand(db, new BasicDBObject("dropUser", originalUserName));
                    return;
                }
                BasicDBObject update = new BasicDBObject("updateUser", user.getName());
                // Without a non-empty password, pwd is omitted and the server keeps the stored
                // one.
                if (user.getPwd() != null && !user.getPwd().isEmpty()) {
                    update.append("pwd", user.getPwd());
                }
                // The list replaces the user's roles as a whole, so a role missing from
                // user.getRoles() is taken away.
                update.append("roles", toRoleList(user.getRoles()));
                if (user.getCustomData() != null) {
                    update.append("customData", MongoConverter.convertToDBObject(user.getCustomData()));
                }
                runCommand(db, update);
            }
        };
        CommandDispatcher.runCommand(command, executor,
                new UiUpdaterWithSuccess(() -> successCallback.apply(user), failureCallback::apply));
    }

    @Override
    public void dropUsers(Connection connection, String databaseName, List<User> users, Consumer<List<User>> successCallback,
            TriConsumer<List<User>, User, String> failureCallback, AsyncUiExecutor executor) {
        List<User> droppedUsers = new ArrayList<>();
        // The one-element array lets the anonymous class record the current user in a variable
        // captured from this method.
        User[] lastUser = { null };
        UpdateCommand command = new UpdateCommand() {
            @Override
            public void run() {
                DB db = getDB(connection, databaseName);
                for (User user : users) {
                    // lastUser is set before the command and droppedUsers extended after it. For
                    // users [a, b, c] where b fails, the callback gets [a], b and the message, and
                    // c is never sent.
                    lastUser[0] = user;
                    runCommand(db, new BasicDBObject("dropUser", user.getName()));
                    droppedUsers.add(user);
                }
            }
        };
        CommandDispatcher.runCommand(command, executor, new UiUpdaterWithSuccess(() -> successCallback.accept(droppedUsers),
                errMsg -> failureCallback.accept(droppedUsers, lastUser[0], errMsg)));
    }

    /**
     * Sends the command for each user in the user's database; the users whose command succeeded
     * get the change on the UI side, also when a later one fails.
     */
    private static void changeRoles(Connection connection, String commandName, Map<User, List<Role>> userRoles,
            Consumer<User> localChange, Consumer<List<User>> successCallback,
            TriConsumer<List<User>, User, String> failureCallback, AsyncUiExecutor executor) {
        List<User> changedUsers = new ArrayList<>();
        User[] lastUser = { null };
        UpdateCommand command = new UpdateCommand() {
            @Override
            public void run() {
                for (Map.Entry<User, List<Role>> entry : userRoles.entrySet()) {
                    lastUser[0] = entry.getKey();
                    // Each command goes to the database of its own user, so one call can change
                    // users from several databases.
                    runCommand(getDB(connection, entry.getKey().getDatabase()),
                            new BasicDBObject(commandName, entry.getKey().getName()).append("roles", toRoleList(entry.getValue())));
                    changedUsers.add(entry.getKey());
                }
            }
        };
        CommandDispatcher.runCommand(command, executor, new UiUpdaterWithSuccess(() -> {
            // localChange runs in the callbacks, only for users whose command succeeded, so the
            // local User objects match the server also after a partial failure.
            changedUsers.forEach(localChange);
            successCallback.accept(changedUsers);
        }, errMsg -> {
            // The users changed before the failure get their local change too, just as on success.
            changedUsers.forEach(localChange);
            failureCallback.accept(changedUsers, lastUser[0], errMsg);
        }));
    }

    @Override
    public void grantRoles(Connection connection, List<User> users, List<Role> roles, Consumer<List<User>> successCallback,
            TriConsumer<List<User>, User, String> failureCallback, AsyncUiExecutor executor) {
        Map<User, List<Role>> userRoles = new LinkedHashMap<>();
        // The LinkedHashMap keeps the order of users, so commands go out in that order; every user
        // maps to the same roles list.
        users.forEach(user -> userRoles.put(user, roles));
        // After the server has granted the roles, addRoles copies the grant onto the local User.
        changeRoles(connection, "grantRolesToUser", userRoles, user -> user.addRoles(roles), successCallback, failureCallback, executor);
    }

    @Override
    public void revokeRoles(Connection connection, Map<User, List<Role>> userRoles, Consumer<List<User>> successCallback,
            TriConsumer<List<User>, User, String> failureCallback, AsyncUiExecutor executor) {
        // Each user locally loses just the roles listed for it in the map.
        changeRoles(connection, "revokeRolesFromUser", userRoles, user -> user.revokeRoles(userRoles.get(user)),
                successCallback, failureCallback, executor);
    }

    @Override
    public String getCustomDataJson(User user) {
        if (user.getCustomData() == null) {
            // Without custom data the result is an empty JSON object spread over two lines.
            return "{\n}";
        }
        // The serializer writes the Document as multi-line JSON, and its text field is the string
        // returned.
        return new MongoConverter().getSerializer(ExportFormat.JSON_SIMPLE_MULTILINE).serialize(user.getCustomData()).text;
    }

    @Override
    public void getGrantees(Connection connection, Role role, boolean scanAllDBs, Consumer<List<User>> successCallback,
            BiConsumer<List<User>, String> failureCallback, AsyncUiExecutor executor) {
        List<User> grantees = new ArrayList<>();
        UpdateCommand command = new UpdateCommand() {
            @Override
            public void run() {
                // With scanAllDBs, every database of the connection is read with one usersInfo
                // command each; otherwise only the role's own database is read.
                List<String> databases = scanAllDBs ? connection.getDatabaseNames() : List.of(role.getDatabase());
                for (String databaseName : databases) {
                    // Grantees come in the order of the databases, then in the order of each
                    // reply.
                    for (User user : readUsers(getDB(connection, databaseName)).getUsers()) {
                        if (user.hasRole(role)) {
                            grantees.add(user);
                        }
                    }
                }
            }
        };
        // On failure, the grantees found in the databases read before the failing one are passed
        // along with the message.
        CommandDispatcher.runCommand(command, executor, new UiUpdaterWithSuccess(() -> successCallback.accept(grantees),
                errMsg -> failureCallback.accept(grantees, errMsg)));
    }

    @Override
    public Document validateCustomData(String json) throws JsonParseException {
        // The parsed JSON becomes a Document; a JsonParseException from malformed text reaches the
        // caller unchanged.
        return MongoConverter.convertToDocument(new JsonParserMongoDB().parse(json, true), "");
    }

    /**
     * Adds the users of a usersInfo reply to the list, with their roles and, when the reply holds
     * them, their inherited roles and custom data.
     *
     * @param db the database the users were asked for; used where a user document names none
     */
    public static void readUsers(CommandResult result, String db, UserList userList) {
        Object users = result.get("users");
        // A reply without a users list leaves userList as it was.
        if (!(users instanceof List)) {
            return;
        }
        for (Object o : (List<?>) users) {
            // Entries that are not documents, or that lack a string user field, are skipped.
            if (!(o instanceof DBObject) || !(((DBObject) o).get("user") instanceof String)) {
                continue;
            }
            DBObject rawUser = (DBObject) o;
            // The user's own db field wins; the database asked for is used only when it is absent.
            String userDb = rawUser.get("db") instanceof String ? (String) rawUser.get("db") : db;
            User user = new User((String) rawUser.get("user"), userDb);
            // Roles without a db of their own fall back to the user's database.
            readRoles(rawUser.get("roles"), userDb).forEach(user::grantRole);
            // Inherited roles are always set, as an empty list when the reply has none.
            user.setInheritedRoles(readRoles(rawUser.get("inheritedRoles"), userDb));
            // Custom data is set only when the reply holds it as a document.
            if (rawUser.get("customData") instanceof DBObject) {
                user.setCustomData(MongoConverter.convertToDocument((DBObject) rawUser.get("customData"), ""));
            }
            userList.addUser(user);
        }
    }

    /**
     * Reads role entries, either documents {role, db} or plain role names in the given database.
     */
    private static List<Role> readRoles(Object rawRoles, String db) {
        List<Role> roles = new ArrayList<>();
        // Anything that is not a list yields an empty list.
        if (rawRoles instanceof List) {
            for (Object rawRole : (List<?>) rawRoles) {
                if (rawRole instanceof DBObject && ((DBObject) rawRole).get("role") instanceof String) {
                    Object roleDb = ((DBObject) rawRole).get("db");
                    // For db shop, the entries ["read", {role: "dbAdmin", db: "admin"}] give
                    // read@shop and dbAdmin@admin; entries of any other form are dropped.
                    roles.add(new Role((String) ((DBObject) rawRole).get("role"), roleDb instanceof String ? (String) roleDb : db));
                } else if (rawRole instanceof String) {
                    roles.add(new Role((String) rawRole, db));
                }
            }
        }
        return roles;
    }
}
