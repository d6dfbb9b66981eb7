/*
 * Stand-in for Kotlin's kotlin.Result under a cut package, for Java callers, which cannot name
 * kotlin.Result's own isFailure-impl: isFailure tells whether a value made by
 * kotlin.ResultKt.createFailure, or a plain value, is a failure, handed on to the real one.
 */
package runtime;

import java.lang.reflect.Method;

public final class Result {
    private static final Method IS_FAILURE = isFailureMethod();

    private Result() {}

    public static boolean isFailure(Object value) {
        try {
            return (Boolean) IS_FAILURE.invoke(null, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Method isFailureMethod() {
        try {
            return kotlin.Result.class.getMethod("isFailure-impl", Object.class);
        } catch (NoSuchMethodException e) {
            throw new IllegalStateException(e);
        }
    }
}
