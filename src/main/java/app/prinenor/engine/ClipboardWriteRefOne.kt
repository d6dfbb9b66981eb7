/*
 * Function object that forwards each string it receives to the host's rememberClipboardWrite, so
 * the host can serve wherever a String-to-Unit callback is expected.
 */
package app.prinenor.engine

internal class ClipboardWriteRefOne : Function1<kotlin.String, kotlin.Unit> {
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
