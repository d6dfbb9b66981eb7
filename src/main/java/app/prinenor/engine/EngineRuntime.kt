package app.prinenor.engine

/** What the engine bridge service reports to the module: events, resyncs, sync state and migration progress. */
interface EngineRuntime {
    interface Listener {
        fun onResync(reason: String)

        fun onBackgroundSyncStateChanged(reason: String)

        fun onMigrationProgress(stage: String, processed: Long, total: Long)

        fun onEvent(value: String)

        fun isBackgroundSyncRunning(): Boolean
    }
}

/**
 * The engine client's UI callback: hands the bridge service's events, failures, completions and
 * setup progress to the module's listener, and answers whether the app's window has focus.
 */
class EngineEventRelay(
    private val listener: EngineRuntime.Listener,
    private val windowHasFocus: () -> Boolean,
) : IEngineUi.Stub() {
    override fun onEvent(eventJson: String) = listener.onEvent(eventJson)

    override fun onFailed(reason: String) = listener.onResync(reason)

    override fun onCompleted(reason: String) = listener.onBackgroundSyncStateChanged(reason)

    override fun onSetupProgress(status: String, done: Long, total: Long) = listener.onMigrationProgress(status, done, total)

    override fun hasWindowFocus(): Boolean = windowHasFocus()

    /** Reports a change of the connection to the engine service as a sync state change. */
    fun emitStatus(reason: String) = listener.onBackgroundSyncStateChanged(reason)
}
