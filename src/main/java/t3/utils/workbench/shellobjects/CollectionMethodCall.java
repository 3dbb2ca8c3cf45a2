package t3.utils.workbench.shellobjects;

import java.util.List;

/**
 * A method chain called on a collection, e.g. db.test.find({}).sort({a: 1}). The chain is in call
 * order, so its first element is the collection method (find, aggregate).
 */
public class CollectionMethodCall {

    private final String collectionName;
    private final List<ShellMethodCall> methodCallChain;

    public CollectionMethodCall(String collectionName, List<ShellMethodCall> methodCallChain) {
        this.collectionName = collectionName;
        this.methodCallChain = methodCallChain;
    }

    public String getCollectionName() {
        return collectionName;
    }

    public List<ShellMethodCall> getMethodCallChain() {
        return methodCallChain;
    }

    @Override
    public String toString() {
        return "CollectionMethodCall{" +
               "collectionName='" + collectionName + '\'' +
               ", methodCallChain=" + methodCallChain +
               '}';
    }
}
