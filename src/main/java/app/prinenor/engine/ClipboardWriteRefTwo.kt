/*
 * Wraps the host as a String-to-Unit callback that records every string it receives through
 * rememberClipboardWrite on that host.
 */
package app.prinenor.engine

internal class ClipboardWriteRefTwo : Function1<kotlin.String, kotlin.Unit> {
    private val receiver: ClipboardEngineHost

    override fun invoke(p1: kotlin.String) {
        rememberWriteText(p1)
    }

    fun rememberWriteText(text: kotlin.String) {
        receiver.rememberClipboardWrite(text)
    }

    constructor(receiver: ClipboardEngineHost) : super() {
        this.receiver = receiver
    }
}
