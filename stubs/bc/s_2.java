/*
 * Stand-in under a shortened name for Kotlin's kotlin.text.StringsKt: i1 hands on to trim.
 */
package bc;

import kotlin.text.StringsKt;

public class s_2 {
    protected s_2() {}

    /** trim(CharSequence) */
    public static CharSequence i1(CharSequence text) {
        return StringsKt.trim(text);
    }
}
