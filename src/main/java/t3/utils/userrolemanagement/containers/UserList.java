package t3.utils.userrolemanagement.containers;

import java.util.ArrayList;
import java.util.List;

/**
 * The users read from one or more databases.
 */
public class UserList {

    private final List<User> users = new ArrayList<>();

    public void addUser(User user) {
        users.add(user);
    }

    /**
     * The first user with the given name, or null.
     */
    public User getUser(String name) {
        for (User user : users) {
            if (user.getName().equals(name)) {
                return user;
            }
        }
        return null;
    }

    public List<User> getUsers() {
        return users;
    }

    /**
     * Replaces the users of this list with those of the other.
     */
    public void copyFrom(UserList other) {
        users.clear();
        users.addAll(other.users);
    }
}
