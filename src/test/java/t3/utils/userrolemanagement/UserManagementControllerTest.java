/*
 * Checks user management through UserManagementControllerMongoDB_2_6 and
 * UserManagementControllerMongoDB_2_4: listing roles, adding users with roles and custom data,
 * updating them, granting and revoking roles, and dropping them. Both servers are started once for
 * the whole class. Each test opens its own admin connection without credentials, and signIn proves
 * a password by opening and then closing a connection as that user. await turns each
 * callback-style call into a blocking one, and every failure callback goes to fail, so the test
 * stops with the server's message.
 */
package t3.utils.userrolemanagement;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.mongod.StandInMongod;
import t3.utils.connman.Connection;
import t3.utils.connman.ConnectionInfo;
import t3.utils.connman.ConnectionManager;
import t3.utils.connman.ConnectionManagerException;
import t3.utils.connman.ServerDescription.DBServerDescription;
import t3.utils.connman.mongodb.ConnectionManagerMongo;
import t3.utils.json.JsonParseException;
import t3.utils.userrolemanagement.containers.Role;
import t3.utils.userrolemanagement.containers.User;

/**
 * Users and roles of a database through the controllers, against the stand-in server as 5.0 and
 * as 2.4.
 */
class UserManagementControllerTest {

    /**
     * Shared by all tests, both to open admin connections and to sign in as the users they create.
     */
    private static final ConnectionManager manager = new ConnectionManagerMongo();
    /**
     * The tests expect these built-in roles of shop to appear in the role lists of both servers.
     */
    private static final Role READ = new Role("read", "shop");
    private static final Role READ_WRITE = new Role("readWrite", "shop");
    private static final Role DB_ADMIN = new Role("dbAdmin", "shop");
    private static StandInMongod mongod;
    private static StandInMongod mongod24;
    private static InetSocketAddress address;
    private static InetSocketAddress address24;

    @BeforeAll
    static void start() {
        mongod = new StandInMongod();
        address = mongod.start(0);
        // Built with true; its address serves the 2.4 test, which checks that this server reports
        // a version below 2.6.
        mongod24 = new StandInMongod(true);
        address24 = mongod24.start(0);
    }

    @AfterAll
    static void stop() {
        mongod.stop();
        mongod24.stop();
    }

    private static Connection open(InetSocketAddress address, String user, String password) throws ConnectionManagerException {
        ConnectionInfo info = new ConnectionInfo();
        info.setServerDescriptionList(List.of(new DBServerDescription(address.getHostString(), address.getPort())));
        // Without a user, the connection is opened with no authentication settings; with one, the
        // credentials are checked against database shop.
        if (user != null) {
            info.setAuthenticationMode(ConnectionInfo.AUTHENTICATION_MODES.NORMAL);
            info.setUserName(user);
            info.setUserPassword(password.toCharArray(), true);
            info.setUserDB("shop");
        }
        return manager.openConnection(info, null, null);
    }

    private static void signIn(InetSocketAddress address, String user, String password) throws ConnectionManagerException {
        // Opening throws ConnectionManagerException on rejected credentials; otherwise the
        // connection is closed right away.
        manager.closeConnection(open(address, user, password));
    }

    /** Runs a call with callbacks and gives what reached the success callback; a failure fails the test. */
    private static <T> T await(Consumer<CompletableFuture<T>> call) throws Exception {
        CompletableFuture<T> result = new CompletableFuture<>();
        call.accept(result);
        // fail completes the future exceptionally, so get throws an ExecutionException wrapping
        // the AssertionError with the message; no callback within 10 seconds gives a
        // TimeoutException.
        return result.get(10, TimeUnit.SECONDS);
    }

    private static <T> boolean fail(CompletableFuture<T> result, String errMsg) {
        // Returns the result of completeExceptionally, which the callers ignore.
        return result.completeExceptionally(new AssertionError(errMsg));
    }

    private static User user(String name, String password, String customData, UserManagementController controller, Role... roles) throws JsonParseException {
        User user = new User(name, "shop");
        user.setPwd(password);
        user.addRoles(List.of(roles));
        // Custom data goes through the controller's own parser, so invalid JSON throws before any
        // server call is made.
        user.setCustomData(controller.validateCustomData(customData));
        return user;
    }

    private static User readUser(UserManagementController controller, Connection connection, String name) throws Exception {
        // getUser(name) yields null when no such user exists, which the checks after drop and
        // rename rely on.
        return UserManagementControllerTest.<User>await(f -> controller.getUsers(connection, "shop",
                users -> f.complete(users.getUser(name)), e -> fail(f, e), Runnable::run));
    }

    @Test
    void managesUsersWithTheUserAndRoleCommands() throws Exception {
        UserManagementController controller = new UserManagementControllerMongoDB_2_6();
        Connection admin = open(address, null, null);
        List<Role> roles = UserManagementControllerTest.<List<Role>>await(f -> controller.getRoles(admin, "shop", true, false, f::complete, e -> fail(f, e)));
        // containsAll is used because the list may hold more roles than these three.
        assertTrue(roles.containsAll(List.of(READ, READ_WRITE, DB_ADMIN)));

        User clerk = user("clerk", "s3cret", "{ \"team\" : \"sales\" }", controller, READ, DB_ADMIN);
        await(f -> controller.addUser(admin, "shop", clerk, f::complete, e -> fail(f, e), Runnable::run));
        User read = readUser(controller, admin, "clerk");
        // Roles come back in the order they were given.
        assertEquals(List.of(READ, DB_ADMIN), read.getRoles());
        assertEquals("sales", read.getCustomData().getField("team").getValue());
        signIn(address, "clerk", "s3cret");
        assertThrows(ConnectionManagerException.class, () -> signIn(address, "clerk", "wrong"));

        // Same name, with a new password and new custom data; the last name argument names the
        // user to change.
        User changed = user("clerk", "n3w", "{ \"team\" : \"ops\" }", controller, READ, DB_ADMIN);
        await(f -> controller.updateUser(admin, "shop", changed, "clerk", f::complete, e -> fail(f, e), Runnable::run));
        assertEquals("ops", readUser(controller, admin, "clerk").getCustomData().getField("team").getValue());
        signIn(address, "clerk", "n3w");
        assertThrows(ConnectionManagerException.class, () -> signIn(address, "clerk", "s3cret"));

        // Grant and revoke act on the User object that was read back and also change its role
        // list, which the next assertion checks before any re-read.
        await(f -> controller.grantRoles(admin, List.of(read), List.of(READ_WRITE), f::complete, (done, user, e) -> fail(f, e), Runnable::run));
        await(f -> controller.revokeRoles(admin, Map.of(read, List.of(DB_ADMIN)), f::complete, (done, user, e) -> fail(f, e), Runnable::run));
        assertEquals(List.of(READ, READ_WRITE), read.getRoles());
        assertEquals(List.of(READ, READ_WRITE), readUser(controller, admin, "clerk").getRoles());

        await(f -> controller.dropUsers(admin, "shop", List.of(read), f::complete, (done, user, e) -> fail(f, e), Runnable::run));
        assertNull(readUser(controller, admin, "clerk"));
        manager.closeConnection(admin);
    }

    @Test
    void reportsInvalidCustomData() {
        JsonParseException ex = assertThrows(JsonParseException.class,
                () -> new UserManagementControllerMongoDB_2_6().validateCustomData("{ \"team\" : }"));
        assertEquals(1, ex.getLine());
    }

    @Test
    void managesUsersOfAVersion24Server() throws Exception {
        UserManagementController controller = new UserManagementControllerMongoDB_2_4();
        Connection admin = open(address24, null, null);
        // Confirms that this server reports a version older than 2.6.
        assertFalse(admin.isVersionOrLater(2, 6));
        List<Role> roles = UserManagementControllerTest.<List<Role>>await(f -> controller.getRoles(admin, "shop", true, false, f::complete, e -> fail(f, e)));
        assertTrue(roles.containsAll(List.of(READ, READ_WRITE, DB_ADMIN)));

        User clerk = user("clerk", "s3cret", "{ \"team\" : \"sales\" }", controller, READ);
        await(f -> controller.addUser(admin, "shop", clerk, f::complete, e -> fail(f, e), Runnable::run));
        User read = readUser(controller, admin, "clerk");
        assertEquals(List.of(READ), read.getRoles());
        assertEquals("sales", read.getCustomData().getField("team").getValue());
        signIn(address24, "clerk", "s3cret");

        await(f -> controller.grantRoles(admin, List.of(read), List.of(READ_WRITE, DB_ADMIN), f::complete, (done, user, e) -> fail(f, e), Runnable::run));
        // After granting two roles and revoking READ, the roles are READ_WRITE and then DB_ADMIN.
        await(f -> controller.revokeRoles(admin, Map.of(read, List.of(READ)), f::complete, (done, user, e) -> fail(f, e), Runnable::run));
        assertEquals(List.of(READ_WRITE, DB_ADMIN), readUser(controller, admin, "clerk").getRoles());

        User renamed = user("cashier", "s3cret", "{ }", controller, READ_WRITE);
        // The new name differs from clerk, so afterwards clerk is gone and cashier exists with
        // READ_WRITE only.
        await(f -> controller.updateUser(admin, "shop", renamed, "clerk", f::complete, e -> fail(f, e), Runnable::run));
        assertNull(readUser(controller, admin, "clerk"));
        assertEquals(List.of(READ_WRITE), readUser(controller, admin, "cashier").getRoles());

        // renamed is dropped directly, without first being read back from the server.
        await(f -> controller.dropUsers(admin, "shop", List.of(renamed), f::complete, (done, user, e) -> fail(f, e), Runnable::run));
        assertNull(readUser(controller, admin, "cashier"));
        manager.closeConnection(admin);
    }
}
