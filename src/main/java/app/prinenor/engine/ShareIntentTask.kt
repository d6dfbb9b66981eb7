/*
 * Opens a system chooser for the given intent from the activity obtained through module.appContext.currentActivity,
 * throwing an invalid_state coded error when that is null.
 */
package app.prinenor.engine

import android.content.Intent

internal class ShareIntentTask(
    private val module: EngineModule,
    private val intent: Intent,
) : () -> Unit {
    override fun invoke() {
        val activity = module.appContext.currentActivity
            ?: throw module.newCodedError("invalid_state", "no foreground activity")
        activity.startActivity(Intent.createChooser(intent, null))
    }
}
