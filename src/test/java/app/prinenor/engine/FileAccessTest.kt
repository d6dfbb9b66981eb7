/*
 * Tests file access over content URIs. ContentUriFileOpener reads in chunks no larger than 256
 * KiB. It feeds every byte it reads into one shared digest, across all the streams it opens, and
 * it throws instead of spinning on a stream that makes no progress. UriFileDescriptorResolver
 * checks the scheme and the exact size, and it opens a descriptor only with a persisted grant.
 * HeifPreviewEncoder refuses preview sizes outside its bounds.
 */
package app.prinenor.engine

import android.net.Uri
import androidx.core.content.FileProvider
import java.io.ByteArrayInputStream
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.security.MessageDigest
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class FileAccessTest {
    private val context = RuntimeEnvironment.getApplication()

    init {
        // The FileProvider root cache is static, so it is cleared and the roots are read from this
        // test's context.
        ReflectionHelpers.getStaticField<HashMap<*, *>>(FileProvider::class.java, "sCache").clear()
    }

    /**
     * The supplier is called again for each open, so every open gets a fresh stream from the
     * start.
     */
    private fun stream(uri: Uri, supplier: () -> InputStream) =
        shadowOf(context.contentResolver).registerInputStreamSupplier(uri) { supplier() }

    @Test
    fun openerReadsInCappedChunksAndFeedsTheDigestAcrossStreams() {
        val bytes = ByteArray(300_000) { it.toByte() }
        val uri = Uri.parse("content://elsewhere/big")
        stream(uri) { ByteArrayInputStream(bytes) }
        val digest = MessageDigest.getInstance("SHA-256")
        // The opener shares this digest across all of its opens.
        val opener = ContentUriFileOpener(context, uri, bytes.size.toLong(), "v1", digest)
        val first = opener.open()
        // A 1 MiB request is capped at 262,144 bytes. The next read returns the remaining 37,856
        // bytes, and the one after that returns an empty chunk at the end of the stream.
        assertEquals(256 * 1024, first.readChunk(1L shl 20).size)
        assertEquals(300_000 - 256 * 1024, first.readChunk(1L shl 20).size)
        assertEquals(0, first.readChunk(1L shl 20).size)
        first.close()
        // After close, a read returns an empty chunk instead of throwing.
        assertEquals(0, first.readChunk(10).size)
        val second = opener.open()
        assertEquals(10, second.readChunk(10).size)
        // The digest covers all 300,000 bytes from the first stream and then the first 10 bytes of
        // the second. It is not reset when the opener opens again.
        val expected = MessageDigest.getInstance("SHA-256").apply { update(bytes); update(bytes, 0, 10) }.digest()
        assertArrayEquals(expected, digest.digest())

        val stalled = Uri.parse("content://elsewhere/stalled")
        // This stream always returns 0. readChunk throws IOException instead of looping on it.
        stream(stalled) { object : InputStream() {
            override fun read() = 0
            override fun read(b: ByteArray, off: Int, len: Int) = 0
        } }
        try {
            ContentUriFileOpener(context, stalled, 1, "v1").open().readChunk(10)
            fail("no progress accepted")
        } catch (expected: IOException) {
        }
    }

    @Test
    fun resolverChecksSchemeSizeAndPersistedGrant() {
        val resolver = UriFileDescriptorResolver(context)
        val file = File(context.cacheDir, "doc.bin").apply { writeBytes(ByteArray(64)) }
        val uri = FileProvider.getUriForFile(context, "app.prinenor.unic.fileprovider", file)
        try {
            // Without a persisted permission, opening a descriptor throws IOException.
            resolver.openFileDescriptor(uri.toString())
            fail("opened without a grant")
        } catch (expected: IOException) {
        }
        assertFalse(resolver.isReadableWithSize(Uri.fromFile(file), 64))
        assertFalse(resolver.isReadableWithSize(uri, 65))
        assertTrue(context.contentResolver.persistedUriPermissions.isEmpty())
        // isReadableWithSize accepts the FileProvider URI at its exact size even with no persisted
        // permissions, unlike openFileDescriptor.
        assertTrue(resolver.isReadableWithSize(uri, 64))
    }

    @Test
    fun heifEncoderRefusesSizesOutsideItsBounds() {
        // Both a size of 0 and a size of 2^31 are refused with the same message.
        for (size in listOf(0L, 1L shl 31)) {
            try {
                HeifPreviewEncoder.INSTANCE.encodeImagePreview("in.heic", "out.png", size)
                fail("size $size accepted")
            } catch (e: IllegalArgumentException) {
                assertEquals("invalid image preview size", e.message)
            }
        }
    }
}
