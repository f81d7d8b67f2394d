/*
 * Keeps a foreground service running with the app and uses it to offer a way back to MainActivity.
 * onCreate registers one high-importance channel, raises the main thread's priority, goes
 * foreground with a status notification and starts a repeating check. Each check reads
 * G.lastMainActivity, which MainActivity sets to 0 in onStart and to its stop time in onStop.
 * While the value is 0 the extra notification is cancelled; otherwise it is posted again with a
 * tap target that opens MainActivity. onDestroy stops the repeating check.
 */
package ag.bot.aplayer;

import ag.bot.aplayer.tools.Alog;
import ag.bot.aplayer.tools.MyHandler;
import ag.bot.aplayer.tools.T;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

public class ArisService extends Service {

    private final static String NOT_CHANNEL_HIGH_ID = "aris-high";
    private final static String NOT_CHANNEL_HIGH_NAME = "Aris High";

    /**
     * Distinct ids keep the foreground notification and the return-to-app notification apart, so
     * cancelling NOT_ID_MAIN never removes the service one.
     */
    private static final int NOT_ID_SERVICE = 101;
    private static final int NOT_ID_MAIN = 102;

    private NotificationManager nm;
    private PendingIntent piMain;
    private android.os.Handler hNotification;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        w("onCreate");

        nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        Intent intent = new Intent(this, MainActivity.class);
        // One immutable PendingIntent that opens MainActivity, built once here and shared as the
        // tap target of both notifications.
        piMain = PendingIntent.getActivity(this, 1001, intent, PendingIntent.FLAG_IMMUTABLE);

        NotificationChannel nc = new NotificationChannel(NOT_CHANNEL_HIGH_ID, NOT_CHANNEL_HIGH_NAME, NotificationManager.IMPORTANCE_HIGH);
        nm.createNotificationChannel(nc);

        setProcessPriority();

        startForeground(NOT_ID_SERVICE, makeNotificationService());

        w("showNotification - timer");
        // The handler returned by MyHandler.interval is kept so onDestroy can cancel it; without
        // that the check would keep posting after the service is gone.
        hNotification = MyHandler.interval(T.SEC_15, new Runnable() {
            @Override
            public void run() {
                showNotification();
            }
        });
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        w("onStartCommand");
        // START_STICKY asks the system to recreate the service after it kills the process, which
        // runs onCreate again and restores the foreground state and the check.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        w("onDestroy");
        MyHandler.cancel(hNotification);
    }

    private void showNotification() {
        w("showNotification");
        // The value is also 0 before MainActivity has ever stopped, so nothing is shown until the
        // screen has been started and then stopped once.
        if (G.lastMainActivity == 0) {
            w("showNotification - cancel");
            nm.cancel(NOT_ID_MAIN);
        }
        else {
            w("showNotification - show");
            nm.notify(NOT_ID_MAIN, makeNotificationMain());
        }
    }

    private Notification makeNotificationMain() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, NOT_CHANNEL_HIGH_ID);
        builder
                .setOngoing(true)
                .setShowWhen(false)
                .setSmallIcon(R.drawable.ic_launcher_foreground)
                .setContentTitle("Notification")
                .setContentIntent(piMain)
        ;
        return builder.build();
    }

    private void setProcessPriority() {
        int tid = android.os.Process.myTid();
        w("process priority: " + tid);
        w("process priority: before: " + android.os.Process.getThreadPriority(tid));
        // Sets the priority of the calling thread, here the main thread that runs onCreate; the
        // logs show the value before and after.
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
        w("process priority: after: " + android.os.Process.getThreadPriority(tid));
    }

    private Notification makeNotificationService() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, NOT_CHANNEL_HIGH_ID);
        builder
                .setOngoing(true)
                .setShowWhen(false)
                .setSmallIcon(R.drawable.ic_launcher_foreground)
                .setContentText("Service is running")
                .setContentIntent(piMain)
        ;
        return builder.build();
    }

    protected void w(String s) {
        // Tags each line with the runtime class name, so a subclass logs under its own name.
        Alog.w(this.getClass().getSimpleName(), s);
    }
}
