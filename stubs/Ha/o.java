/*
 * Stand-in under a shortened name for Kotlin's kotlin.jvm.internal.Intrinsics: each member hands on
 * to the real one.
 */
package Ha;

import kotlin.jvm.internal.Intrinsics;

public final class o {
    private o() {}

    /** checkNotNullParameter */
    public static void h(Object value, String name) {
        Intrinsics.checkNotNullParameter(value, name);
    }

    /** checkNotNullExpressionValue */
    public static void g(Object value, String expression) {
        Intrinsics.checkNotNullExpressionValue(value, expression);
    }

    /** areEqual */
    public static boolean d(Object first, Object second) {
        return Intrinsics.areEqual(first, second);
    }

    /** checkNotNull */
    public static void e(Object value) {
        Intrinsics.checkNotNull(value);
    }
}
