/*
 * Decides when the activity's UI may be released so background sync can run, and restores it
 * afterwards. A main-thread handler runs checkRunnable after resume. It releases the UI only when
 * the activity is resumed, syncing is enabled, no focus owner exists, and no activity results or
 * new intents are pending. It also waits until the idle, suppression and auth-redirect deadlines
 * have passed. After release the process exits if nothing is left to wait for; otherwise the
 * activity is recreated once it is no longer resumed. Companion fields are process-wide and shared
 * by every instance.
 */
package app.prinenor.engine

import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.View
import com.facebook.react.ReactActivity
import com.facebook.react.ReactHost
import kotlin.system.exitProcess

internal class BackgroundSyncController(
    private val activity: ReactActivity,
    private val reactHost: () -> ReactHost?,
) {
    /**
     * All state here is changed on the main thread; addRequest hops onto it when called from
     * elsewhere.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Request codes still awaiting a result; any entry blocks sync.
     */
    private val pendingRequests = mutableSetOf<Int>()
    private var resumed = false
    private var lastInteractionMs = 0L
    private var pendingAuthRedirect: Uri? = null
    private var authDeadlineMs = 0L
    private var releasePending = false
    private var settled = false
    private var recreating = false
    private var intentPending = false
    private val lockToken = Any()

    private val checkRunnable: Runnable =
        Runnable {
            // Once a release has started or completed, polling stops for good.
            if (releasePending || settled || !canRunSync()) {
                return@Runnable
            }
            // Registered work that reports itself busy causes a re-check after 750 ms.
            if (pendingWork?.check?.invoke() == true) {
                handler.postDelayed(checkRunnable, POLL_DELAY_MS)
                return@Runnable
            }
            val waitMs = millisUntilCheck()
            if (waitMs > 0L) {
                handler.postDelayed(checkRunnable, waitMs)
                return@Runnable
            }
            releaseForSync()
        }

    fun handleNewIntent(intent: Intent): Boolean {
        // A new intent cancels the pending check and lifts suppression. A matching auth callback
        // clears the pending redirect. The method returns true only after release has begun: it
        // then stores the intent and sets intentPending, which blocks any further sync.
        handler.removeCallbacks(checkRunnable)
        suppressUntilMs = 0L
        pendingAuthRedirect
            ?.takeIf { redirectMatches(it, intent.data) }
            ?.let { pendingAuthRedirect = null }
        if (!releasePending && !settled) {
            return false
        }

        activity.intent = intent
        intentPending = true
        return true
    }

    fun onStop() {
        updateFocus(false)
        handler.removeCallbacks(checkRunnable)
    }

    fun onPaused() {
        handler.removeCallbacks(checkRunnable)
        resumed = false
        // Clearing the interaction time stops an earlier idle grace period from delaying checks
        // after the next resume.
        lastInteractionMs = 0L
        suppressUntilMs = 0L
        updateFocus(activity.hasWindowFocus())
        recreateIfSettled()
    }

    fun onResumed() {
        resumed = true
        updateFocus(false)
        handler.removeCallbacks(checkRunnable)
        // The first check runs 750 ms after resume, never immediately.
        handler.postDelayed(checkRunnable, POLL_DELAY_MS)
    }

    fun updateFocus(windowHasFocus: Boolean) {
        if (windowHasFocus && !resumed) {
            // Ownership is process-wide, so the wakeup listener fires only when this instance
            // newly takes it. Any other call releases ownership, but only if this instance holds
            // it.
            val changed = syncControllerOwner !== lockToken
            syncControllerOwner = lockToken
            if (changed) {
                syncControllerWakeup?.invoke()
            }
            return
        }

        if (syncControllerOwner === lockToken) {
            syncControllerOwner = null
        }
    }

    fun addRequest(
        intent: Intent,
        requestCode: Int,
    ) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            handler.post { addRequest(intent, requestCode) }
            return
        }

        recordInteraction()
        // Negative request codes are not tracked and therefore never block sync.
        if (requestCode >= 0) {
            pendingRequests.add(requestCode)
        }
        intent.authorizeRedirect?.let {
            pendingAuthRedirect = it
            // An authorize link delays sync for up to five minutes, or until the matching callback
            // intent arrives.
            authDeadlineMs = SystemClock.elapsedRealtime() + AUTH_DEADLINE_MS
        }
    }

    fun removeRequest(requestCode: Int) {
        pendingRequests.remove(requestCode)
    }

    private fun recordInteraction() {
        lastInteractionMs = SystemClock.elapsedRealtime()
    }

    private fun releaseForSync() {
        // A missing host or delegate aborts silently and no check is reposted, so the next resume
        // starts polling again.
        val host = reactHost() ?: return
        val delegate = activity.reactActivityDelegate
        if (delegate == null || host.currentReactContext == null) {
            return
        }

        // Set before the UI is released, so handleNewIntent captures intents from this point on.
        releasePending = true
        delegate.unloadApp()
        activity.setContentView(View(activity))
        host.destroy("UI released during Android background sync", null) { _ ->
            handler.post {
                releasePending = false
                settled = true
                // Nothing left to wait for: end the process instead of rebuilding the UI.
                if (canRunSync() && pendingWork?.check?.invoke() != true && millisUntilCheck() <= 0L) {
                    exitProcess(0)
                }
                recreateIfSettled()
            }
        }
    }

    private fun recreateIfSettled() {
        // The recreating flag ensures only one recreate call, and the activity is rebuilt only
        // when it is not in the foreground.
        if (!resumed && settled && !recreating && !activity.isDestroyed && !activity.isFinishing) {
            recreating = true
            activity.recreate()
        }
    }

    /**
     * Returns the latest of the three deadlines minus now. For example, an interaction at 10000 ms
     * gives a deadline of 12000 ms, so at 11200 ms the wait is 800. Unset deadlines count as 0,
     * which is always in the past.
     */
    private fun millisUntilCheck(): Long =
        maxOf(
            suppressUntilMs,
            lastInteractionMs.takeIf { it != 0L }?.let { it + IDLE_GRACE_MS } ?: 0L,
            pendingAuthRedirect?.let { authDeadlineMs } ?: 0L,
        ) - SystemClock.elapsedRealtime()

    private fun canRunSync(): Boolean =
        resumed &&
            syncControllerEnabled &&
            !hasOwner() &&
            !activity.isDestroyed &&
            !activity.isFinishing &&
            !activity.isChangingConfigurations &&
            !intentPending &&
            pendingRequests.isEmpty()

    // Redirect URI of a CLI authorize deep link, if the intent is one.
    private val Intent.authorizeRedirect: Uri?
        get() {
            // Only a VIEW intent for a hierarchical path ending in /cli/authorize, with a
            // non-empty code_challenge, counts as an authorize link. Its redirect_uri must have
            // host auth and path /callback.
            val uri = data ?: return null
            if (action != Intent.ACTION_VIEW ||
                !uri.isHierarchical ||
                uri.path?.endsWith("/cli/authorize") != true ||
                uri.getQueryParameter("code_challenge").isNullOrEmpty()
            ) {
                return null
            }
            val redirect = uri.getQueryParameter("redirect_uri") ?: return null
            return Uri.parse(redirect)
                ?.takeIf { it.host == "auth" && it.path == "/callback" }
        }

    /**
     * The query is ignored, so a callback carrying any parameters still matches.
     */
    private fun redirectMatches(redirect: Uri, incoming: Uri?): Boolean =
        incoming != null &&
            redirect.scheme == incoming.scheme &&
            redirect.host == incoming.host &&
            redirect.path == incoming.path

    companion object {
        private const val POLL_DELAY_MS = 750L
        private const val IDLE_GRACE_MS = 2_000L
        private const val AUTH_DEADLINE_MS = 300_000L

        @Volatile
        private var suppressUntilMs = 0L

        @Volatile
        private var syncControllerEnabled = false

        @Volatile
        private var syncControllerOwner: Any? = null

        @Volatile
        private var pendingWork: PendingWork? = null

        @Volatile
        private var syncControllerWakeup: (() -> Unit)? = null

        fun setEnabled(enabled: Boolean) {
            syncControllerEnabled = enabled
        }

        /**
         * A single listener slot: registering replaces any earlier listener and fires at once if
         * an owner already exists.
         */
        fun registerResumeListener(listener: () -> Unit) {
            syncControllerWakeup = listener
            if (hasOwner()) {
                listener()
            }
        }

        fun removeResumeListener(listener: () -> Unit) {
            // Removal is by identity, so a stale listener cannot clear a newer one.
            if (syncControllerWakeup === listener) {
                syncControllerWakeup = null
            }
        }

        fun registerPendingWork(
            owner: Any,
            check: () -> Boolean,
        ) {
            // Only one piece of work is held; a newer registration replaces it, and only the same
            // owner can clear it.
            pendingWork = PendingWork(owner, check)
        }

        fun clearPendingWork(owner: Any) {
            if (pendingWork?.owner === owner) {
                pendingWork = null
            }
        }

        fun extendSuppression() {
            suppressUntilMs = SystemClock.elapsedRealtime() + 60_000L
        }

        fun hasOwner(): Boolean = syncControllerOwner != null

        private data class PendingWork(
            val owner: Any,
            val check: () -> Boolean,
        )
    }
}
