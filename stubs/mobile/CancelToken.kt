/*
 * Stand-in for the native engine's cancel token (gomobile package `mobile`; the product's native
 * core is not part of this project): a call that carries a cancelled token fails as cancelled.
 */
package mobile

class CancelToken internal constructor() {
    @Volatile
    var isCancelled = false
        private set

    fun cancel() {
        isCancelled = true
    }

    internal fun check() {
        if (isCancelled) throw EngineError("cancelled", "operation was cancelled")
    }
}

/** An engine failure: its message is the JSON {"code", "message"} that the app reads back. */
class EngineError(code: String, message: String) :
    Exception(org.json.JSONObject().put("code", code).put("message", message).toString())
