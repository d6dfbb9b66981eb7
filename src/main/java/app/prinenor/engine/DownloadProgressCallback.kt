/*
 * Turns a three-argument callback of untyped numbers into an onUpdateDownloadProgress event passed
 * to engine.sendEvent, keyed as progress, bytesReceived and totalBytes.
 */
package app.prinenor.engine

import expo.modules.kotlin.modules.ModuleDefinitionBuilder

internal class DownloadProgressCallback(
    private val reporter: ModuleDefinitionBuilder,
    private val engine: EngineModule,
) : (Any, Any, Any) -> Unit {
    /**
     * Each argument must be a Number, and the casts run before runCatching, so a non-numeric
     * argument throws from invoke; 7 becomes 7.0 or 7L.
     */
    override fun invoke(opReport: Any, subTaskReport: Any, opProgress: Any) {
        reportProgress(
            (opReport as Number).toDouble(),
            (subTaskReport as Number).toLong(),
            (opProgress as Number).toLong(),
        )
    }

    fun reportProgress(aggregateProgress: Double, bytesReceived: Long, totalBytes: Long) {
        // Failures while emitting the event are swallowed.
        runCatching {
            engine.sendEvent(
                "onUpdateDownloadProgress",
                mapOf(
                    "progress" to aggregateProgress,
                    "bytesReceived" to bytesReceived,
                    "totalBytes" to totalBytes,
                ),
            )
        }
    }
}
