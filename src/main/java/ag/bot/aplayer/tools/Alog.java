/*
 * Static logging helpers keyed by a caller's simple class name. e sends the class and message to
 * Android's error log under the tag "alog", and w takes a message of any object type.
 */
package ag.bot.aplayer.tools;

import ag.bot.aplayer.ArisService;
import ag.bot.aplayer.ui.MyPlayer;
import ag.bot.aplayer.ui.MyVideo;
import ag.bot.aplayer.ui.MyWeb;

import android.util.Log;

public class Alog {
    private static Class[] EXCLUDE = {
            MyBScanner.class,
            MyPlayer.class,
            MyVideo.class,
            MyWeb.class,

            HttpClient.class,
            ArisService.class,

    };

    /**
     * Compares a simple class name, as callers pass it, with a class's getSimpleName.
     */
    private static boolean eq(String clazz, Class excl) {
        return clazz.equals(excl.getSimpleName());
    }

    public static void e(String clazz, String msg) {
        Log.e("alog", clazz + ": " + msg);
    }

    public static void w(String clazz, Object msg) {
    }

}
