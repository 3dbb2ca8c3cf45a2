package t3.utils.workbench.shellobjects;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * One method call of a shell chain, e.g. sort({a: 1}), with its evaluated argument values.
 */
public class ShellMethodCall {

    private final String methodName;
    private final List<Object> argumentValues;

    /**
     * A null array means no arguments.
     */
    public ShellMethodCall(String methodName, Object[] argumentValues) {
        this.methodName = methodName;
        this.argumentValues = argumentValues == null
                ? Collections.emptyList()
                : Collections.unmodifiableList(Arrays.asList(argumentValues));
    }

    public String getMethodName() {
        return methodName;
    }

    public List<Object> getArgumentValues() {
        return argumentValues;
    }

    @Override
    public String toString() {
        return "ShellMethodCall{" +
               "methodName='" + methodName + '\'' +
               ", argumentValues=" + argumentValues +
               '}';
    }
}
