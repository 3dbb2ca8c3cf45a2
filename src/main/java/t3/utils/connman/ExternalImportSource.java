package t3.utils.connman;

/**
 * A source of connections saved by another tool, registered with the {@link ConnectionManager}
 * so they can be imported. The sources, and the members their callers use, come with the import
 * of connections from other tools.
 */
public interface ExternalImportSource {
}
