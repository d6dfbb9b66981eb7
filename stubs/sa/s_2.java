/*
 * Stand-in under a shortened name for Kotlin's kotlin.ResultKt: a hands on to createFailure.
 */
package sa;

import kotlin.ResultKt;

public final class s_2 {
    private s_2() {}

    public static Object a(Throwable exception) {
        return ResultKt.createFailure(exception);
    }
}
