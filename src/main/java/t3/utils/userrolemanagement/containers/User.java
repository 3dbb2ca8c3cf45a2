package t3.utils.userrolemanagement.containers;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import t3.utils.document.Document;

/**
 * A database user with the roles granted to it and the roles it holds through them.
 */
public class User {

    private final String name;
    private final String database;
    private String pwd;
    private Document customData;
    private final List<Role> roles = new ArrayList<>();
    private final List<Role> inheritedRoles = new ArrayList<>();

    public User(String name, String database) {
        this.name = name;
        this.database = database;
    }

    public String getName() {
        return name;
    }

    public String getDatabase() {
        return database;
    }

    public String getPwd() {
        return pwd;
    }

    public void setPwd(String pwd) {
        this.pwd = pwd;
    }

    public Document getCustomData() {
        return customData;
    }

    public void setCustomData(Document customData) {
        this.customData = customData;
    }

    /**
     * The roles granted to the user directly.
     */
    public List<Role> getRoles() {
        return roles;
    }

    /**
     * All the roles the user holds, directly or through other roles, as the server reports them.
     */
    public List<Role> getInheritedRoles() {
        return inheritedRoles;
    }

    public void setInheritedRoles(List<Role> roles) {
        inheritedRoles.clear();
        inheritedRoles.addAll(roles);
    }

    public void grantRole(Role role) {
        if (!roles.contains(role)) {
            roles.add(role);
        }
    }

    public void addRoles(List<Role> roles) {
        roles.forEach(this::grantRole);
    }

    public void revokeRoles(List<Role> roles) {
        this.roles.removeAll(roles);
    }

    public boolean hasRole(Role role) {
        return roles.contains(role);
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof User)) {
            return false;
        }
        User user = (User) other;
        return Objects.equals(name, user.name) && Objects.equals(database, user.database);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, database);
    }

    @Override
    public String toString() {
        return name + "@" + database;
    }
}
