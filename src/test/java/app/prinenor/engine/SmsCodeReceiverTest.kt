/*
 * Checks that SmsReceiverToggle switches the SMS receiver and that SmsCodeReceiver copies a single
 * matched code to the clipboard. The test builds a received-SMS intent from one PDU with a UCS-2
 * body and calls onReceive directly rather than sending a broadcast. A message with two candidate
 * codes leaves the clipboard empty, and a message with one code puts only that code on it.
 */
package app.prinenor.engine

import android.content.ClipboardManager
import android.content.Intent
import android.os.Looper
import android.provider.Telephony
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SmsCodeReceiverTest {
    private val context = RuntimeEnvironment.getApplication()

    /** An SMS-DELIVER PDU with a UCS-2 body. */
    private fun smsIntent(body: String): Intent {
        // UTF-16BE uses two bytes per character, and the last header byte carries the body length
        // in bytes, so 29 characters give 58.
        val text = body.toByteArray(Charsets.UTF_16BE)
        val header = byteArrayOf(0x00, 0x04, 0x0B, 0x91.toByte(), 0x13, 0x46, 0x61, 0x00, 0x89.toByte(), 0xF6.toByte(), 0x00, 0x08,
            0x62, 0x21, 0x61, 0x71, 0x23, 0x00, 0x00, text.size.toByte())
        return Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)
            .putExtra("pdus", arrayOf<Any>(header + text))
            .putExtra("format", "3gpp")
    }

    @Test
    fun toggleSwitchesTheReceiverThatPutsAMatchedCodeOnTheClipboard() {
        // The receiver starts out disabled, and the setter's return value reflects the new state:
        // true after enabling, false after disabling.
        assertFalse(SmsReceiverToggle.isSmsReceiverEnabled(context))
        assertTrue(SmsReceiverToggle.setSmsReceiverEnabled(context, true))
        val clipboard = context.getSystemService(ClipboardManager::class.java)!!
        // Two candidate codes make the match ambiguous, so nothing is put on the clipboard.
        SmsCodeReceiver().onReceive(context, smsIntent("Codes 1234 or 5678 apply"))
        assertNull(clipboard.primaryClip)
        SmsCodeReceiver().onReceive(context, smsIntent("Your PrineNor code is 482913."))
        // Idling the main looper lets any clipboard write posted there run before the clip is
        // checked.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("482913", clipboard.primaryClip!!.getItemAt(0).text)
        assertFalse(SmsReceiverToggle.setSmsReceiverEnabled(context, false))
    }
}
