/*
 * Coroutine body that delegates engine startup to the shared host's startEngine.
 */
package app.prinenor.engine

internal suspend fun engineStartCoroutine(context: android.content.Context) =
    ClipboardEngineHost.instance.startEngine(context)
