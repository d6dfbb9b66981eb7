/*
 * Captures a clipboard payload in the background and then always removes its staged image file,
 * whether the capture returns early, succeeds or fails. Before capturing, the code requires a
 * current engine, a host that is neither paused nor mid-capture and that permits background
 * capture, and both background upload and automatic capture to be enabled.
 */
package app.prinenor.engine

import android.util.Log

internal suspend fun backgroundCaptureCoroutine(context: android.content.Context, payload: ClipboardPayload) {
    try {
        captureInBackground(context, payload)
    } finally {
        deleteStagedFile(payload)
    }
}

private fun captureInBackground(context: android.content.Context, payload: ClipboardPayload) {
    try {
        val credential = ClipboardEngineHost.instance
        val current = credential.currentEngine() ?: return
        if (credential.isPaused() || ClipboardEngineHost.isCaptureInProgress() || !credential.canCaptureInBackground(context)) return
        val backgroundSettings = BackgroundSyncSettings.instance
        if (!backgroundSettings.isBackgroundUpload(context) || !backgroundSettings.isAutomaticCapture(context)) return
        val captureTime = payload.versionNumber
        // On a locked screen, a positive version number at or below getThrottleMs() skips the
        // capture; for example, 500 against a throttle of 1000 returns early, while 0 continues.
        if (ClipboardEngineHost.isScreenLocked() && captureTime > 0L && captureTime <= ClipboardEngineHost.getThrottleMs()) return
        // baseline is true only when the screen is locked and the version number is zero or less.
        val text = credential.captureClipboard(context, current, payload, force = false, baseline = ClipboardEngineHost.isScreenLocked() && captureTime <= 0L)
        if (credential.markCaptured(payload, payload.version, text)) ClipboardEngineHost.setPendingCapture(false)
    } catch (e: Exception) {
        // Only staged-image failures are reported to the host, with the exception's reason or
        // "unavailable"; other payloads are only logged by exception class name.
        if (payload is ClipboardPayload.StagedImageFile) {
            val message = (e as? ClipboardEngineHost.CaptureException)?.reason ?: "unavailable"
            Log.w("UnicEngineHost", "Background image capture failed: $message")
            ClipboardEngineHost.instance.recordFailure(context, "capture_failed:$message")
        } else Log.w("UnicEngineHost", "Background clipboard observe failed: ${e.javaClass.simpleName}")
    }
}

private fun deleteStagedFile(payload: ClipboardPayload) {
    // runCatching stops a failed delete from escaping the finally block.
    if (payload is ClipboardPayload.StagedImageFile) runCatching { payload.file.delete() }
}
