package t3.utils.connman;

/**
 * The connections saved by MongoVue, a source the {@link ConnectionManager} can import from. Only the
 * instance is called for yet: reading the tool's saved connections comes with their import.
 */
public class MongoVueImportSource implements ExternalImportSource {

    private static final MongoVueImportSource INSTANCE = new MongoVueImportSource();

    public static MongoVueImportSource getInstance() {
        return INSTANCE;
    }
}
