/*
 * Either starts background sync or refreshes the host's sync state, notification and refresh
 * schedule, in that order.
 */
package app.prinenor.engine

internal suspend fun clipboardSyncCoroutine(context: android.content.Context) {
    if (!ClipboardEngineHost.isForeground()) ClipboardEngineHost.instance.setForeground(false)
    // Starting requires the app to be in the background, the service to be stopped and
    // isSyncNeeded to return false; any other combination takes the refresh path.
    val shouldStart = !ClipboardEngineHost.isAppForeground() && !BackgroundSyncService.running && !ClipboardEngineHost.instance.isSyncNeeded(context)
    if (shouldStart) {
        ClipboardEngineHost.instance.startBackgroundSync()
    } else {
        val host = ClipboardEngineHost.instance
        host.updateSyncState(context)
        host.showNotification(context)
        host.scheduleRefresh(context)
    }
}
