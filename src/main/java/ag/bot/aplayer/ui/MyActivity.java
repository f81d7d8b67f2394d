/*
 * Base activity that, on creation, records the real screen size in G.infoScreenSize and creates
 * the preference, permission and device helpers for its subclasses. Permissions are checked on
 * each start and requested when missing; once the request result arrives and perm reports them
 * granted, onPermissionsGranted runs for subclasses to override. The other lifecycle callbacks
 * only log. It also offers helpers to start activities, launch other apps and show toasts from any
 * thread.
 */
package ag.bot.aplayer.ui;

import ag.bot.aplayer.G;
import ag.bot.aplayer.tools.Alog;
import ag.bot.aplayer.tools.MyDevice;
import ag.bot.aplayer.tools.MyPerm;
import ag.bot.aplayer.tools.MyPref;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Display;
import android.widget.Toast;

public class MyActivity extends Activity {
  protected MyDevice device;
  protected MyPerm perm; //permission
  protected MyPref pref; // shared preference

  /**
   * Subclasses must set this before onCreate runs, since MyPerm receives it there; otherwise it
   * stays null.
   */
  protected String[] PERMISSIONS = null;

  //------------------------------------------------------------------------------------------------------------------
  @Override
  protected void onCreate(Bundle bundle) {
    super.onCreate(bundle);
    w("onCreate *************************************************************************************************************");
    getScreenSize();

    pref = new MyPref(this);
    perm = new MyPerm(this, PERMISSIONS);
    device = new MyDevice(this);
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    w("onNewIntent *************************************************************************************************************");
  }

  /**
   * Only logs the codes; the returned data is not read.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    w("onActivityResult: " + requestCode + " " + resultCode + " *******************************************************************");
  }

  //------------------------------------------------------------------------------------------------------------------
  @Override
  protected void onRestart() {
    super.onRestart();
    w("onRestart *************************************************************************************************************");
  }

  @Override
  protected void onStart() {
    super.onStart();
    w("onStart *************************************************************************************************************");
    // Runs on every start, so after a denial the request is made again the next time the activity
    // starts.
    if (!perm.granted()) perm.request();
  }

  @Override
  protected void onResume() {
    super.onResume();
    w("onResume *************************************************************************************************************");
  }

  @Override
  protected void onPause() {
    super.onPause();
    w("onPause *************************************************************************************************************");
  }

  @Override
  protected void onStop() {
    super.onStop();
    w("onStop *************************************************************************************************************");
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    w("onDestroy *************************************************************************************************************");
  }

  @Override
  public void onWindowFocusChanged(boolean hasFocus) {
    super.onWindowFocusChanged(hasFocus);
    w("onWindowFocusChanged: " + hasFocus);
  }

  //------------------------------------------------------------------------------------------------------------------
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    // The result arrays are ignored; perm.granted() re-checks the current state instead.
    if (perm.granted()) onPermissionsGranted();
  }

  /**
   * Checks one permission for this app as it stands now; no request is made.
   */
  public boolean hasPermission(String permission) {
    return checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
  }

  protected void onPermissionsGranted() {
    w("onPermissionsGranted *************************************************************************************************************");
  }

  //------------------------------------------------------------------------------------------------------------------
  public void startActivity(Class _class) {
    w("startActivity: " + _class);

    Intent intent = new Intent(this, _class);
    startActivity(intent);
  }

  /**
   * Adds NEW_TASK, unlike startActivity(Class).
   */
  protected void startActivityNew(Class _class) {
    w("startActivityNew: " + _class);
    Intent intent = new Intent(this, _class);
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    startActivity(intent);
  }

  /**
   * getLaunchIntentForPackage gives null when the package is absent or has no launcher activity; a
   * toast reports that instead of starting anything.
   */
  public void launchApp(String packageName) {
    w("launchApp: " + packageName);
    Intent launchIntent = getPackageManager().getLaunchIntentForPackage(packageName);
    if (launchIntent != null) startActivity(launchIntent);
    else toast("App not found: " + packageName);
  }

  /**
   * Posted to the UI thread, so callers on worker threads may use it.
   */
  public void toast(String text) {
    runOnUiThread(new Runnable() {
      public void run() { Toast.makeText(MyActivity.this, text, Toast.LENGTH_LONG).show(); }
    });
  }

  /**
   * Shown only when the debug preference is on.
   */
  public void toastd(String text) {
    if (!pref.isDebug()) return;
    runOnUiThread(new Runnable() {
      public void run() { Toast.makeText(MyActivity.this, text, Toast.LENGTH_LONG).show(); }
    });
  }

  /**
   * The tag is the runtime class name, so a subclass logs under its own name.
   */
  protected void w(String text) {
    Alog.w(getClass().getSimpleName(), text);
  }

  /**
   * getRealSize includes the system bars, so the text holds the full display, e.g. "1080x1920".
   */
  private void getScreenSize() {
    Display display = getWindowManager().getDefaultDisplay();
    Point realSize = new Point();
    display.getRealSize(realSize);
    G.infoScreenSize = realSize.x + "x" + realSize.y;
  }
}
