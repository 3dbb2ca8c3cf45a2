package t3.utils.userrolemanagement;

import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import com.google.common.base.Function;

import t3.utils.TriConsumer;
import t3.utils.connman.Connection;
import t3.utils.docsview.AsyncUiExecutor;
import t3.utils.document.Document;
import t3.utils.json.JsonParseException;
import t3.utils.userrolemanagement.containers.Role;
import t3.utils.userrolemanagement.containers.User;
import t3.utils.userrolemanagement.containers.UserList;

/**
 * Reads and changes the users of a database and the roles granted to them, the way the server's
 * version allows. The methods taking an {@link AsyncUiExecutor} run on a worker thread and call
 * back through the executor; a failure reaches the callback as a message.
 */
public interface UserManagementController {

	/**
	 * The roles that can be granted in the database.
	 */
	void getRoles(Connection connection, String databaseName, boolean showBuiltIn, boolean showPrivileges,
			Function<List<Role>, ?> successCallback, Function<String, ?> failureCallback);

	void getUsers(Connection connection, String databaseName, Function<UserList, ?> successCallback,
			Function<String, ?> failureCallback, AsyncUiExecutor executor);

	/**
	 * Creates the user with its password, roles and custom data.
	 */
	void addUser(Connection connection, String databaseName, User user, Function<User, ?> successCallback,
			Function<String, ?> failureCallback, AsyncUiExecutor executor);

	/**
	 * Writes the user's settings to the user saved as originalUserName; a new password only when
	 * the user holds one.
	 */
	void updateUser(Connection connection, String databaseName, User user, String originalUserName,
			Function<User, ?> successCallback, Function<String, ?> failureCallback, AsyncUiExecutor executor);

	/**
	 * On failure the callback gets the users dropped, the user that failed and the message.
	 */
	void dropUsers(Connection connection, String databaseName, List<User> users, Consumer<List<User>> successCallback,
			TriConsumer<List<User>, User, String> failureCallback, AsyncUiExecutor executor);

	void grantRoles(Connection connection, List<User> users, List<Role> roles, Consumer<List<User>> successCallback,
			TriConsumer<List<User>, User, String> failureCallback, AsyncUiExecutor executor);

	void revokeRoles(Connection connection, Map<User, List<Role>> userRoles, Consumer<List<User>> successCallback,
			TriConsumer<List<User>, User, String> failureCallback, AsyncUiExecutor executor);

	/**
	 * The user's custom data as multi-line JSON.
	 */
	String getCustomDataJson(User user);

	/**
	 * The users holding the role, in the role's database or, if asked, in every database.
	 */
	void getGrantees(Connection connection, Role role, boolean scanAllDBs, Consumer<List<User>> successCallback,
			BiConsumer<List<User>, String> failureCallback, AsyncUiExecutor executor);

	/**
	 * The custom data that the JSON text gives.
	 */
	Document validateCustomData(String json) throws JsonParseException;
}
