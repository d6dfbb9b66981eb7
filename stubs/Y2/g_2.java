/*
 * Stand-in under a shortened name for AndroidX's androidx.core.splashscreen.SplashScreen: b.a
 * installs the real splash screen on an activity, c sets its keep-on-screen condition and d its
 * exit animation listener, which receives the splash view's provider as r_2.
 */
package Y2;

import android.app.Activity;

import androidx.core.splashscreen.SplashScreen;

public final class g_2 {
    public static final Companion b = new Companion();
    private final SplashScreen splashScreen;

    private g_2(SplashScreen splashScreen) {
        this.splashScreen = splashScreen;
    }

    public static final class Companion {
        private Companion() {}

        /** installSplashScreen */
        public g_2 a(Activity activity) {
            return new g_2(SplashScreen.installSplashScreen(activity));
        }
    }

    /** setKeepOnScreenCondition */
    public void c(SplashScreen.KeepOnScreenCondition condition) {
        splashScreen.setKeepOnScreenCondition(condition);
    }

    /** setOnExitAnimationListener */
    public void d(ExitAnimationListener listener) {
        splashScreen.setOnExitAnimationListener(provider -> listener.onSplashScreenExit(new r_2(provider)));
    }

    public interface ExitAnimationListener {
        void onSplashScreenExit(r_2 provider);
    }
}
