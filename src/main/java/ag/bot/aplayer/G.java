package ag.bot.aplayer;

import android.os.Build;

public class G {

    public static final boolean BUILD_DEBUG = BuildConfig.DEBUG; // false

    public static boolean maActive = false;
    public static String android = "android." + Build.VERSION.RELEASE;
    public static String aris = "arisp." + BuildConfig.VERSION_CODE;
    public static String device = Build.BRAND + " " + Build.MODEL;
    public static String infoAndroidId;
    public static String infoScreenSize;

    /**
     * MainApplication kills the background processes of each listed package every 5 seconds.
     */
    public static final String[] EXTERNAL_PACKAGES = new String[] {
            "com.google.android.youtube.tv",
            "com.netflix.ninja",
            "com.amazon.amazonvideo.livingroom",
    };

    /**
     * 0 while MainActivity is started, otherwise the time it was stopped, in epoch milliseconds.
     * MainApplication relaunches the activity once that is more than two minutes ago.
     */
    public static long lastMainActivity = 0;
    public static String slog = "";

    public static int getStatusConnectionColor(boolean connected) {
        int color;
        if (connected)
            color = 0xff00cc00; // green
        else
            color = 0xffff0000; // red
        return color;
    }

}
