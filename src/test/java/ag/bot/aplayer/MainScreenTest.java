/*
 * Drives MainActivity as a viewer would: the stored config's content is shown and looped, a cached
 * config file is reused only above a size limit, remote keys open the menu page, play videos,
 * launch apps or open settings, a volume change launches an app, the end of playback returns to
 * the screen image, the web page gets its settings and an Android object, and outside the wake
 * hours the player blanks and lets the screen sleep. Each check reads the front activity's views
 * through the AppTest helpers, and time moves only with Host.advance.
 */
package ag.bot.aplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ag.bot.aplayer.tools.MyDevice;
import ag.bot.aplayer.tools.MyPref;
import ag.bot.aplayer.tools.TT;
import ag.bot.aplayer.ui.MyApplication;
import ag.bot.aplayer.ui.MyPlayer;
import ag.bot.aplayer.ui.MyWebAppInterface;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.PermissionRequest;
import android.webkit.WebResourceError;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.VideoView;

import host.Host;
import host.TestHost;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class MainScreenTest extends AppTest {

    private static final String SHOP_APP = "com.example.tv.shop";

    /**
     * Sends only the key-down event straight to the front activity, then follows any activity it
     * started so the next key goes to the new screen.
     */
    private static void key(int code) {
        Host.front().onKeyDown(code, new KeyEvent(KeyEvent.ACTION_DOWN, code));
        Host.follow();
    }

    /** The video view's player reaches the end. */
    private static void endVideo() {
        // Calls the app's completion listener directly, passing null for the player.
        shadowOf((VideoView) view(R.id.video)).getOnCompletionListener().onCompletion(null);
    }

    /** Closes the app and opens it again with app2 stored, as a ping would leave it. */
    private static void reopenWithApp2() {
        // Closing everything first makes the next launch read the stored url afresh; "sleep:
        // never" keeps the player awake whatever the clock says.
        Host.closeAll();
        MyApplication.pref.setServiceData("", "https://www.service.example/aris/app2/player.json", "sleep: never", 0);
        Host.launch();
    }

    private static WebView web() {
        return (WebView) view(R.id.webview);
    }

    @Test
    public void contentOfTheConfigIsShownAndLooped() {
        connect("app1");
        // 320 pixels is scr.png, app1's screen image; the downloaded config is cached as
        // aris_app1_player.json.
        assertTrue(Host.settle(() -> imageWidth() == 320));
        assertTrue(new File(Host.front().getFilesDir(), "aris_app1_player.json").length() > 100);
        assertEquals(0xff00cc00, ((ColorDrawable) view(R.id.t_status).getBackground()).getColor());

        // app2: the screen video loops, and the synchronised one plays at the next minute
        reopenWithApp2();
        assertTrue(Host.settle(() -> "aris_media_v2.mp4".equals(video())));
        // Ending the screen video leaves the same file playing, which is the loop; the
        // synchronised video starts once the clock passes the next minute.
        endVideo();
        assertEquals("aris_media_v2.mp4", video());
        Host.advance(Duration.ofMinutes(1));
        assertTrue(Host.settle(() -> "aris_media_sync.mp4".equals(video())));
    }

    @Test
    public void cachedConfigIsReusedOnlyWhenOver100Bytes() throws Exception {
        MyPref pref = MyApplication.pref;
        pref.setServiceData("", "https://www.service.example/aris/app1/player.json", "sleep: never", 0);
        File cached = new File(org.robolectric.RuntimeEnvironment.getApplication().getFilesDir(), "aris_app1_player.json");
        String config = "{\"folder\": \"https://www.service.example/aris/media/\", \"scr\": \"promo.png\"}";
        // The config is 73 ASCII characters, so 40 spaces bring the file to 113 bytes, over 100:
        // the cached config is used and promo.png, 200 wide, shows.
        Files.writeString(cached.toPath(), config + " ".repeat(40));
        Host.launch();
        assertTrue(Host.settle(() -> imageWidth() == 200));
        Host.closeAll();

        // Unpadded, the file is 73 bytes, not over 100, so it is ignored and the downloaded config
        // shows scr.png, 320 wide.
        Files.writeString(cached.toPath(), config);
        Host.launch();
        assertTrue(Host.settle(() -> imageWidth() == 320));
    }

    @Test
    public void remoteKeysShowThePageThenTheScreenAgain() {
        connect("app1");
        // DPAD_CENTER logs an "RC click" and loads app1's menu.html into the web view; 30 s later
        // the view hides and the screen image returns.
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(MyApplication.pref.getClicks().startsWith("RC click,"));
        assertEquals("https://www.service.example/aris/app1/menu.html", shadowOf(web()).getLastLoadedUrl());
        assertEquals(View.VISIBLE, web().getVisibility());
        Host.advance(Duration.ofSeconds(30));
        assertEquals(View.GONE, web().getVisibility());
        assertTrue(Host.settle(() -> imageWidth() == 320));
    }

    @Test
    public void remoteKeysPlayTheVideoAndLaunchTheApp() {
        connect("app2");
        // DPAD_UP asks for SHOP_APP before it is installed, so the app toasts that it is missing
        // and v1 plays; once it is installed, DPAD_DOWN launches it.
        key(KeyEvent.KEYCODE_DPAD_UP);
        assertEquals("App not found: " + SHOP_APP, ShadowToast.getTextOfLatestToast());
        assertTrue(Host.settle(() -> "aris_media_v1.mp4".equals(video())));
        TestHost.installApp(SHOP_APP);
        key(KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals(SHOP_APP, lastOutside().getPackage());
    }

    @Test
    public void leftLeftRightRightOpensSettings() {
        connect("app1");
        // Codes 21, 19 and 22 are left, up and right. The up as third key breaks the first
        // attempt, and after these eight the last three keys are left, left, right; the ninth key,
        // right, completes left, left, right, right.
        int[] wrong = {21, 21, 19, 22, 22, 21, 21, 22};
        for (int code : wrong) key(code);
        assertTrue(Host.front() instanceof MainActivity);
        key(22);
        assertTrue(Host.front() instanceof SettingsActivity);
    }

    @Test
    public void volumeChangeLaunchesTheVolumeApp() {
        connect("app1");
        TestHost.installApp(SHOP_APP);
        AudioManager audio = (AudioManager) Host.front().getSystemService(Context.AUDIO_SERVICE);
        // the next status update, a minute on, hooks the volume of the config just read
        Host.advance(Duration.ofMinutes(1));
        // Before the volume changes, no intent has gone to SHOP_APP.
        assertTrue(Host.outside.stream().noneMatch(i -> SHOP_APP.equals(i.getPackage())));
        int volume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
        new MyDevice(Host.front()).volumeStreamMusicAdd(5); // a step under one level of 15
        // The music stream rises one level, and a second later SHOP_APP is launched and "RC vol,"
        // logged.
        assertEquals(volume + 1, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        Host.advance(Duration.ofSeconds(1));
        assertEquals(SHOP_APP, lastOutside().getPackage());
        assertTrue(MyApplication.pref.getClicks().contains("RC vol,"));
    }

    @Test
    public void playbackEndReturnsToTheScreenUnlessRepeat() {
        connect("app1");
        assertTrue(Host.settle(() -> imageWidth() == 320));
        // Playing v2 shows the video view, and when it ends the screen image returns; content 3 is
        // promo.png, 200 wide, which gives way to scr.png after 20 s.
        MyPlayer.play("2");
        assertTrue(Host.settle(() -> "aris_media_v2.mp4".equals(video()) && view(R.id.video).getVisibility() == View.VISIBLE));
        endVideo();
        assertTrue(Host.settle(() -> imageWidth() == 320));
        MyPlayer.play("3");
        assertTrue(Host.settle(() -> imageWidth() == 200));
        Host.advance(Duration.ofSeconds(20));
        assertTrue(Host.settle(() -> imageWidth() == 320));

        // app2 repeats: the video that ends starts again
        reopenWithApp2();
        MyPlayer.play("1");
        assertTrue(Host.settle(() -> "aris_media_v1.mp4".equals(video())));
        endVideo();
        Host.advance(Duration.ofSeconds(1));
        assertEquals("aris_media_v1.mp4", video());
    }

    /** A page of origin asks for the camera; the answer the app gives. */
    private static String permission(String origin) {
        String[] answer = {"none"};
        shadowOf(web()).getWebChromeClient().onPermissionRequest(new PermissionRequest() {
            @Override public Uri getOrigin() { return Uri.parse(origin); }
            @Override public String[] getResources() { return new String[] {RESOURCE_VIDEO_CAPTURE}; }
            @Override public void grant(String[] resources) { answer[0] = "granted"; }
            @Override public void deny() { answer[0] = "denied"; }
        });
        return answer[0];
    }

    @Test
    public void webPageGetsTheDeviceAndItsAndroidObjectWorks() throws InterruptedException {
        connect("app1");
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        // Finishing the page evaluates a call to webViewPageFinished guarded by typeof, so a page
        // without that function raises no script error.
        shadowOf(web()).getWebViewClient().onPageFinished(web(), shadowOf(web()).getLastLoadedUrl());
        assertEquals("if (typeof webViewPageFinished === 'function') webViewPageFinished()", shadowOf(web()).getLastEvaluatedJavascript());
        // A console error and a load error both go to the stored error log; the load error is
        // stored as its toString text, "load error net::ERR_NAME_NOT_RESOLVED".
        shadowOf(web()).getWebChromeClient().onConsoleMessage(new ConsoleMessage("Data is not defined", "menu.html", 7, ConsoleMessage.MessageLevel.ERROR));
        shadowOf(web()).getWebViewClient().onReceivedError(web(), null, new WebResourceError() {
            @Override public int getErrorCode() { return -2; }
            @Override public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
            @Override public String toString() { return "load error " + getDescription(); }
        });
        assertTrue(MyApplication.pref.getError().contains("ERROR Data is not defined menu.html 7"));
        assertTrue(MyApplication.pref.getError().contains("load error net::ERR_NAME_NOT_RESOLVED"));
        // Mixed content runs in compatibility mode, and pages loaded from file URLs may not reach
        // other files or origins.
        assertEquals(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE, web().getSettings().getMixedContentMode());
        assertFalse(web().getSettings().getAllowFileAccessFromFileURLs() || web().getSettings().getAllowUniversalAccessFromFileURLs());
        // The camera is denied to another origin and granted to the service's own.
        assertEquals("denied", permission("https://elsewhere.example"));
        assertEquals("granted", permission("https://www.service.example"));

        // The object the page sees as Android; each method is called as the page would call it.
        MyWebAppInterface android = (MyWebAppInterface) shadowOf(web()).getJavascriptInterface("Android");
        android.toast("Hello");
        assertEquals("Hello", ShadowToast.getTextOfLatestToast());
        Thread.sleep(300); // clicks closer than 250 ms to the last are dropped
        android.clickStat("menu shown");
        assertTrue(MyApplication.pref.getClicks().contains("menu shown,"));
        android.playVideo("1", "menu v1");
        assertTrue(Host.settle(() -> "aris_media_v1.mp4".equals(video())));
        android.launchApp(SHOP_APP, "menu shop");
        assertEquals("App not found: " + SHOP_APP, ShadowToast.getTextOfLatestToast());
        // refresh shows as a new MainActivity in front, and startSettings as SettingsActivity in
        // front after the follow.
        MainActivity before = (MainActivity) Host.front();
        android.refresh();
        assertTrue(Host.settle(() -> Host.front() != before && Host.front() instanceof MainActivity));
        android.startSettings();
        Host.follow();
        assertTrue(Host.front() instanceof SettingsActivity);
    }

    private static boolean keepsScreenOn() {
        // Reads the window flags and tests the FLAG_KEEP_SCREEN_ON bit.
        return (Host.front().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
    }

    @Test
    public void outsideTheWakeHoursThePlayerSleeps() throws InterruptedException {
        connect("app1");
        assertTrue(Host.settle(() -> imageWidth() == 320));
        // While awake, Bluetooth, Wi-Fi and the keep-screen-on flag are all on.
        assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
        assertTrue(((WifiManager) Host.front().getSystemService(Context.WIFI_SERVICE)).isWifiEnabled());
        assertTrue(keepsScreenOn());

        // A time earlier today jumps to 23:00, inside the 21-08 sleep window set below; a later
        // time is already inside it.
        if (System.currentTimeMillis() < TT.getTime(2300)) SystemClock.setCurrentTimeMillis(TT.getTime(2300));
        Host.advance(Duration.ofSeconds(1));
        TestHost.drain(); // the hourly ping, due after the clock's jump, stores its param first
        // Set after the drain so the ping's own param cannot replace the sleep window.
        MyApplication.pref.setServiceData("Image screen 3", MyApplication.pref.getUrl(), "sleep: 21-08", 0);
        // Up to 60 one-second steps until the flag clears; by then no image shows.
        for (int s = 0; s < 60 && keepsScreenOn(); s++) Host.advance(Duration.ofSeconds(1));
        assertEquals(0, imageWidth());
        assertFalse(keepsScreenOn());

        // an image played 15 s before the next minute's sleep: its 20 s timeout brings nothing back
        Host.advance(Duration.ofSeconds(45));
        MyPlayer.play("3");
        assertTrue(Host.settle(() -> imageWidth() == 200));
        Host.advance(Duration.ofSeconds(25));
        assertEquals(0, imageWidth());
    }
}
