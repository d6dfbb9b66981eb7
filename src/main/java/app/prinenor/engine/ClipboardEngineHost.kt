/*
 * Passes each non-null engine event to the current result listener, if any, then forwards it with
 * the held context.
 */
package app.prinenor.engine

import android.content.Context
import mobile.EventSink

internal object ClipboardEngineHost {
    private class EventSinkAdapter(
        private val context: Context,
    ) : EventSink {
        override fun onEvent(event: String?) {
            if (event == null) return
            resultListener()?.onReceived(event)
            forwardEvent(context, event)
        }

        /**
         * Resync requests report failure, using "overflow" when no reason is given.
         */
        override fun onResyncRequired(reason: String?) {
            resultListener()?.onFailed(reason ?: "overflow")
        }
    }
}
