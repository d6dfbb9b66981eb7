/*
 * Switches the engine out of foreground mode and runs background startup, ignoring failures.
 */
package app.prinenor.engine

internal fun EngineModule.enterBackground() {
    runCatching {
        callEngineWithArgs("foreground", false)
        callEngineWithArgs("startupBackground")
    }
}
