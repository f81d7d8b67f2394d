/*
 * Checks, through Host, that the app's start brings up ArisService first and sets its alarms, and
 * that launching the app puts SettingsActivity in front.
 */
package ag.bot.aplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;

import host.Host;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class StartTest extends AppTest {

    @Test
    public void appStartStartsTheServiceAndSetsTheAlarms() {
        // Host.services keeps the order in which services were started, so index 0 is the first
        // one the app started.
        assertTrue(Host.services.get(0) instanceof ArisService);
        // Idling the main looper over 5 s of device time runs the work the app posted with a
        // delay, so its alarms exist before they are counted.
        Host.advance(Duration.ofSeconds(5));
        AlarmManager am = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        // the restart alarm for MainActivity and the two wake alarms
        assertEquals(3, shadowOf(am).getScheduledAlarms().size());
    }

    @Test
    public void firstRunOpensSettings() {
        Host.launch();
        assertTrue(Host.front() instanceof SettingsActivity);
    }
}
