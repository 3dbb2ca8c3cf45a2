package t3.utils;

import java.util.List;
import java.util.Map;

/**
 * Names known to a shell, for auto-completion. Keys are dotted scopes such as "root" (globals),
 * "root.db" (members of db) or "root.db.coll"; values are the elements in that scope.
 */
public interface ShellEnvironment {

	Map<String, List<EnvironmentElement>> getEnvironment();
}
