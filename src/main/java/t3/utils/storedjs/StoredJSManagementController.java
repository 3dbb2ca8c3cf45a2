package t3.utils.storedjs;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Supplier;

import t3.utils.connman.Connection;

/**
 * Manages the functions stored in a database. Each call returns at once; its callbacks run later on
 * the UI thread, and when no executor is at hand the call itself must be made on the UI thread.
 */
public interface StoredJSManagementController {

    /**
     * The collection that holds the stored functions.
     */
    String getJSCollectionName();

    void asyncGetFunctionBody(Connection connection, String databaseName, String functionName,
                              Consumer<String> onSuccess, Consumer<String> onFailure);

    void asyncGetFunctionBodyList(Connection connection, String databaseName, List<String> functionNames,
                                  Consumer<Map<String, String>> onSuccess, Consumer<String> onFailure);

    void asyncRemoveFunctionList(Connection connection, String databaseName, List<String> functionNameList,
                                 Runnable onSuccess, Consumer<String> onFailure);

    void asyncGetFunctionNameList(Connection connection, String databaseName,
                                  BiConsumer<List<String>, Date> onSuccess, Consumer<String> onFailure);

    void asyncFunctionExists(Connection connection, String databaseName, String functionName,
                             Consumer<Boolean> onSuccess, Consumer<String> onFailure);

    void asyncSaveFunction(Connection connection, String databaseName, String functionName, String functionBody,
                           Supplier<Boolean> iShouldOverwrite, Consumer<Boolean> onSuccess, Consumer<String> onFailure);

    void asyncRenameFunction(Connection connection, String databaseName, String functionOldName,
                             String functionNewName, Supplier<Boolean> iShouldOverwrite, Consumer<Boolean> onSuccess,
                             Consumer<String> onFailure);
}
