/*
 * Exposes a content URI through the FileOpener interface. The size and version are fixed values
 * given at construction. Each open() call gets a fresh resolver stream, and that stream is read in
 * bounded chunks. When a digest is supplied, every byte handed out is fed into it, across all
 * streams opened from this opener.
 */
package app.prinenor.engine

import android.content.Context
import android.net.Uri
import java.io.IOException
import java.io.InputStream
import java.security.MessageDigest
import mobile.FileOpener
import mobile.FileStream

internal class ContentUriFileOpener(
    private val context: Context,
    private val uri: Uri,
    private val byteSize: Long,
    private val fileVersion: String,
    private val digest: MessageDigest? = null,
) : FileOpener {
    override fun size(): Long =
        byteSize

    override fun version(): String =
        fileVersion

    override fun open(): FileStream =
        ContentFileStream(
            stream =
                context.contentResolver.openInputStream(uri)
                    ?: throw IllegalStateException("cannot open content uri"),
            opener = this,
        )

    private class ContentFileStream(
        private val stream: InputStream,
        private val opener: ContentUriFileOpener,
    ) : FileStream {
        @Volatile
        private var closed = false

        override fun readChunk(maxBytes: Long): ByteArray {
            if (closed || maxBytes <= 0L) {
                return ByteArray(0)
            }
            // Chunks are capped at 256 KiB, so a request for 1 MiB returns at most 262144 bytes.
            val chunkSize = minOf(maxBytes, 256L * 1024L).toInt()
            val buffer = ByteArray(chunkSize)
            val read = stream.read(buffer, 0, buffer.size)
            if (read < 0) {
                return ByteArray(0)
            }
            // An empty array already means end of stream, so a zero-byte read is raised as an
            // error rather than being mistaken for the end.
            if (read == 0) {
                throw IOException("content stream made no progress")
            }
            opener.digest?.update(buffer, 0, read)
            // A short read is trimmed to the bytes actually read, so callers and the digest never
            // see unused buffer space.
            return if (read == buffer.size) {
                buffer
            } else {
                buffer.copyOf(read)
            }
        }

        override fun close() {
            if (closed) {
                return
            }
            closed = true
            runCatching { stream.close() }
        }
    }
}
