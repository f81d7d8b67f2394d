/*
 * Drives SettingsActivity on a fresh device: a shop ID and app name connect and store the service
 * data before MainActivity comes forward, bad input is toasted, the buttons open the system
 * settings or download and offer the update, and the debug switch is saved. Host.launch brings
 * this screen forward since no shop is stored yet.
 */
package ag.bot.aplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import ag.bot.aplayer.tools.MyPref;
import ag.bot.aplayer.ui.MyApplication;

import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.widget.TextView;

import host.Host;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class SettingsTest extends AppTest {

    @Test
    public void connectStoresAndShowsTheServiceData() {
        Host.launch();
        Host.typeKeys("demo", "app1");
        SettingsActivity settings = (SettingsActivity) Host.front();
        // Host.confirm returns the text the screen reports; the url, content and param are then
        // stored from the service's answer.
        assertEquals("Connected: Demo Shop", String.valueOf(Host.confirm()));
        MyPref pref = MyApplication.pref;
        assertEquals("https://www.service.example/aris/app1/player.json", pref.getUrl());
        assertEquals("Image screen 3", pref.getContent());
        assertEquals("sleep: never, debug: true", pref.getParam());
        assertEquals("Url: " + pref.getUrl(), ((TextView) settings.findViewById(R.id.t_url)).getText().toString());
        assertTrue(Host.front() instanceof MainActivity);
    }

    @Test
    public void connectErrorsAreToasted() {
        Host.launch();
        // A two-letter ID is rejected at once with a toast and no stored key; an unknown shop, and
        // a known shop without the app, are toasted once the lookup answers, and no url is stored.
        Host.typeKeys("de", "app1");
        assertEquals("Enter a Shop ID", ShadowToast.getTextOfLatestToast());
        assertNull(MyApplication.pref.getSKey());

        Host.typeKeys("nowhere", "app1");
        assertTrue(Host.settle(() -> "Shop not found: nowhere".equals(ShadowToast.getTextOfLatestToast())));

        Host.typeKeys("demo", "app9");
        assertTrue(Host.settle(() -> "Could not find app url".equals(ShadowToast.getTextOfLatestToast())));
        assertFalse(MyApplication.pref.hasUrl());
    }

    @Test
    public void settingsButtonOpensSystemSettings() {
        Host.launch();
        Host.front().findViewById(R.id.b_settings).performClick();
        Host.follow();
        assertEquals(Settings.ACTION_SETTINGS, lastOutside().getAction());
    }

    @Test
    public void updateDownloadsTheApkAndAsksToInstallIt() throws Exception {
        Host.launch();
        Host.front().findViewById(R.id.b_update).performClick();
        // The downloaded apk is offered through a content URI of the app's own provider, and the
        // file it names has the size of the one served from stubs.
        assertTrue(Host.settle(() -> Intent.ACTION_INSTALL_PACKAGE.equals(lastOutside().getAction())));
        Uri uri = lastOutside().getData();
        assertEquals("content", uri.getScheme());
        assertEquals("ag.bot.aplayer.provider", uri.getAuthority());
        File apk = new File(Host.front().getFilesDir(), uri.getLastPathSegment());
        assertEquals(Files.size(Paths.get("stubs/data/aris/download_app_player")), apk.length());
    }

    @Test
    public void debugSwitchIsSavedAndShowsTheContentVersion() {
        Host.launch();
        // The switch value is saved at once; after the screen closes, the screen in front shows
        // the version "v242.5" for the stored content.
        Host.front().findViewById(R.id.s_debug).performClick();
        assertTrue(MyApplication.pref.getDebugSwitch());
        MyApplication.pref.setServiceData("Video screen 5", "https://www.service.example/aris/app2/player.json", "", 0);
        Host.front().finish();
        Host.follow();
        assertEquals("v242.5", ((TextView) Host.front().findViewById(R.id.t_version)).getText().toString());
    }
}
