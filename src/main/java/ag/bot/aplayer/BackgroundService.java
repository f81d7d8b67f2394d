/*
 * Runs as a short-lived foreground service that brings MainActivity back after a wait. Each
 * onStartCommand shows a low-importance notification, goes foreground and posts the prepared task
 * on the main looper after T.MIN_1. The task opens MainActivity in a new task, drops the
 * notification and stops the service. onDestroy removes any pending task, so stopping the service
 * early cancels the return.
 */
package ag.bot.aplayer;

import ag.bot.aplayer.tools.Alog;
import ag.bot.aplayer.tools.T;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

public class BackgroundService extends Service {

    private static final String CHANNEL_ID = "BackgroundServiceChannel";

    private Handler handler;
    private Runnable task;

    @Override
    public void onCreate() {
        super.onCreate();

        w("onCreate: ");

        // A main-looper handler, so the task runs on the UI thread whatever thread delivered the
        // start.
        handler = new Handler(Looper.getMainLooper());

        task = new Runnable() {
            @Override
            public void run() {

                w("task: startActivity");

                Intent intent = new Intent(BackgroundService.this, MainActivity.class);
                // NEW_TASK is required to start an activity from a service context; CLEAR_TOP
                // reuses an existing MainActivity in that task by finishing the activities above
                // it.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);

                w("task: stopService");
                // stopForeground(true) removes the notification before stopSelf ends the service.
                stopForeground(true);
                stopSelf();
            }
        };
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        w("onStartCommand: create notification");

        // Called on every start; creating a channel whose id already exists does not add a second
        // one.
        createNotificationChannel();

        Intent notificationIntent = new Intent(this, MainActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(
                this, 0, notificationIntent , PendingIntent.FLAG_UPDATE_CURRENT  | PendingIntent.FLAG_IMMUTABLE);

        Notification notification = new Notification.Builder(this, CHANNEL_ID)
                .setContentTitle("Background Service Running")
                .setContentText("Waiting to return to the app...")
                .setSmallIcon(R.drawable.ic_launcher_foreground)
                .setContentIntent(pendingIntent)
                .build();

        // From here until the task runs, the service stays in the foreground with this
        // notification.
        startForeground(1, notification);

        handler.postDelayed(task, T.MIN_1);

        // NOT_STICKY: if the process is killed before the task runs, the service is not recreated
        // and the return does not happen.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        handler.removeCallbacks(task);
    }

    private void createNotificationChannel() {
        NotificationChannel channel = new NotificationChannel(
                CHANNEL_ID, "Background Service Channel",
                NotificationManager.IMPORTANCE_LOW
        );
        channel.setDescription("Channel for background service notifications");
        NotificationManager manager = getSystemService(NotificationManager.class);
        if (manager != null) {
            manager.createNotificationChannel(channel);
        }
    }

    protected void w(String s) {
        Alog.w(this.getClass().getSimpleName(), s);
    }
}
