/*
 * Observes the clipboard through the current engine, but only when an engine exists, the host is
 * not paused, no capture is running and the screen is not locked.
 */
package app.prinenor.engine

internal suspend fun backgroundObserveCoroutine(context: android.content.Context) {
    val engine = ClipboardEngineHost.instance.currentEngine() ?: return
    if (!ClipboardEngineHost.instance.isPaused() && !ClipboardEngineHost.isCaptureInProgress() && !ClipboardEngineHost.isScreenLocked()) {
        ClipboardEngineHost.instance.observeClipboard(context, engine)
    }
}
