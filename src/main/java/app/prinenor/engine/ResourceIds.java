/*
 * Integer resource identifiers for the titles, texts and channel strings that the background-sync
 * notifications pass to Context.getString; being mutable static ints, they are read at each use,
 * so reassigning one changes later lookups.
 */
package app.prinenor.engine;

public abstract class ResourceIds {
    public static int clipboardSyncTitle = 2131755359;
    public static int clipboardSyncText = 2131755360;
    public static int clipboardSyncSummary = 2131755361;
    public static int settingsTitle = 2131755362;
    public static int restartChannelName = 2131755363;
    public static int restartChannelDescription = 2131755364;
    public static int defaultSyncTitle = 2131755365;
    public static int syncTitle = 2131755366;
    public static int stopTitle = 2131755367;
    public static int stopText = 2131755368;
    public static int pauseTitle = 2131755369;
    public static int restartText = 2131755370;
    public static int restartTitle = 2131755371;
}
