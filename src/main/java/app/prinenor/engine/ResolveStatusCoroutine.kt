/*
 * Reads the cloud status from the given engine bridge. Coded exceptions fail the promise
 * unchanged, and other exceptions are first wrapped with wrapEngineError.
 */
package app.prinenor.engine

import expo.modules.kotlin.exception.CodedException
import expo.modules.kotlin.Promise

/**
 * Resolve the promise with the engine's cloud status.
 */
internal fun EngineModule.resolveCloudStatus(promise: Promise, engine: EngineBridge2) {
    try {
        promise.resolve(engine.getCloudStatus())
    } catch (error: Exception) {
        promise.reject(
            if (error is CodedException) {
                error
            } else {
                wrapEngineError(error)
            },
        )
    }
}
