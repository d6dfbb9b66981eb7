/*
 * Keeps the splash on screen until startup calls dismiss or a 4.5-second fallback timer fires. The
 * keep-on-screen callback polls the volatile keepOnScreen flag; dismiss and the timer clear it and
 * invalidate the content view so the callback is checked again. Timer state and view access run on
 * the main-looper handler, while dismiss may be called from any thread. The activity is held
 * through a weak reference, so the controller does not keep it alive.
 */
package app.prinenor.engine;

import kotlin.jvm.internal.Intrinsics;

import android.app.Activity;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.animation.AccelerateInterpolator;

import androidx.core.splashscreen.SplashScreen;
import androidx.core.splashscreen.SplashScreenViewProvider;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;

public final class SplashScreenController {
    public static final SplashScreenController INSTANCE = new SplashScreenController();
    private static final Handler handler = new Handler(Looper.getMainLooper());
    private static volatile boolean keepOnScreen = true;
    /**
     * Remembers a dismiss that came before install, so a later install starts with keepOnScreen
     * already false.
     */
    private static volatile boolean dismissed = false;
    private static WeakReference activityRef = null;
    private static Runnable hideRunnable = null;

    private SplashScreenController() {
    }

    private static final boolean shouldKeepOnScreen() {
        return keepOnScreen;
    }

    /**
     * Fades the splash view to transparent over 220 ms, then removes it.
     */
    private static final void animateOut(SplashScreenViewProvider provider) {
        Intrinsics.checkNotNullParameter(provider, "provider");
        provider.getView().animate().setDuration(220L).alpha(0.0f).setInterpolator(new AccelerateInterpolator()).withEndAction(() -> {
            removeSplashView(provider);
        }).start();
    }

    /**
     * A failure while removing the view is swallowed, so the animation end action never throws.
     */
    private static final void removeSplashView(SplashScreenViewProvider provider) {
        try {
            provider.remove();
        } catch (Throwable th) {
        }
    }

    private final void scheduleHide() {
        handler.post(SplashScreenController::restartHideTimer);
    }

    /**
     * Cancels the pending fallback timer; the invalidate makes the keep-on-screen callback see the
     * false flag set by dismiss.
     */
    private static final void finishHide() {
        Runnable runnable = hideRunnable;
        if (runnable != null) {
            handler.removeCallbacks(runnable);
        }
        hideRunnable = null;
        Reference ref = activityRef;
        if (ref != null) {
            Activity activity = (Activity) ref.get();
            if (activity != null) {
                View view = activity.findViewById(android.R.id.content);
                if (view != null) {
                    view.invalidate();
                }
            }
        }
    }

    // Drops the splash screen after a timeout in case startup never dismisses it.
    private static final void restartHideTimer() {
        Runnable runnable = hideRunnable;
        if (runnable != null) {
            handler.removeCallbacks(runnable);
        }
        hideRunnable = null;
        // The timer is only armed while the splash is still kept, and each call replaces the
        // previous timer, so at most one is pending.
        if (keepOnScreen) {
            Runnable runnable2 = () -> hideSplash();
            hideRunnable = runnable2;
            handler.postDelayed(runnable2, 4500L);
        }
    }

    private static final void hideSplash() {
        keepOnScreen = false;
        Reference ref = activityRef;
        if (ref != null) {
            Activity activity = (Activity) ref.get();
            if (activity != null) {
                View view = activity.findViewById(android.R.id.content);
                if (view != null) {
                    view.invalidate();
                }
            }
        }
    }

    public final void dismiss() {
        // Both flags are set before the post, so a poll on any thread already sees false.
        dismissed = true;
        keepOnScreen = false;
        handler.post(SplashScreenController::finishHide);
    }

    public final void install(Activity activity) {
        Intrinsics.checkNotNullParameter(activity, "activity");
        // The first call records the process start time for StartupTracker.
        StartupTracker.INSTANCE.markStartTime();
        SplashScreen splashScreen = SplashScreen.installSplashScreen(activity);
        activityRef = new WeakReference(activity);
        keepOnScreen = !dismissed;
        splashScreen.setKeepOnScreenCondition(() -> {
            return shouldKeepOnScreen();
        });
        // Fade the splash view out on devices older than Android 12.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            splashScreen.setOnExitAnimationListener(SplashScreenController::animateOut);
        }
        scheduleHide();
    }
}
