/*
 * Resolves the application context and reattaches the current engine to the engine handle. It then
 * refreshes the sync state, notification and refresh schedule, in that order.
 */
package app.prinenor.engine

import android.content.Context

internal suspend fun engineRefreshCoroutine(context: Context) {
    val credential = ClipboardEngineHost.instance
    val appContext = credential.resolveContext(context)
    // Without an engine it returns before touching the handle or any sync state.
    val engine = credential.currentEngine() ?: return
    ClipboardEngineHost.engineHandle()?.setEngine(engine)

    // When the host is not enabled for this context, the last text and timestamp are reset to
    // empty and zero.
    if (!credential.isEnabledFor(appContext)) {
        ClipboardEngineHost.setLastText("")
        ClipboardEngineHost.setLastTimestamp(0L)
    }
    credential.updateSyncState(appContext)
    credential.showNotification(appContext)
    credential.scheduleRefresh(appContext)
}
