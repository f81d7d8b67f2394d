package ag.bot.aplayer.ui;

import ag.bot.aplayer.MainActivity;
import ag.bot.aplayer.tools.Alog;
import ag.bot.aplayer.tools.MyDownload;
import ag.bot.aplayer.tools.T;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

import org.json.JSONObject;

/**
 * Static holder of the player config read from the URL stored in prefs.
 */
public class ConfigJson {

  private static MainActivity ma;

  public static JSONObject json;
  private static String urlLoaded;

  public static String major;
  public static String btDevice;
  public static boolean bScan;

  public static String rcClickApp, rcClickWeb, rcClickVid, rcVolApp;


  public static void init(MainActivity mainActivity) {
    ma = mainActivity;

    String url = ma.pref.getUrl();
    w("load: " + url);
    if (T.empty(url)) return;
    // The same URL is loaded only once until stop(), or an invalid file, clears urlLoaded.
    if (T.eq(urlLoaded, url)) return;
    urlLoaded = url;

    File file = MyDownload.getLocalFile(ma, url);
    w("load: " + file);
    if (file == null) return;

    // A cached file of 100 bytes or less is treated as incomplete and downloaded again.
    if (file.exists() && file.length() > 100) load(file);
    else {
      ma.toast("Downloading ..");
      // The download is asynchronous, so load runs later from the callback.
      MyDownload.downloadFile(ma, url, new MyDownload.Event() {
        @Override public void onOK(File file) {
          w("downloadFile: " + file.getPath());
          load(file);
        }
      });
    }
  }

  public static void load(File file) {
    w("load: " + file.getPath());

    json = getJSON(file);
    // On an unreadable or invalid file, the fields keep their previous values. The file is dropped,
    // so that the next status update downloads the config again.
    if (json == null) {
      file.delete();
      urlLoaded = null;
      return;
    }
    w(json);

    // optString yields "" for absent keys, so callers test with T.empty rather than for null.
    btDevice = json.optString("bt-device");
    bScan = json.optBoolean("b-scan");
    major = json.optString("major");
    rcClickApp = json.optString("rc-click-app");
    rcClickWeb = json.optString("rc-click-web");
    rcClickVid = json.optString("rc-click-vid");
    rcVolApp = json.optString("rc-vol-app");

    ma.initBTConnection();

    // showScr reads ConfigJson.json, so it has to run after json is assigned above.
    MyPlayer.showScr();
  }

  //------------------------------------------------------------------------------------------------------------------
  public static void stop() {
    urlLoaded = null;
  }

  private static JSONObject getJSON(File file) {
    try {
      StringBuilder buf = new StringBuilder();
      BufferedReader br = new BufferedReader(new FileReader(file));
      String sLine;
      while ((sLine = br.readLine()) != null) {
        buf.append(sLine);
        buf.append('\n');
      }
      br.close();
      return new JSONObject(buf.toString());
    } catch (Exception e) {
      e.printStackTrace();
      return null;
    }
  }

  private static void w(Object t) {
    Alog.w("ConfigJson", t);
  }
}
