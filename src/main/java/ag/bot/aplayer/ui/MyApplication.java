/*
 * Application subclass created before any activity: it stores the device's ANDROID_ID in
 * G.infoAndroidId, creates a shared static MyPref and gets the AlarmManager. It also offers
 * helpers to start activities from a non-activity context, run code on the main thread and show
 * toasts.
 */
package ag.bot.aplayer.ui;

import ag.bot.aplayer.G;
import ag.bot.aplayer.tools.Alog;
import ag.bot.aplayer.tools.MyPref;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.widget.Toast;

public class MyApplication extends Application {
  /**
   * Created with the looper of the thread that first loads this class; runOnUiThread reaches the
   * main thread through it only when that thread is the main one.
   */
  private static final Handler mHandler = new Handler();

  /**
   * Static, so other classes can read preferences; it is null until onCreate has run.
   */
  public static MyPref pref;
  protected AlarmManager am;

  @Override
  public void onCreate() {
    super.onCreate();
    w("onCreate ====================================================================================================================================================");

    w("=============================================================================================================================================================");

    G.infoAndroidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
    pref = new MyPref(getApplicationContext());

    am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
  }

  public void onPermissionsOK() {
    w("onPermissionsOK ====================================================================================================================================================");
  }

  //------------------------------------------------------------------------------------------------------------------
  public boolean hasPermission(String permission) {
    return checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
  }

  protected void startActivity(Class _class) {
    w("startActivity: " + _class);
    Intent intent = new Intent(this, _class);
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); // required outside an activity
    startActivity(intent);
  }

  /**
   * The string travels as the extra "par", which the started activity reads from its intent.
   */
  protected void startActivity(Class _class, String par) {
    w("startActivity: " + _class + ": " + par);
    Intent intent = new Intent(this, _class);
    intent.putExtra("par", par);
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); // required outside an activity
    startActivity(intent);
  }

  /**
   * With CLEAR_TOP, if the activity already runs in the task, the activities above it are
   * finished, so no second copy sits on top of the first.
   */
  protected void startActivityNew(Class _class) {
    w("startActivityNew: " + _class);
    Intent intent = new Intent(getApplicationContext(), _class);

    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
            | Intent.FLAG_ACTIVITY_CLEAR_TOP);

    startActivity(intent);
  }

  //------------------------------------------------------------------------------------------------------------------
  public static final void runOnUiThread(Runnable action) {
    // On the main thread the action runs at once, before this returns; from other threads it is
    // queued and runs later.
    if (Thread.currentThread() == Looper.getMainLooper().getThread()) action.run();
    else mHandler.post(action);
  }


  /**
   * Not posted to the main thread, so callers must already be on it; toastd posts instead.
   */
  public void toast(String text) {
    Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG).show();
  }

  /**
   * Shown only when the debug preference is set; callable from any thread through runOnUiThread.
   */
  public void toastd(String text) {
    if (!pref.isDebug()) return;
    runOnUiThread(new Runnable() {
      public void run() {
        Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG).show();
      }
    });
  }

  protected void w(String text) {
    Alog.w(getClass().getSimpleName(), text);
  }


}
