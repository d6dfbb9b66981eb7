/*
 * Stand-in for the string resources of androidx.startup under a cut package: startup is the id of
 * the string that marks an initializer in the provider's meta-data.
 */
package startup;

public final class StringRes {
    public static final int startup = app.prinenor.R.string.androidx_startup;

    private StringRes() {}
}
