/*
 * Small scheduling helpers over android.os.Handler: a one-shot delay and a repeating interval,
 * each on its own new Handler. cancel stops either one by removing every pending callback of that
 * Handler.
 */
package ag.bot.aplayer.tools;

import android.os.Handler;

public class MyHandler {

	public static Handler delay(long msPeriod, Runnable r) {
		Handler h = new Handler();
		h.postDelayed(r, msPeriod);
		return h;
	}
	
	public static Handler interval(final long msInit, final long msPeriod, final Runnable runnableDo) {
		final Handler h = new Handler();
		h.postDelayed(new Runnable() {
			public void run() {
				// Rescheduling before posting the task keeps the period steady, and both go
				// through h, so cancel on h stops the loop.
				h.postDelayed(this, msPeriod);
				h.post(runnableDo);
			}
		}, msInit);
		return h;
	}

    public static Handler interval(long ms, Runnable r) {
    	return interval(ms, ms, r);
    }

	public static void cancel(Handler h) {
		if (h != null) {
			h.removeCallbacksAndMessages(null);
		}
	}
	
}
