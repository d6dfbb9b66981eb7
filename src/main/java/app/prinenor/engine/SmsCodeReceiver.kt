package app.prinenor.engine

import android.content.BroadcastReceiver
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.provider.Telephony

/**
 * Takes the one-time code out of an incoming SMS and puts it on the clipboard. A message with one
 * code (4 to 8 digits) matches; several different codes are ambiguous and none is taken.
 */
class SmsCodeReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != Telephony.Sms.Intents.SMS_RECEIVED_ACTION) return
        val body = Telephony.Sms.Intents.getMessagesFromIntent(intent).orEmpty().joinToString("") { it.messageBody.orEmpty() }
        val result = matchCode(body)
        if (result is MatchResult.Match) {
            context.getSystemService(ClipboardManager::class.java)?.setPrimaryClip(ClipData.newPlainText("SMS code", result.code))
        }
    }

    companion object {
        private val CODE = Regex("(?<![0-9])[0-9]{4,8}(?![0-9])")

        fun matchCode(text: String): MatchResult {
            val codes = CODE.findAll(text).map { it.value }.distinct().toList()
            return when (codes.size) {
                0 -> MatchResult.None.INSTANCE
                1 -> MatchResult.Match(codes.single())
                else -> MatchResult.Ambiguous.INSTANCE
            }
        }
    }
}
