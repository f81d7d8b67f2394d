/*
 * Computes how many milliseconds to wait until the next whole minute plus an extra delay, for
 * scheduling minute-aligned work.
 */
package ag.bot.aplayer.tools;

import java.util.Calendar;

public class MyTimer {

	public static long nextMin(long delay) {
		Calendar c = Calendar.getInstance();
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		c.add(Calendar.MINUTE, 1);
		long timeNextMin = c.getTimeInMillis();
		long timeNow = System.currentTimeMillis();
		long timeNextMinDelta = timeNextMin - timeNow;
		timeNextMinDelta += delay;
		// At 12:00:59.950 with delay 0 the wait is 50 ms, so T.MIN is added instead of firing
		// almost at once.
		if (timeNextMinDelta < 100) {
			timeNextMinDelta += T.MIN;
		}
		return timeNextMinDelta;
	}
}
