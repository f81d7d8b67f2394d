/*
 * Receiver for an alarm broadcast. It wakes the device, starts the main flow through
 * MainApplication, then calls setAlarmWake after a delay of T.SEC milliseconds on a one-shot
 * Timer.
 */
package ag.bot.aplayer.br;

import ag.bot.aplayer.MainApplication;
import ag.bot.aplayer.tools.Alog;
import ag.bot.aplayer.tools.T;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.Timer;
import java.util.TimerTask;

public class AlarmBR extends BroadcastReceiver {

    public AlarmBR() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        w("onReceive");

        MainApplication.instance.myDevice.wake();
        w("onReceive: start main");
        MainApplication.instance.startMainNew();

        // Each broadcast gets a fresh Timer, so setAlarmWake runs on the timer's thread after
        // onReceive has returned.
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                MainApplication.instance.setAlarmWake();
                timer.cancel(); // ends the timer's thread
            }
        }, T.SEC);
    }

    protected void w(String msg) {
        Alog.w(this.getClass().getSimpleName(), msg);
    }
}
