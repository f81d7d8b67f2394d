/*
 * Shows the player screen and connects remote-control, Bluetooth and beacon input to playback and
 * app launches. onStart sends the user to settings when no URL is saved. Otherwise it sets up
 * MyPlayer with the screen's views, applies status at once, then repeats the status update and the
 * Bluetooth setup on timers. The status update applies the sleep setting, enables the radios and
 * loads ConfigJson, whose fields then steer key, volume, Bluetooth and beacon handling. G.maActive
 * and G.lastMainActivity tell the service and the application whether the screen is up and when it
 * was last stopped.
 */
package ag.bot.aplayer;

import ag.bot.aplayer.tools.MyBScanner;
import ag.bot.aplayer.tools.MyBT;
import ag.bot.aplayer.tools.MyDevice;
import ag.bot.aplayer.tools.MyHandler;
import ag.bot.aplayer.tools.MyServer;
import ag.bot.aplayer.tools.MyTaps;
import ag.bot.aplayer.tools.T;
import ag.bot.aplayer.ui.ConfigJson;
import ag.bot.aplayer.ui.MyActivity;
import ag.bot.aplayer.ui.MyPlayer;

import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

public class MainActivity extends MyActivity {

    private Handler handlerStatus;
    private View vStatus;
    private TextView tVersion;
    /**
     * A static reference set in onCreate so other code can reach the current screen; it still
     * points at the last instance after that instance stops.
     */
    public static MainActivity instance;
    private Handler handlerBT;
    private Handler handlerWeb;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        instance = this;

        tVersion = findViewById(R.id.t_version);

        vStatus = findViewById(R.id.t_status);
    }

    @Override
    protected void onStart() {
        super.onStart();

        w("onStart: ");

        G.maActive = true;

        // Returning here skips player setup, the timers and the reset of G.lastMainActivity, so
        // the application's relaunch check still counts from the previous stop.
        if (!pref.hasUrl()) {
            startActivity(SettingsActivity.class);
            return;
        }

        MyPlayer.init(this,
                findViewById(R.id.t_load),
                findViewById(R.id.video),
                findViewById(R.id.image),
                findViewById(R.id.webview));

        updateStatus();

        handlerStatus = MyHandler.interval(T.MIN, new Runnable() {
            @Override
            public void run() {
                updateStatus();
            }
        });

        handlerBT = MyHandler.interval(T.HOUR, new Runnable() {
            @Override
            public void run() {
                initBTConnection();
            }
        });

        // Reset last, after the timers start; a value of 0 makes ArisService cancel its return
        // notification and makes MainApplication stop relaunching.
        G.lastMainActivity = 0;
    }

    @Override
    protected void onStop() {
        super.onStop();

        G.maActive = false;

        MyHandler.cancel(handlerStatus);
        MyHandler.cancel(handlerBT);
        MyHandler.cancel(handlerWeb);

        ConfigJson.stop();

        MyPlayer.emptyWeb();

        // From now on ArisService posts its return notification, and MainApplication measures the
        // time since this stop.
        G.lastMainActivity = System.currentTimeMillis();
    }

    public void log(String s) {
        // Appends s on a new line so earlier lines stay; in debug mode updateStatus overwrites the
        // whole text on its next run.
        tVersion.setText(tVersion.getText() + "\n" + s);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        w("onKeyDown: " + keyCode);

        if (keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_DPAD_DOWN || keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {

            // Up, down and centre all count as one remote click, and the click is recorded before
            // any action runs.
            pref.addClick("RC click");

            // The three actions are independent: a page, a video and an app each run if
            // configured, so more than one can fire for the same key.
            if (!T.empty(ConfigJson.rcClickWeb)) {
                startWeb(ConfigJson.rcClickWeb);
            }

            if (!T.empty(ConfigJson.rcClickVid)) {
                MyPlayer.play(ConfigJson.rcClickVid);
            }

            if (!T.empty(ConfigJson.rcClickApp)) {
                launchApp(ConfigJson.rcClickApp);
            }
        }

        // Checked for every key, including the three above; the key is consumed and settings
        // opened only when MyTaps reports an unlock.
        if (MyTaps.unlockWithKey(keyCode)) {
            startSettings();
            return true;
        }

        // Returning false reports the key as not handled by this screen.
        return false;
    }

    public void startSettings() {
        startActivity(SettingsActivity.class);
    }

    public void startWeb(String url) {
        MyPlayer.showWeb(url);

        // An earlier delay is cancelled, so the screen goes back from the page 30 seconds after the
        // last call. onStop cancels it too.
        MyHandler.cancel(handlerWeb);
        handlerWeb = MyHandler.delay(T.SEC_30, new Runnable() {
            @Override
            public void run() {
                MyPlayer.showScr();
            }
        });
    }

    public void playVideo(String videoId) {

        // Posts to the UI thread, so callers on other threads can request playback.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MyPlayer.play(videoId);
            }
        });
    }

    private void updateStatus() {
        w("updateStatus: ");

        vStatus.setBackgroundColor(G.getStatusConnectionColor(MyServer.connectionOk));

        if (pref.isDebug()) {
            // For example, version code 242 and a content version of 7 give "v242.7".
            tVersion.setText("v" + BuildConfig.VERSION_CODE + "." + pref.getContentV());
            tVersion.setVisibility(View.VISIBLE);
        }
        else {
            tVersion.setVisibility(View.GONE);
        }

        boolean awake = pref.isAwake();
        w("isAwake: " + awake);

        // When asleep, the keep-screen-on flag is cleared so the display may turn off, playback
        // sleeps and the config stops; the early return also skips enabling the radios.
        if (!awake) {
            w("sleep: true");
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            MyPlayer.sleep();
            ConfigJson.stop();
            return;
        }

        // --------------------------------
        // software sleep is done
        // --------------------------------

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        device.enableBT();
        device.enableWiFi();

        // Runs on every status tick, so config fields read elsewhere follow the latest load.
        ConfigJson.init(this);

        w("updateStatus: rcVolApp: " + ConfigJson.rcVolApp);
        // A handler is set only when an app is configured; on a volume change it records a click
        // and launches that app.
        if (!T.empty(ConfigJson.rcVolApp)) {
            device.onVolumeChange(new MyDevice.VolumeHandler() {
                @Override
                public void onChange() {
                    w("MyDevice.VolumeHandler onChange");

                    pref.addClick("RC vol");

                    launchApp(ConfigJson.rcVolApp);
                }
            });
        }
    }

    public void initBTConnection() {
        w("initBTConnection: +++++++++++++++++++++++++++++++++++++++++++++++++++++++++");

        // Nothing is set up while asleep; the next timer tick tries again.
        if (!pref.isAwake()) {
            return;
        }

        if (ConfigJson.bScan) {
            MyBScanner.init(this, myBScannerHandler);
        }

        if (!T.empty(ConfigJson.btDevice)) {
            MyBT.connect(this, ConfigJson.btDevice, myBTHandler);
        }
    }

    MyBT.Handler myBTHandler = new MyBT.Handler() {
        @Override
        public void onRead(String s) {
            w("MyBT.Handler: '" + s + "'");

            if (!pref.isAwake()) {
                return;
            }

            toastd("BT " + s);
            pref.addClick("BT " + s);

            // s picks the config keys: for s = "3" the app key is "bt-3-app" and the video key is
            // "v3". A configured app takes priority and ends the handling before the video path.
            String bt = ConfigJson.json.optString("bt-" + s + "-app");
            if (!T.empty(bt)) {
                launchApp(bt);
                return;
            }

            String v = ConfigJson.json.optString("v" + s);
            if (!T.empty(v)) {

                // If the screen is stopped it is started first, then MyPlayer plays s itself; the
                // "v" entry only decides whether playback happens.
                if (!G.maActive) {
                    startActivityNew(MainActivity.class);
                }

                MyPlayer.play(s);
            }
        }
    };

    MyBScanner.Handler myBScannerHandler = new MyBScanner.Handler() {
        @Override
        public void onScanBeacon(String s) {

            if (!pref.isAwake()) {
                return;
            }

            toastd("BS " + s);
            pref.addClick("BS " + s);

            // Unlike the Bluetooth path, this plays s with no config check and starts the screen
            // afterwards if it is stopped.
            MyPlayer.play(s);

            if (!G.maActive) {
                startActivityNew(MainActivity.class);
            }
        }
    };

}
