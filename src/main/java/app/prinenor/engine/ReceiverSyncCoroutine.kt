/*
 * Suspending entry point that hands a receiver-triggered sync to the shared host's syncOnReceive.
 */
package app.prinenor.engine

internal suspend fun receiverSyncCoroutine(context: android.content.Context) = ClipboardEngineHost.instance.syncOnReceive(context)
