package t3.utils.userrolemanagement;

import java.util.ArrayList;
import java.util.List;

import com.mongodb.CommandResult;
import com.mongodb.DBObject;

import t3.utils.mongodb.MongoConverter;
import t3.utils.userrolemanagement.containers.Role;
import t3.utils.userrolemanagement.containers.User;
import t3.utils.userrolemanagement.containers.UserList;

/**
 * User management for servers from MongoDB 2.6 on, where users are read with the usersInfo command.
 */
public class UserManagementControllerMongoDB_2_6 {

    /**
     * Adds the users of a usersInfo reply to the list, with their roles and, when the reply holds
     * them, their inherited roles and custom data.
     *
     * @param db the database the users were asked for; used where a user document names none
     */
    public static void readUsers(CommandResult result, String db, UserList userList) {
        Object users = result.get("users");
        if (!(users instanceof List)) {
            return;
        }
        for (Object o : (List<?>) users) {
            if (!(o instanceof DBObject) || !(((DBObject) o).get("user") instanceof String)) {
                continue;
            }
            DBObject rawUser = (DBObject) o;
            String userDb = rawUser.get("db") instanceof String ? (String) rawUser.get("db") : db;
            User user = new User((String) rawUser.get("user"), userDb);
            readRoles(rawUser.get("roles"), userDb).forEach(user::grantRole);
            user.setInheritedRoles(readRoles(rawUser.get("inheritedRoles"), userDb));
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
        if (rawRoles instanceof List) {
            for (Object rawRole : (List<?>) rawRoles) {
                if (rawRole instanceof DBObject && ((DBObject) rawRole).get("role") instanceof String) {
                    Object roleDb = ((DBObject) rawRole).get("db");
                    roles.add(new Role((String) ((DBObject) rawRole).get("role"), roleDb instanceof String ? (String) roleDb : db));
                } else if (rawRole instanceof String) {
                    roles.add(new Role((String) rawRole, db));
                }
            }
        }
        return roles;
    }
}
