package host;

import static org.robolectric.Shadows.shadowOf;

import ag.bot.aplayer.R;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ActivityThread;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.EditText;

import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Date;
import java.util.Deque;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;

import stub.StubService;

/**
 * The host's part, done through Robolectric as Android does it on a TV box: the device (clock,
 * home launcher, the service it reaches), creating the app from the manifest, and starting the
 * activities and services that the app asks for. Runs with @LazyApplication(ON), so the device is
 * ready before MainApplication is created.
 */
public class Host {

    public static final String PACKAGE = "ag.bot.aplayer";

    /** The activity stack, top first. */
    public static final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
    /** Started intents that no activity of the app takes: other apps and system screens. */
    public static final List<Intent> outside = new ArrayList<>();
    public static final List<Service> services = new ArrayList<>();
    /** Whether another app's screen is in front of the stack. */
    private static boolean covered;

    /**
     * The device: its clock at this machine's time, exact alarms allowed (as Android 12 and 13
     * grant them), a home launcher, and the service it talks to.
     */
    public static void device() throws Exception {
        SystemClock.setCurrentTimeMillis(new Date().getTime());
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        android.content.Context system = ActivityThread.currentActivityThread().getSystemContext();
        PackageManager pm = system.getPackageManager();
        ResolveInfo home = new ResolveInfo();
        home.activityInfo = new ActivityInfo();
        home.activityInfo.packageName = "tv.launcher";
        home.activityInfo.name = "tv.launcher.Home";
        shadowOf(pm).addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), home);
        StubService.start();
        stack.clear();
        covered = false;
        outside.clear();
        services.clear();
    }

    /** Creates the app from the manifest and starts what its onCreate asked for. */
    public static Application app() {
        Application app = RuntimeEnvironment.getApplication();
        follow();
        return app;
    }

    /** What the launcher does when the app's icon is chosen. */
    public static Activity launch() {
        Application app = RuntimeEnvironment.getApplication();
        open(app.getPackageManager().getLaunchIntentForPackage(PACKAGE));
        follow();
        return front();
    }

    /** The user's part on the Settings screen: types the two keys and presses OK. */
    public static void typeKeys(String shop, String app) {
        Activity settings = front();
        ((EditText) settings.findViewById(R.id.et_skey)).setText(shop);
        ((EditText) settings.findViewById(R.id.et_akey)).setText(app);
        settings.findViewById(R.id.b_ok).performClick();
    }

    /** Waits for the dialog and presses its OK; returns its title, or null when none came. */
    public static CharSequence confirm() {
        if (!settle(() -> ShadowAlertDialog.getLatestAlertDialog() != null)) return null;
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle(() -> true);
        return shadowOf(dialog).getTitle();
    }

    public static Activity front() {
        return stack.isEmpty() ? null : stack.peek().get();
    }

    /** Runs the main looper, waiting on real time for the app's background threads, until done. */
    public static boolean settle(BooleanSupplier done) {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            follow();
            if (done.getAsBoolean()) return true;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return false;
    }

    /** Runs the main looper for ms of real time. */
    public static void run(long ms) {
        long end = new Date().getTime() + ms;
        settle(() -> new Date().getTime() > end);
    }

    /** Lets the device's clock run on by d. */
    public static void advance(Duration d) {
        shadowOf(Looper.getMainLooper()).idleFor(d);
        follow();
    }

    /** Starts the activities and services that the app has asked for, and closes finished ones. */
    public static void follow() {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        for (Intent i; (i = app.getNextStartedService()) != null; ) {
            try {
                Class<? extends Service> cls = Class.forName(i.getComponent().getClassName()).asSubclass(Service.class);
                services.add(Robolectric.buildService(cls, i).create().startCommand(0, services.size() + 1).get());
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        for (Intent i; (i = app.getNextStartedActivity()) != null; ) open(i);
        while (!stack.isEmpty() && stack.peek().get().isFinishing()) {
            close(stack.pop(), true);
            if (!stack.isEmpty()) stack.peek().restart().resume();
        }
    }

    @SuppressWarnings("unchecked")
    private static void open(Intent intent) {
        ResolveInfo ri = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
        if (ri == null || !PACKAGE.equals(ri.activityInfo.packageName)) {
            outside.add(intent);
            // another app or a system screen covers the app; the permission dialog does not
            if (!covered && !stack.isEmpty() && !PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction())) {
                stack.peek().pause().stop();
                covered = true;
            }
            return;
        }
        Class<? extends Activity> cls;
        try {
            cls = (Class<? extends Activity>) Class.forName(ri.activityInfo.name);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        boolean clearTop = (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0;
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0 && !clearTop && !stack.isEmpty()) {
            // the app's task comes to the front as it was
            if (covered) stack.peek().restart().resume();
            covered = false;
            return;
        }
        boolean topResumed = !stack.isEmpty() && !covered;
        covered = false;
        if (clearTop && stack.stream().anyMatch(c -> c.get().getClass() == cls)) {
            Class<?> closed;
            do {
                closed = stack.peek().get().getClass();
                close(stack.pop(), topResumed);
                topResumed = false;
            } while (closed != cls);
        }
        ActivityController<? extends Activity> below = topResumed ? stack.peek() : null;
        if (below != null) below.pause();
        stack.push(Robolectric.buildActivity(cls, intent.setComponent(new ComponentName(PACKAGE, cls.getName()))).setup());
        if (below != null) below.stop();
    }

    /** Closes every activity, top first, as when the task is removed. */
    public static void closeAll() {
        boolean resumed = !covered;
        covered = false;
        while (!stack.isEmpty()) {
            close(stack.pop(), resumed);
            resumed = false;
        }
    }

    private static void close(ActivityController<? extends Activity> c, boolean resumed) {
        if (resumed) c.pause().stop();
        c.destroy();
    }
}
