/*
 * Stand-in under a shortened name for Kotlin's kotlin.io.CloseableKt: a hands on to closeFinally.
 */
package Da;

import java.io.Closeable;

import kotlin.io.CloseableKt;

public final class c_2 {
    private c_2() {}

    public static void a(Closeable closeable, Throwable cause) {
        CloseableKt.closeFinally(closeable, cause);
    }
}
