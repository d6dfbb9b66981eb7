/*
 * Refreshes the clipboard through the current engine only while the host reports itself paused,
 * and does nothing when there is no engine.
 */
package app.prinenor.engine

internal suspend fun captureRetryCoroutine(
    context: android.content.Context,
    allowFocusless: () -> Boolean,
) {
    val host = ClipboardEngineHost.instance
    val engine = host.currentEngine() ?: return
    if (host.isPaused()) host.refreshClipboard(context, engine, allowFocusless)
}
