/*
 * Stand-in under a shortened name for Kotlin's kotlin.Result: the same class as runtime.Result,
 * whose b and f it inherits; its companion is a_2 and the companion's field s.
 */
package sa;

public final class r_2 extends runtime.Result {
    public static final a_2 s = new a_2();

    private r_2() {}

    public static final class a_2 extends runtime.Result.Companion {
        private a_2() {}
    }
}
