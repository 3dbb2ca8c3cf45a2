package t3.utils.connman;

/**
 * The connections saved by RoboMongo, a source the {@link ConnectionManager} can import from. Only the
 * instance is called for yet: reading the tool's saved connections comes with their import.
 */
public class RoboMongoImportSource implements ExternalImportSource {

    private static final RoboMongoImportSource INSTANCE = new RoboMongoImportSource();

    public static RoboMongoImportSource getInstance() {
        return INSTANCE;
    }
}
