/*
 * Holds a role's name and database; two roles are equal when both match, whatever their type.
 */
package t3.utils.userrolemanagement.containers;

import java.util.Objects;

/**
 * A role, named within its database.
 */
public class Role {

    public enum RoleTypes {
        /**
         * Only built-in roles are marked; the type is null for every other role.
         */
        BUILTIN
    }

    private final String name;
    private final String database;
    private RoleTypes roleType;

    public Role(String name, String database) {
        this.name = name;
        this.database = database;
    }

    public String getName() {
        return name;
    }

    public String getDatabase() {
        return database;
    }

    public void setRoleType(RoleTypes roleType) {
        this.roleType = roleType;
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof Role)) {
            return false;
        }
        Role role = (Role) other;
        // roleType is left out of equality, so a built-in role read from rolesInfo equals the same
        // role read from a user's roles.
        return Objects.equals(name, role.name) && Objects.equals(database, role.database);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, database);
    }

    @Override
    public String toString() {
        // For example read in shop gives read@shop.
        return name + "@" + database;
    }
}
