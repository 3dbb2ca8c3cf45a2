/*
 * Moves values between Java and a script engine by calling named hook functions through an
 * Invocable. It converts incoming arguments and checks their types, emits results, and tests
 * whether a value is a script object. Every hook call goes through invokeHook, which evaluates the
 * bundled bootstrap script when the hook is missing and then retries once.
 */
package t3.utils.workbench.shellobjects;

import com.google.common.io.Resources;

import java.nio.charset.StandardCharsets;
import java.util.Set;

import javax.script.Invocable;

import t3.utils.StringHelpers;

public class WorkbenchUtils {

    /**
     * A unique instance that is equal only to itself, so it can serve as a marker distinct from
     * null.
     */
    public static final Object UNDEFINED = new Object();

    public static Object convert(final Object value, final String parameterName, final Set<Class<?>> permittedTypes,
            final Invocable invocable) {

        Object convertedValue;

        try {
            convertedValue = invokeHook(invocable, "__3T__convert", value);
        } catch (final Exception e) {
            throw new IllegalArgumentException("Could not convert value for parameter '" + parameterName + "'.", e);
        }

        // A null result skips the type check and is returned as is. A non-null result must match
        // at least one permitted type, so an empty set rejects it; for example, an Integer against
        // {String} throws.
        if (convertedValue != null) {
            boolean isOfPermittedType = false;
            for (final Class<?> permittedType : permittedTypes) {
                if (permittedType.isInstance(convertedValue)) {
                    isOfPermittedType = true;
                    break;
                }
            }

            if (!isOfPermittedType) {
                throw new IllegalArgumentException(
                        "The value of parameter '" + parameterName + "' is of unsupported type '" +
                                convertedValue.getClass() + "'.");
            }
        }

        return convertedValue;
    }

    public static Object emit(final Object value, final String methodName, final Invocable invocable) {
        try {
            return invokeHook(invocable, "__3T__emit", value);
        } catch (final Exception e) {
            throw new IllegalArgumentException("Could not emit result value for method '" + methodName + "'.", e);
        }
    }

    public static boolean isJavaScriptObject(final Object value, final Invocable invocable) {
        // Null short-circuits without touching the engine.
        if (value == null) {
            return false;
        }

        try {
            // A null or non-Boolean hook result fails the unboxing or the cast, and the catch
            // turns that into false.
            return (Boolean) invokeHook(invocable, "__3T__isJavaScriptObject", value);
        } catch (final Exception ignored) {
            return false;
        }
    }

    /**
     * The hooks are defined by the bootstrap script, which is evaluated in the engine the first time
     * a hook is missing.
     */
    private static Object invokeHook(final Invocable invocable, final String hook, final Object value) throws Exception {
        try {
            return invocable.invokeFunction(hook, value);
        } catch (final NoSuchMethodException e) {
            invocable.invokeFunction("eval", Resources.toString(
                    Resources.getResource(WorkbenchUtils.class, "workbench_bootstrap.js"), StandardCharsets.UTF_8));
            return invocable.invokeFunction(hook, value);
        }
    }

    public static String getCode(final Object javascriptFunction, final String forName,
            final Invocable invocable) {

        if (javascriptFunction == null) {
            return null;
        }

        try {
            // This runs the engine's own eval function on the value, and a null result stays null.
            return StringHelpers.nullOrToString(invocable.invokeFunction("eval", javascriptFunction));
        } catch (final Exception e) {
            throw new IllegalArgumentException("Could not parse function for '" + forName + "'.", e);
        }
    }
}
