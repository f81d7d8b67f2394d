package ag.bot.aplayer.ui;

import ag.bot.aplayer.MainActivity;
import ag.bot.aplayer.tools.Alog;
import ag.bot.aplayer.tools.T;

import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

/**
 * Static front for the video and web views. init must run before any other call.
 */
public class MyPlayer {
  private static MainActivity ma;

  private static MyVideo myVideo;
  private static MyWeb myWeb;

  private static TextView tLoad;

  //------------------------------------------------------------------------------------------------------------------
  public static void init(MainActivity ma, TextView tLoad2, VideoView videoView, ImageView imageView, WebView webView) {
    MyPlayer.ma = ma;
    tLoad = tLoad2;

    myVideo = new MyVideo(ma, videoView, imageView, myVideoHandler);
    myWeb = new MyWeb(ma, webView);
  }

  /**
   * When a video ends, the screen content from the config starts again.
   */
  private static MyVideo.Handler myVideoHandler = new MyVideo.Handler() {
    @Override public void onComplete() {
      playScr();
    }
  };

  public static void play(String t) {
    w("play: " + t);
    myWeb.empty();
    playV(t);
  }

  public static void showWeb(String t) {
    if (!T.empty(t)) {
      // Loads a file next to the config, so ".../player.json" with t = "menu.html" becomes
      // ".../menu.html". Without "player.json" in the URL, the config URL itself is loaded.
      String url = ma.pref.getUrl().replace("player.json", t);
      myWeb.load(url, "", "");
      myVideo.hide();
    }
  }

  public static void emptyWeb() {
    if (myWeb != null) myWeb.empty();
  }

  public static void showScr() {
    emptyWeb();
    playScr();
  }

  public static void sleep() {
    w("sleep:");
    emptyWeb();
    myVideo.hide();
  }

  private static void playV(String v1) {
    if (ConfigJson.json == null) return;
    String folder = ConfigJson.json.optString("folder");
    // The key is "v" plus the argument, so play("3") reads "v3". A missing key falls back to the
    // screen content.
    String v2 = ConfigJson.json.optString("v" + v1);
    boolean repeat = ConfigJson.json.optBoolean("repeat", false);

    w("playV: " + v2 + " " + repeat);
    if (T.empty(v2)) {
      w("playV: no video - playScr - return");
      playScr();
    } else myVideo.playUrl(folder + v2, repeat);
  }

  private static void playScr() {
    if (ConfigJson.json == null) return;

    String folder = ConfigJson.json.optString("folder");
    String scr = ConfigJson.json.optString("scr");
    String scrs = ConfigJson.json.optString("scr-sync");

    // Defaults to 30 when the key is absent.
    myVideo.imgTimeout = ConfigJson.json.optInt("img-timeout", 30);

    w("playplayScr: scr:" + scr + " scrs:" + scrs);
    // scr and scr-sync may both be set, and then both are started in this order.
    if (!T.empty(scr)) myVideo.playScr(folder + scr);
    if (!T.empty(scrs)) myVideo.playScrSync(folder + scrs);
  }

  //------------------------------------------------------------------------------------------------------------------

  private static void w(Object t) {
    Alog.w("MyPlayer", t);
  }

}
