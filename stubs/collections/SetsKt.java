/*
 * Stand-in for Kotlin's kotlin.collections.SetsKt under a cut package: the shortened member i hands
 * on to setOf.
 */
package collections;

import java.util.Set;

public final class SetsKt {
    private SetsKt() {}

    public static <T> Set<T> i(T[] elements) {
        return kotlin.collections.SetsKt.setOf(elements);
    }
}
