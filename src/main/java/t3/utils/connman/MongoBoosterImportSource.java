package t3.utils.connman;

/**
 * The connections saved by MongoBooster, a source the {@link ConnectionManager} can import from. Only the
 * instance is called for yet: reading the tool's saved connections comes with their import.
 */
public class MongoBoosterImportSource implements ExternalImportSource {

    private static final MongoBoosterImportSource INSTANCE = new MongoBoosterImportSource();

    public static MongoBoosterImportSource getInstance() {
        return INSTANCE;
    }
}
