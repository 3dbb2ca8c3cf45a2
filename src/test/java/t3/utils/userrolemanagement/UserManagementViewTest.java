package t3.utils.userrolemanagement;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.junit.jupiter.api.Test;

import stubs.mongod.StandInMongod;
import t3.utils.connman.Connection;
import t3.utils.connman.ConnectionInfo;
import t3.utils.connman.ConnectionManager;
import t3.utils.connman.ServerDescription.DBServerDescription;
import t3.utils.connman.mongodb.ConnectionManagerMongo;

/**
 * The users screen lists the users and the roles to grant through the controller for the server's
 * version: the 2.4 one offers the four database roles, the server's rolesInfo also dbOwner.
 */
class UserManagementViewTest {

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
    void listsUsersAndRolesThroughTheControllerForTheServersVersion() throws Exception {
        ConnectionManager manager = new ConnectionManagerMongo();
        Display display = Display.getDefault();
        for (boolean version24 : new boolean[] { true, false }) {
            StandInMongod mongod = new StandInMongod(version24).createUser("boss", "pw");
            ConnectionInfo info = new ConnectionInfo();
            info.setServerDescriptionList(List.of(new DBServerDescription("127.0.0.1", mongod.start(0).getPort())));
            Connection connection = manager.openConnection(info, null, null);
            Shell shell = new Shell(display);
            UserManagementView view = new UserManagementView(shell, connection, "admin");
            Table users = find(view, Table.class).get(0);
            org.eclipse.swt.widgets.List roles = find(view, org.eclipse.swt.widgets.List.class).get(0);
            // an error dialog would wait for a click: close every window after a while instead
            display.timerExec(20000, () -> List.of(display.getShells()).forEach(Shell::dispose));
            long end = System.currentTimeMillis() + 10000;
            while ((users.getItemCount() == 0 || roles.getItemCount() == 0) && System.currentTimeMillis() < end) {
                if (!display.readAndDispatch()) {
                    Thread.sleep(10);
                }
            }
            assertEquals("boss", users.getItem(0).getText(0));
            assertEquals(!version24, List.of(roles.getItems()).contains("dbOwner"), String.join(",", roles.getItems()));
            shell.dispose();
            manager.closeConnection(connection);
            mongod.stop();
        }
    }
}
