/*
 * Recognizes a hidden key sequence: unlockWithKey keeps the last four key codes in a sliding
 * window and returns true only when they are left, left, right, right in that order.
 */
package ag.bot.aplayer.tools;

import android.view.KeyEvent;

import java.util.ArrayList;

public class MyTaps {

	private static int[] exp = { KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_RIGHT };
	private static ArrayList<Integer> act = new ArrayList<>();

	public static boolean unlockWithKey(int tap) {
		act.add(tap);
		// Drops the oldest key so the window never grows beyond exp.length.
		while (act.size() > exp.length) {
			act.remove(0);
		}
		return checkKeys();
	}

	private static boolean checkKeys() {
		if (act.size() != exp.length) {
			return false;
		}
		for(int i = 0; i < exp.length; i++) {
			if (!act.get(i).equals(exp[i])) {
				return false;
    	   	}
		}
    	return true;
	}
	
}
