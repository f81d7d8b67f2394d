/*
 * Checks what keeps the player running unattended: the hourly ping that replaces the stored
 * service data, the RTC_WAKEUP alarms derived from the sleep param, the watchdog that brings a new
 * MainActivity forward, the crash handler that stores the error and leaves a restart alarm, and
 * the foreground notifications of ArisService and BackgroundService. Time moves only through
 * Host.advance, and alarms are fired by hand through ShadowAlarmManager, so each trigger lands at
 * a known point.
 */
package ag.bot.aplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ag.bot.aplayer.tools.MyPref;
import ag.bot.aplayer.tools.TT;
import ag.bot.aplayer.ui.MyApplication;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import host.Host;
import host.TestHost;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowPowerManager;

public class KeepAliveTest extends AppTest {

    /**
     * Taken from the application rather than an activity, so it works in tests that never bring a
     * screen forward.
     */
    private static AlarmManager alarms() {
        return (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
    }

    @Test
    public void hourlyPingSendsTheStatsAndStoresTheNewData() {
        connect("app1");
        MyPref pref = MyApplication.pref;
        // Old content, a sleep param, a click and an error are stored first; an hour later all
        // four are replaced or emptied, which shows the ping ran and stored its answer.
        pref.setServiceData("old", pref.getUrl(), "sleep: 21-08", 0);
        pref.addClick("RC click");
        pref.addError("boom");
        Host.advance(Duration.ofHours(1));
        assertTrue(Host.settle(() -> "Image screen 3".equals(pref.getContent())));
        assertEquals("sleep: never, debug: true", pref.getParam());
        assertEquals("", pref.getClicks());
        assertEquals("", pref.getError());
    }

    @Test
    public void wakeAlarmsFollowTheSleepParam() {
        MyPref pref = MyApplication.pref;
        pref.setServiceData("", "", "sleep: 21-08", 0);
        MainApplication.instance.setAlarmWake();
        List<ScheduledAlarm> wake = shadowOf(alarms()).getScheduledAlarms();
        // Keeps only the wake alarms and orders them by repeat interval, so index 1 is the daily
        // one; with "sleep: 21-08" they trigger at the next 08:00 and 09:00.
        wake.removeIf(a -> a.getType() != AlarmManager.RTC_WAKEUP);
        wake.sort((a, b) -> Long.compare(a.getIntervalMs(), b.getIntervalMs()));
        assertEquals(2, wake.size());
        assertEquals(TT.nextTime(800), wake.get(0).getTriggerAtMs());
        assertEquals(TT.nextTime(900), wake.get(1).getTriggerAtMs());
        assertEquals(AlarmManager.INTERVAL_DAY, wake.get(1).getIntervalMs());

        // the alarm wakes the device, brings MainActivity and sets the alarms again
        shadowOf(alarms()).fireAlarm(wake.get(0));
        // No shop was connected in this test, and the screen that ends in front is
        // SettingsActivity.
        assertTrue(Host.settle(() -> Host.front() instanceof SettingsActivity));
        // The count going back to 2 shows the fired alarm set both again instead of adding more.
        assertTrue(Host.settle(() -> shadowOf(alarms()).getScheduledAlarms().stream().filter(a -> a.getType() == AlarmManager.RTC_WAKEUP).count() == 2));
        assertTrue(ShadowPowerManager.getLatestWakeLock() != null);

        // With "sleep: never", setAlarmWake leaves no wake alarm at all.
        pref.setServiceData("", "", "sleep: never", 0);
        MainApplication.instance.setAlarmWake();
        assertTrue(shadowOf(alarms()).getScheduledAlarms().stream().noneMatch(a -> a.getType() == AlarmManager.RTC_WAKEUP));
    }

    @Test
    public void watchdogRelaunchesMainActivityAfterTwoMinutes() {
        MainActivity first = connect("app1");
        TestHost.installApp("com.example.tv.shop");
        first.launchApp("com.example.tv.shop");
        Host.follow();
        // At 115 s the first activity is still in front and not finishing; by 125 s a new
        // MainActivity is, so the watchdog acts between the two.
        Host.advance(Duration.ofSeconds(115));
        assertTrue(Host.front() == first && first.isFinishing() == false);
        Host.advance(Duration.ofSeconds(10));
        assertTrue(Host.front() instanceof MainActivity && Host.front() != first);
        assertTrue(ShadowPowerManager.getLatestWakeLock() != null);
        ActivityManager am = (ActivityManager) first.getSystemService(Context.ACTIVITY_SERVICE);
        assertEquals(G.EXTERNAL_PACKAGES[G.EXTERNAL_PACKAGES.length - 1], shadowOf(am).getBackgroundPackage());
    }

    @Test
    public void crashIsStoredAndArmsTheRestart() {
        // the device wakes from a sleep with the restart alarm overdue, so it fires while the app lives
        Host.advance(Duration.ofSeconds(5));
        shadowOf(alarms()).fireAlarm(shadowOf(alarms()).getScheduledAlarms().stream().filter(a -> a.getType() == AlarmManager.RTC).findFirst().get());
        // Calling the default handler directly acts out a crash on the current thread;
        // exitStatusOf returns the status the handler exits with, here 2.
        int status = TestHost.exitStatusOf(() -> Thread.getDefaultUncaughtExceptionHandler()
                .uncaughtException(Thread.currentThread(), new IllegalStateException("boom")));
        assertEquals(2, status);
        assertTrue(MyApplication.pref.getError().contains("IllegalStateException: boom"));
        // The alarm left behind is an RTC alarm for MainActivity and is still armed; launching
        // again shows the stored error in t_error.
        ScheduledAlarm restart = shadowOf(alarms()).peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC, restart.getType());
        assertEquals(MainActivity.class.getName(), shadowOf(restart.operation).getSavedIntent().getComponent().getClassName());
        assertFalse(shadowOf(restart.operation).isCanceled());
        Host.launch();
        assertTrue(((TextView) Host.front().findViewById(R.id.t_error)).getText().toString().contains("boom"));
    }

    @Test
    public void arisServiceShowsTheSecondNotificationWhileMainActivityIsStopped() {
        // ArisService is the first service in Host.services, already in the foreground on the
        // "aris-high" channel before any connect.
        ArisService service = (ArisService) Host.services.get(0);
        assertEquals("aris-high", shadowOf(service).getLastForegroundNotification().getChannelId());
        NotificationManager nm = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        connect("app1");
        // Notification 102 stays absent while MainActivity is in front and appears within 15 s of
        // it finishing.
        Host.advance(Duration.ofSeconds(15));
        assertNull(shadowOf(nm).getNotification(102));
        Host.front().finish();
        Host.follow();
        Host.advance(Duration.ofSeconds(15));
        assertNotNull(shadowOf(nm).getNotification(102));
    }

    @Test
    public void backgroundServiceBringsMainActivityBackAfterAMinute() {
        Application app = RuntimeEnvironment.getApplication();
        // Started by hand, BackgroundService comes second in Host.services after ArisService; a
        // minute later SettingsActivity is in front and the service has stopped itself.
        app.startService(new Intent(app, BackgroundService.class));
        Host.follow();
        BackgroundService service = (BackgroundService) Host.services.get(1);
        assertEquals("Background Service Running", shadowOf(service).getLastForegroundNotification().extras.getString("android.title"));
        Host.advance(Duration.ofMinutes(1));
        assertTrue(Host.front() instanceof SettingsActivity);
        assertTrue(shadowOf(service).isStoppedBySelf());
    }
}
