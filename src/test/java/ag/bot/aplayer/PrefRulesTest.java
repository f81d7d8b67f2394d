/*
 * Checks how MyPref reads the sleep and debug keys from the param string, where TT.nextTime lands,
 * and which clicks the log keeps and in what form.
 */
package ag.bot.aplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ag.bot.aplayer.tools.MyPref;
import ag.bot.aplayer.tools.TT;
import ag.bot.aplayer.ui.MyApplication;

import java.util.Calendar;

import org.junit.Test;

public class PrefRulesTest extends AppTest {

    private static MyPref param(String param) {
        MyApplication.pref.setServiceData("", "", param, 0);
        return MyApplication.pref;
    }

    @Test
    public void sleepAndWakeHoursComeFromTheParam() {
        // "sleep: 19-10" gives wake at 1000 and sleep at 1900, hours times 100; quoted keys and
        // values parse the same, and an empty param falls back to 700 and 2200.
        MyPref pref = param("sleep: 19-10, sleep-su: true, debug: true");
        assertEquals(1000, pref.getTimeToWake());
        assertEquals(1900, pref.getTimeToSleep());
        assertFalse(pref.isSleepNever());
        assertTrue(pref.isDebug());

        pref = param("'sleep': 'never'");
        assertTrue(pref.isSleepNever());
        assertTrue(pref.isAwake());
        assertFalse(pref.isDebug());

        pref = param("");
        assertEquals(700, pref.getTimeToWake());
        assertEquals(2200, pref.getTimeToSleep());
    }

    @Test
    public void nextWakeTimeIsTheComingOne() {
        // The result is 07:30 and lies within the next 24 hours, whatever the current time.
        long next = TT.nextTime(730);
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(next);
        assertEquals(7, c.get(Calendar.HOUR_OF_DAY));
        assertEquals(30, c.get(Calendar.MINUTE));
        assertTrue(next > System.currentTimeMillis() && next - System.currentTimeMillis() <= 24 * 3600 * 1000L);
    }

    @Test
    public void clicksLoseTheirSeparatorsAndComeNoCloserThan250Ms() throws InterruptedException {
        MyPref pref = MyApplication.pref;
        Thread.sleep(300);
        // Semicolons and commas are dropped, so "menu; shop, 1" is kept as "menu shop 1" with its
        // timestamp; "too soon" and "undefined" both come within 250 ms of it, and neither is
        // kept.
        pref.addClick("menu; shop, 1");
        pref.addClick("too soon");
        pref.addClick("undefined");
        assertTrue(pref.getClicks().matches("menu shop 1,\\d+;"));
        Thread.sleep(300);
        pref.addClick("next");
        assertTrue(pref.getClicks().matches("menu shop 1,\\d+;next,\\d+;"));
    }
}
