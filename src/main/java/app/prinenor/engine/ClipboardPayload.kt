/*
 * Represents clipboard contents as empty, text with HTML, an image URI or a staged image file,
 * each tagged with an optional version string.
 */
package app.prinenor.engine

import android.net.Uri
import java.io.File

internal sealed class ClipboardPayload(open val version: String?) {
    object Empty : ClipboardPayload(null)

    data class Text(
        val text: String,
        val html: String,
        override val version: String?,
    ) : ClipboardPayload(version)

    data class ImageUri(
        val uri: Uri,
        val mimes: List<String>,
        override val version: String?,
    ) : ClipboardPayload(version)

    data class StagedImageFile(
        val file: File,
        val mimes: List<String>,
        override val version: String?,
    ) : ClipboardPayload(version)

    /**
     * This reads the text after the first colon, so "a:42" gives 42. A version with no colon is
     * parsed whole, and a null or non-numeric version gives 0.
     */
    val versionNumber: Long
        get() = version
            ?.substringAfter(':')
            ?.toLongOrNull()
            ?: 0L
}
