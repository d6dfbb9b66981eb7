/*
 * Pushes the host's current engine, which may be null, into the engine handle when one exists.
 */
package app.prinenor.engine

internal suspend fun engineNotifyCoroutine() {
    val current = ClipboardEngineHost.instance.currentEngine()
    ClipboardEngineHost.engineHandle()?.setEngine(current)

}
