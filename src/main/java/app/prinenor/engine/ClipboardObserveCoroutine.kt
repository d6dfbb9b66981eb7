/*
 * Coroutine body for a clipboard observation request that drops stale requests and otherwise may
 * trigger a background capture.
 */
package app.prinenor.engine

import mobile.Engine

internal suspend fun clipboardObserveCoroutine(
    token: Long,
    context: android.content.Context,
    engine: Engine,
    allowFocusless: () -> Boolean,
) {
    // A token that differs from the current sync generation means a newer request replaced this
    // one, so nothing is cleared or captured.
    if (token != ClipboardEngineHost.syncGeneration.get()) return
    ClipboardEngineHost.setSyncPending(false)
    val host = ClipboardEngineHost.instance
    if (host.isPaused() && ClipboardEngineHost.isUserPresent()) {
        host.captureBackground(context, engine, allowFocusless, true)
    }
}
