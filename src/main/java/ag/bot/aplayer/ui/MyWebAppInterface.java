/*
 * Methods marked @JavascriptInterface become callable from page JavaScript through the name
 * "Android" registered in MyWeb. Each forwards to MainActivity or records a click in MyPref. The
 * two-argument playVideo and launchApp first record a click statistic and then act like their
 * one-argument forms.
 */
package ag.bot.aplayer.ui;

import ag.bot.aplayer.MainActivity;
import ag.bot.aplayer.tools.Alog;
import ag.bot.aplayer.tools.MyPref;

import android.webkit.JavascriptInterface;

public class MyWebAppInterface {
    private MainActivity ma;
    private MyPref pref;

    public MyWebAppInterface( MainActivity ma) {
        this.ma = ma;
        pref = ma.pref;
    }

    @JavascriptInterface
    public void setParam( String[] param) {

    }

    @JavascriptInterface
    public void toast( String msg) {
        ma.toast( msg);
    }

    @JavascriptInterface
    public void refresh() {
        w("refresh");
        ma.runOnUiThread( new Runnable() {
            @Override
            public void run() {
                ma.recreate();
            }
        });
    }

    @JavascriptInterface
    public void clickStat( String name) {
        w( "clickStat: " + name);
        pref.addClick( name);
    }

    @JavascriptInterface
    public void startSettings() {
        w("startSettings:");
        ma.startSettings();
    }

    @JavascriptInterface
    public void playVideo( String videoId) {
        w("playVideo: " + videoId);
        ma.playVideo( videoId);
    }

    /**
     * JavaScript picks the overload by argument count: Android.playVideo("v1","promo") records
     * "promo" and then plays v1.
     */
    @JavascriptInterface
    public void playVideo( String videoId, String name) {
        w("playVideo: " + videoId + " " + name);
        pref.addClick( name);
        ma.playVideo( videoId);
    }

    @JavascriptInterface
    public void launchApp( String name) {
        w("Launch: " + name);
        ma.launchApp( name);
    }

    /**
     * The stat name is recorded separately from the app name that is launched.
     */
    @JavascriptInterface
    public void launchApp( String name, String stat) {
        w("launchApp: " + name + " - " + stat);
        pref.addClick( stat);
        ma.launchApp( name);
    }

    protected void w( String text) {
        Alog.w( getClass().getSimpleName(), text);
    }
}
