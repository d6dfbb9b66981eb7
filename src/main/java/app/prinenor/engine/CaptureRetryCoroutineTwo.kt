/*
 * Does nothing without a current engine; otherwise it calls refreshClipboard, and only when the
 * host is paused.
 */
package app.prinenor.engine

import Ga.a_2

internal suspend fun captureRetryCoroutineTwo(
    context: android.content.Context,
    allowFocusless: a_2,
) {
    val host = ClipboardEngineHost.instance
    val engine = host.currentEngine() ?: return
    if (host.isPaused()) host.refreshClipboard(context, engine, allowFocusless)
}
