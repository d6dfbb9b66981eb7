/*
 * Does nothing without a current engine; otherwise it calls refreshClipboard, and only when the
 * host is paused.
 */
package app.prinenor.engine

internal suspend fun screenOnCaptureCoroutine(
    context: android.content.Context,
    allowFocusless: () -> Boolean,
) {
    val host = ClipboardEngineHost.instance
    val engine = host.currentEngine() ?: return
    if (host.isPaused()) host.refreshClipboard(context, engine, allowFocusless)
}
