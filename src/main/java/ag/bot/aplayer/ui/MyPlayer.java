/*
 * Static front for the player screen: it decides whether a video, the screen content or a web page
 * is shown, using values from ConfigJson.json. init has to run first, since the other methods use
 * the video and web helpers it creates; only emptyWeb checks for that. When a video finishes, the
 * video handler plays the screen content again, so the screen falls back to it after each clip.
 */
package ag.bot.aplayer.ui;

import ag.bot.aplayer.MainActivity;
import ag.bot.aplayer.tools.Alog;
import ag.bot.aplayer.tools.T;

import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

public class MyPlayer {
  private static MainActivity ma;

  private static MyVideo myVideo;
  private static MyWeb myWeb;

  private static TextView tLoad;

  //------------------------------------------------------------------------------------------------------------------
  public static void init(MainActivity ma, TextView tLoad, VideoView videoView, ImageView imageView, WebView webView) {
    MyPlayer.ma = ma;
    MyPlayer.tLoad = tLoad;

    myVideo = new MyVideo(ma, videoView, imageView, myVideoHandler);
    myWeb = new MyWeb(ma, webView);
  }

  /**
   * Built when the class loads, so it exists before init passes it to MyVideo.
   */
  private static MyVideo.Handler myVideoHandler = new MyVideo.Handler() {
    @Override public void onComplete() {
      playScr();
    }
  };

  /**
   * The web page is cleared first, so a video replaces any page shown.
   */
  public static void play(String videoId) {
    w("play: " + videoId);
    myWeb.empty();
    playV(videoId);
  }

  public static void showWeb(String page) {
    if (!T.empty(page)) {
      // Loads a file next to the config, so ".../player.json" with page = "menu.html" becomes
      // ".../menu.html". Without "player.json" in the URL, the config URL itself is loaded.
      String url = ma.pref.getUrl().replace("player.json", page);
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

  /**
   * Example: videoId "3" reads the key "v3" and plays folder plus that value; with no such key the
   * screen content plays instead. Nothing happens until a config is loaded.
   */
  private static void playV(String videoId) {
    if (ConfigJson.json == null) return;
    String folder = ConfigJson.json.optString("folder");
    String video = ConfigJson.json.optString("v" + videoId);
    boolean repeat = ConfigJson.json.optBoolean("repeat", false);

    w("playV: " + video + " " + repeat);
    if (T.empty(video)) {
      w("playV: no video - playScr - return");
      playScr();
    } else myVideo.playUrl(folder + video, repeat);
  }

  /**
   * img-timeout defaults to 30 when absent; if both "scr" and "scr-sync" are set, both are
   * started, in that order.
   */
  private static void playScr() {
    if (ConfigJson.json == null) return;

    String folder = ConfigJson.json.optString("folder");
    String scr = ConfigJson.json.optString("scr");
    String scrs = ConfigJson.json.optString("scr-sync");

    myVideo.imgTimeout = ConfigJson.json.optInt("img-timeout", 30);

    w("playScr: scr:" + scr + " scrs:" + scrs);
    if (!T.empty(scr)) myVideo.playScr(folder + scr);
    if (!T.empty(scrs)) myVideo.playScrSync(folder + scrs);
  }

  //------------------------------------------------------------------------------------------------------------------

  private static void w(Object t) {
    Alog.w("MyPlayer", t);
  }

}
