package t3.utils.userrolemanagement;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.eclipse.swt.SWT;

import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.junit.jupiter.api.Test;

import stubs.mongod.StandInMongod;
import t3.utils.connman.Connection;
import t3.utils.connman.ConnectionInfo;
import t3.utils.connman.ConnectionManager;
import t3.utils.connman.ServerDescription.DBServerDescription;
import t3.utils.connman.mongodb.ConnectionManagerMongo;
import t3.utils.userrolemanagement.containers.Role;
import t3.utils.userrolemanagement.containers.User;

/**
 * The users screen lists the users and the roles to grant through the controller for the server's
 * version: the 2.4 one offers the four database roles, the server's rolesInfo also dbOwner; the
 * users holding a selected role are listed.
 */
class UserManagementViewTest {

    /**
     * Searches depth-first in child order, and returns a child of the wanted type without
     * searching inside it. The get(0) and get(1) lookups below rely on this order.
     */
    private static <T extends Control> List<T> find(Composite parent, Class<T> type) {
        List<T> found = new ArrayList<>();
        for (Control child : parent.getChildren()) {
            if (type.isInstance(child)) {
                found.add(type.cast(child));
            } else if (child instanceof Composite) {
                found.addAll(find((Composite) child, type));
            }
        }
        return found;
    }

    @Test
    void listsUsersRolesAndGranteesThroughTheControllerForTheServersVersion() throws Exception {
        ConnectionManager manager = new ConnectionManagerMongo();
        Display display = Display.getDefault();
        for (boolean version24 : new boolean[] { true, false }) {
            StandInMongod mongod = new StandInMongod(version24);
            ConnectionInfo info = new ConnectionInfo();
            info.setServerDescriptionList(List.of(new DBServerDescription("127.0.0.1", mongod.start(0).getPort())));
            Connection connection = manager.openConnection(info, null, null);
            UserManagementController controller = version24 ? new UserManagementControllerMongoDB_2_4() : new UserManagementControllerMongoDB_2_6();
            for (String name : new String[] { "ann", "bob", "cid" }) {
                User user = new User(name, "shop");
                user.setPwd("pw");
                // cid gets readWrite while ann and bob get read, which makes "ann, bob" the
                // expected holders of read.
                user.grantRole(new Role(name.equals("cid") ? "readWrite" : "read", "shop"));
                CompletableFuture<User> added = new CompletableFuture<>();
                // A failure completes the future with an AssertionError, so the get below throws
                // and fails the test. The last argument runs each task it receives at once, on the
                // thread that passes it.
                controller.addUser(connection, "shop", user, added::complete, e -> added.completeExceptionally(new AssertionError(e)), Runnable::run);
                // Each user must be stored before the view opens; this waits at most 10 s per
                // user.
                added.get(10, TimeUnit.SECONDS);
            }
            Shell shell = new Shell(display);
            UserManagementView view = new UserManagementView(shell, connection, "shop");
            Table users = find(view, Table.class).get(0);
            org.eclipse.swt.widgets.List roles = find(view, org.eclipse.swt.widgets.List.class).get(0);
            // an error dialog would wait for a click: close every window after a while instead
            display.timerExec(20000, () -> List.of(display.getShells()).forEach(Shell::dispose));
            // Both waits share this deadline: 10 s for the lists, then up to end + 10 s for the
            // status.
            long end = System.currentTimeMillis() + 10000;
            while ((users.getItemCount() == 0 || roles.getItemCount() == 0) && System.currentTimeMillis() < end) {
                // readAndDispatch returns false when no event is queued; sleeping then keeps the
                // loop from spinning.
                if (!display.readAndDispatch()) {
                    Thread.sleep(10);
                }
            }
            assertEquals(3, users.getItemCount());
            assertEquals(!version24, List.of(roles.getItems()).contains("dbOwner"), String.join(",", roles.getItems()));

            roles.setSelection(List.of(roles.getItems()).indexOf("read"));
            // notifyListeners sends the Selection event straight to the button's listeners, as a
            // click would, without a real click.
            find(view, Button.class).stream().filter(b -> b.getText().equals("Show Grantees")).findFirst().orElseThrow()
                    .notifyListeners(SWT.Selection, new Event());
            Label status = find(view, Label.class).get(1);
            while (!status.getText().startsWith("Users") && System.currentTimeMillis() < end + 10000) {
                if (!display.readAndDispatch()) {
                    Thread.sleep(10);
                }
            }
            assertEquals("Users holding read: ann, bob", status.getText());
            shell.dispose();
            manager.closeConnection(connection);
            mongod.stop();
        }
    }
}
