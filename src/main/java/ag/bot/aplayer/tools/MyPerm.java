/*
 * Checks and requests a fixed set of runtime permissions through MyActivity. granted is true only
 * when every permission in the array passes hasPermission, or when the array is null. request asks
 * for all of them at once under request code 1.
 */
package ag.bot.aplayer.tools;

import ag.bot.aplayer.ui.MyActivity;

public class MyPerm {

	private MyActivity ma;
	private String[] permissions;
	private static final int RC_PERMISSIONS = 1;
	
	public MyPerm(MyActivity ma, String[] permissions) {
	    this.ma = ma;
	    this.permissions = permissions;
	}

	public boolean granted() {
		w("granted: " + permissions);
		if (permissions == null) {
			return true;
		}
		for (String p: permissions) {
			if (!ma.hasPermission(p)) {
				w("NOT granted");
				return false;
			}
		}
		w("granted");
		return true;
	}

	public void request() {
		w("request: " + permissions);
		if (permissions == null) {
			return;
		}
		ma.requestPermissions(permissions, RC_PERMISSIONS);
	}

	private void w(String s) {
		Alog.w(getClass().getSimpleName(), s);
	}
	
}
