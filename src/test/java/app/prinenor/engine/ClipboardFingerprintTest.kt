/*
 * Checks ClipboardFingerprint under Robolectric. Stamping a write id on a clip changes that clip's
 * fingerprint. matchesWriteId gives the fingerprint back only for the stamped clip and its own id.
 * The text and HTML parts of an item keep their boundaries, and a null clip has a fixed
 * fingerprint.
 */
package app.prinenor.engine

import android.content.ClipData
import android.content.ClipDescription
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ClipboardFingerprintTest {
    /**
     * Builds an HTML clip whose single item has both a text part and an HTML part, so the same
     * characters can be split between the two parts in different ways.
     */
    private fun htmlClip(text: String, html: String) =
        ClipData(ClipDescription("label", arrayOf("text/html")), ClipData.Item(text, html))

    @Test
    fun writeIdIsStoredAndMatched() {
        val clip = ClipData.newPlainText("label", "hello")
        val before = ClipboardFingerprint.fingerprint(clip)
        val writeId = ClipboardFingerprint.withWriteId(clip)
        val after = ClipboardFingerprint.matchesWriteId(clip, writeId)
        assertEquals(after, ClipboardFingerprint.fingerprint(clip))
        // withWriteId changes the clip object it is given, so the same clip fingerprints
        // differently before and after stamping, and a successful match returns the new
        // fingerprint.
        assertNotEquals(before, after)
        assertNull(ClipboardFingerprint.matchesWriteId(clip, "another-id"))
        // A fresh clip with the same label and text has no stamp, so it does not match; the id
        // decides, not the content.
        assertNull(ClipboardFingerprint.matchesWriteId(ClipData.newPlainText("label", "hello"), writeId))
    }

    @Test
    fun partsAreLengthPrefixedAndNullClipIsEmpty() {
        val first = ClipboardFingerprint.fingerprint(htmlClip("a", "bc"))
        // Both items join to "abc". A length prefix on each part keeps "a"+"bc" apart from
        // "ab"+"c".
        assertNotEquals(first, ClipboardFingerprint.fingerprint(htmlClip("ab", "c")))
        // The result is a run of digits, then ":1:", then 64 lowercase hex characters, which is
        // the length of a SHA-256 digest in hex.
        assertTrue(Regex("^\\d+:1:[0-9a-f]{64}$").matches(first))
        assertEquals("empty", ClipboardFingerprint.fingerprint(null))
    }
}
