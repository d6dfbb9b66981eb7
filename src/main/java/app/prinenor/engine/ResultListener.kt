package app.prinenor.engine

/** Receives the engine host's events and its failure and completion signals. */
interface ResultListener {
    fun onReceived(eventJSON: String)

    fun onFailed(reason: String)

    fun onCompleted(reason: String)
}
