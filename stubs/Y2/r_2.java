/*
 * Stand-in under a shortened name for AndroidX's androidx.core.splashscreen.SplashScreenViewProvider:
 * a is the splash view and b removes it.
 */
package Y2;

import android.view.View;

import androidx.core.splashscreen.SplashScreenViewProvider;

public final class r_2 {
    private final SplashScreenViewProvider provider;

    r_2(SplashScreenViewProvider provider) {
        this.provider = provider;
    }

    /** getView */
    public View a() {
        return provider.getView();
    }

    /** remove */
    public void b() {
        provider.remove();
    }
}
