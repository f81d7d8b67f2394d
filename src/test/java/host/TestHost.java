package host;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Looper;

import java.security.Permission;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.robolectric.RuntimeEnvironment;

/** The host's parts that only the tests need; outside the app's package, so not instrumented. */
public class TestHost {

    /**
     * Runs r as the device would run the app's code, but returns the status that r ends the
     * process with (-1 when it doesn't), instead of ending this JVM.
     */
    @SuppressWarnings("removal")
    public static int exitStatusOf(Runnable r) {
        SecurityManager noExit = new SecurityManager() {
            @Override public void checkExit(int status) { throw new SecurityException(String.valueOf(status)); }
            @Override public void checkPermission(Permission perm) { }
        };
        System.setSecurityManager(noExit);
        try {
            r.run();
            return -1;
        } catch (SecurityException e) {
            return Integer.parseInt(e.getMessage());
        } finally {
            System.setSecurityManager(null);
        }
    }

    /** Installs another app with a launcher activity. */
    public static void installApp(String pkg) {
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        shadowOf(pm).addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(pm).addIntentFilterForActivity(main, launcher);
    }

    /**
     * Lets the app's AsyncTasks in flight end and delivers their results, which may start one
     * more (a config, then its media), so that none reaches a later device.
     */
    public static void drain() throws InterruptedException {
        for (int round = 0; round < 3; round++) {
            CountDownLatch done = new CountDownLatch(1);
            AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
            done.await(30, TimeUnit.SECONDS);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
