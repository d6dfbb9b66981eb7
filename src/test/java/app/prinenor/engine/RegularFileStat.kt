/*
 * Replaces Robolectric's fstat for libcore.io.Linux with one that returns a real file type and
 * size. It reads the descriptor's private int through reflection and resolves that number through
 * /proc/self/fd to the file it has open. A regular file is reported with regular-file mode bits
 * and its length, while anything else gets mode 0 and so has no type.
 */
package app.prinenor.engine

import android.system.OsConstants
import android.system.StructStat
import java.io.File
import java.io.FileDescriptor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowLinux

/** Robolectric's fstat reports no file type; this one stats the file that the descriptor has open. */
@Implements(className = "libcore.io.Linux", isInAndroidSdk = false)
class RegularFileStat : ShadowLinux() {
    @Implementation
    override fun fstat(fd: FileDescriptor): StructStat {
        val number = FileDescriptor::class.java.getDeclaredField("fd").apply { isAccessible = true }.getInt(fd)
        // /proc/self/fd only exists on Linux, so off Linux this stat reports mode 0 and length 0.
        val file = File("/proc/self/fd/$number").canonicalFile
        val mode = if (file.isFile) OsConstants.S_IFREG or 0x180 else 0
        return StructStat(0, 0, mode, 1, 0, 0, 0, file.length(), 0, 0, 0, 4096, 0)
    }
}
