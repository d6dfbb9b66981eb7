/*
 * Lets the host be passed as a String-to-Unit callback, with every invocation recording the given
 * text via rememberClipboardWrite.
 */
package app.prinenor.engine

internal class ClipboardWriteRefThree : Function1<kotlin.String, kotlin.Unit> {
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
