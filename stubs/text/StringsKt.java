/*
 * Stand-in for Kotlin's kotlin.text.StringsKt under a cut package; the shortened member i1 (trim)
 * comes from bc.s_2, the same class under its other name.
 */
package text;

public final class StringsKt extends bc.s_2 {
    private StringsKt() {}
}
