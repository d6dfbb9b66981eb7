/*
 * Stand-in under a shortened name for Kotlin's kotlin.io.FilesKt: k hands on to deleteRecursively.
 */
package Da;

import java.io.File;

import kotlin.io.FilesKt;

public final class j_2 {
    private j_2() {}

    public static boolean k(File file) {
        return FilesKt.deleteRecursively(file);
    }
}
