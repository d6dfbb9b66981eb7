/*
 * Broadcast receiver that turns screen-off and user-present broadcasts into screen-state updates
 * on the shared host. Every other action launches an asynchronous receive sync in the host's
 * scope.
 */
package app.prinenor.engine

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import kotlinx.coroutines.launch

class ScreenStateReceiver : BroadcastReceiver {
    /**
     * Kept from construction and used by the launched sync in place of the per-broadcast context.
     */
    private val appContext: Context

    override fun onReceive(context: Context, intent: Intent) {
        when (intent.action) {
            Intent.ACTION_SCREEN_OFF -> ClipboardEngineHost.instance.setScreenOn(false)
            Intent.ACTION_USER_PRESENT -> ClipboardEngineHost.instance.setScreenOn(true)
            else -> ClipboardEngineHost.instance.scope.launch { receiverSyncCoroutine(appContext) }
        }
    }

    constructor(appContext: android.content.Context) {
        this.appContext = appContext
    }
}
