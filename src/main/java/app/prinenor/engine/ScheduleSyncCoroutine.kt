/*
 * Coroutine body that only asks the shared host to show its notification.
 */
package app.prinenor.engine

internal suspend fun scheduleSyncCoroutine(context: android.content.Context) {
    ClipboardEngineHost.instance.showNotification(context)
}
