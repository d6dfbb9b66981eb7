/*
 * Stand-in for Kotlin's kotlin.Result under a cut package, with its shortened static members:
 * b is the constructor (a Result holds its value or a failure made by kotlin.ResultKt.createFailure
 * as is) and f is isFailure, handed on to the real kotlin.Result.
 */
package runtime;

import java.lang.reflect.Method;

public class Result {
    public static final Companion Companion = new Companion();
    private static final Method IS_FAILURE = isFailureMethod();

    protected Result() {}

    public static class Companion {
        protected Companion() {}
    }

    /** constructor-impl */
    public static Object b(Object value) {
        return value;
    }

    /** isFailure-impl */
    public static boolean f(Object value) {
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
