/*
 * Stand-in for the native engine's startup record (gomobile package `mobile`; the product's native
 * core is not part of this project): it keeps the kind, the phases and the finish code that the app
 * reports, in memory.
 */
package mobile

class Startup internal constructor(val path: String, val elapsedMs: Long) {
    @Volatile
    var kind = ""
        private set
    val phases: MutableList<String> = java.util.Collections.synchronizedList(mutableListOf())
    @Volatile
    var finishCode: String? = null
        private set

    fun setKind(kind: String) {
        this.kind = kind
    }

    fun setPhase(phase: String) {
        phases += phase
    }

    /** The first finish of a record stands. */
    fun finish(code: String) {
        if (finishCode == null) finishCode = code
    }
}
