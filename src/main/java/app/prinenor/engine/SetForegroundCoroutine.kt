/*
 * Switches the engine into foreground mode, runs foreground startup, then queries status, ignoring
 * any failure.
 */
package app.prinenor.engine

internal fun EngineModule.enterForeground() {
    runCatching {
        callEngineWithArgs("foreground", true)
        callEngineWithArgs("startupForeground")
        getEngineStatus()
    }
}
