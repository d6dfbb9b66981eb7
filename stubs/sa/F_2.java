/*
 * Stand-in under a shortened name for Kotlin's kotlin.Unit: its single instance is a.
 */
package sa;

public final class F_2 {
    public static final F_2 a = new F_2();

    private F_2() {}

    @Override
    public String toString() {
        return "kotlin.Unit";
    }
}
