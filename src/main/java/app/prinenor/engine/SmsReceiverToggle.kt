package app.prinenor.engine

import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager

/** Switches the SMS code receiver, which the manifest declares disabled, on and off. */
object SmsReceiverToggle {
    private fun component(context: Context) = ComponentName(context, SmsCodeReceiver::class.java)

    fun isSmsReceiverEnabled(context: Context): Boolean =
        context.packageManager.getComponentEnabledSetting(component(context)) == PackageManager.COMPONENT_ENABLED_STATE_ENABLED

    /** Returns whether the receiver is enabled afterwards. */
    fun setSmsReceiverEnabled(context: Context, enabled: Boolean): Boolean {
        val state = if (enabled) PackageManager.COMPONENT_ENABLED_STATE_ENABLED else PackageManager.COMPONENT_ENABLED_STATE_DISABLED
        context.packageManager.setComponentEnabledSetting(component(context), state, PackageManager.DONT_KILL_APP)
        return isSmsReceiverEnabled(context)
    }
}
