/*
 * Stores the app's settings and logs in one private SharedPreferences file. These cover the two
 * keys, the service data returned by the server (content, url, param and the clock offset), a
 * debug switch, and capped logs of clicks, debug messages and errors. The param string is parsed
 * on each read into key-value pairs, which yield the sleep schedule, Sunday sleep and debug flags,
 * and isAwake combines those into one decision. Every write goes through commit, so a value is on
 * disk when the setter returns.
 */
package ag.bot.aplayer.tools;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Date;

public class MyPref {
	
	private SharedPreferences sharedPreferences;
	private int MAX_LEN_STR = 5000;
	
	// TIMES
	public static final int TIME_TO_SLEEP_19 = 1900;
	public static final int TIME_TO_SLEEP_20 = 2000;
	public static final int TIME_TO_SLEEP_21 = 2100;
	public static final int TIME_TO_SLEEP_22 = 2200;
	public static final int TIME_TO_WAKE_07 = 700;
	public static final int TIME_TO_WAKE_08 = 800;
	public static final int TIME_TO_WAKE_09 = 900;
	public static final int TIME_TO_WAKE_10 = 1000;

	// TEST
	private static final boolean TEST_SLEEP = false;
	private static final int TEST_TIME_SLEEP = 1223; // 24h format
	private static final int TEST_TIME_WAKE = 1524; // 24h format

	private static final String PREF_FILE = "prefs";
	private static final String KEY_CLICKS = "clicks";
	private static final String KEY_DEBUG = "debug";
	private static final String KEY_ERROR = "error";
	private static final char CLICK_SEP1 = ',';
	private static final char CLICK_SEP2 = ';';
	private static final int CLICK_MAXC = 3000;
	private static final int CLICK_MS_DIF = 250;

	/**
	 * Static, so the CLICK_MS_DIF filter is shared by all MyPref instances.
	 */
	private static long tsLastClick;
	
	public MyPref(Context context) {
		sharedPreferences = context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
	}

	public String getSKey() {
		return sharedPreferences.getString("skey", null);
	}
	
	public String getAKey() {
		return sharedPreferences.getString("akey", null);
	}

	public void setKeys(String skey, String akey) {
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putString("skey", skey);
		editor.putString("akey", akey);
		editor.commit();
	}

	public void setServiceData(String content, String url, String param, long tsClient) {
		SharedPreferences.Editor editor = sharedPreferences.edit();
		
		editor.putString("content", content);
		editor.putString("url", url);
		editor.putString("param", param);
		
		// store the offset between the local clock and the server-derived timestamp
		if (tsClient != 0) {
			long tsLocal = System.currentTimeMillis();
			// Offset of the local clock from the server time: local 1000500 against tsClient
			// 1000000 stores 500. A tsClient of 0 marks a failed time fetch, so the last offset is
			// kept.
			long tdif = tsLocal - tsClient;
			w("setTime: " + getTdif() + "->" + tdif);
			editor.putLong("tdif", tdif);
		}			
		editor.commit();
	}
		
	public String getContent() {
		return sharedPreferences.getString("content", "");
	}

	public String getContentV() {
		// Returns the last whitespace-separated token of content; an empty content yields an empty
		// string.
		String[] parts = getContent().split("\\s+");
		String ret = "";
		if (parts.length > 0) {
			ret = parts[parts.length - 1];
		}
		return ret;
	}

	public String getUrl() {
		return sharedPreferences.getString("url", "");
	}
	
	public boolean hasUrl() {
		return !T.empty(getUrl());
	}

	public long getTdif() {
		return sharedPreferences.getLong("tdif", 0);
	}

	public String getParam() {
		return sharedPreferences.getString("param", "");
	}
			
	// params are stored as "key: value, key: value"
	private String getParam(String key) {
		String ret, rkey;
		// Splits on both commas and colons, so "sleep: 21-08, debug: true" becomes sleep, 21-08,
		// debug, true and is read in pairs. A value holding a comma or colon shifts the pairing,
		// and a missing key gives "".
		String[] p = getParam().replaceAll("\n", "").replaceAll("'", "").split(",|:");
		for (int i = 0; i < p.length - 1; i += 2) {
			rkey = p[i].trim();
			ret = p[i + 1].trim();
			if (T.eq(key, rkey)) {
				return ret;
			}
		}
		return "";
	}
	
	private boolean isParam(String key, String val) {
		String v = getParam(key);
		return T.eq(val, v);
	}

	public boolean isSleepNever() {
		boolean ret = isParam("sleep", "never");
		w("isSleepNever: " + ret);
		return ret;
	}
		
	public int getTimeToWake() {
		int ret = TIME_TO_WAKE_07;
		String v = getParam("sleep");
		// The wake hour is read from the end of the sleep value: "21-08" gives 800, and anything
		// else, including a missing value, gives 700.
		if (v.endsWith("08")) {
			ret = TIME_TO_WAKE_08;
		}
		else if (v.endsWith("09")) {
			ret = TIME_TO_WAKE_09;
		}
		else if (v.endsWith("10")) {
			ret = TIME_TO_WAKE_10;
		}
		return ret;
	}
	
	public int getTimeToSleep() {
		int ret = TIME_TO_SLEEP_22;
		String v = getParam("sleep");
		// The sleep hour is read from the start of the value: "21-08" gives 2100, and anything
		// else gives 2200.
		if (v.startsWith("19")) {
			ret = TIME_TO_SLEEP_19;
		}
		else if (v.startsWith("20")) {
			ret = TIME_TO_SLEEP_20;
		}
		else if (v.startsWith("21")) {
			ret = TIME_TO_SLEEP_21;
		}
		return ret;
	}

	public boolean isAwake() {
		boolean ret = false;

		// Order matters: "never" overrides everything, then Sunday sleep, and only then the wake
		// and sleep times in HHMM form.
		if (isSleepNever()) {
			w("isAwake: sleep never");
			return true;
		}
		
		if (isSleepSu() && TT.isSunday()) {
			w("isAwake: sleep Sunday");
			return false;
		}

		int nextWake = getTimeToWake();
		int nextSleep = getTimeToSleep();
		ret = TT.timeBetween(nextWake, nextSleep);
		w("isAwake: time between: " + ret);
		return ret;
	}
	
	private boolean isSleepSu() {
		return isParam("sleep-su", "true");
	}

	public boolean isDebug() {
		if (getDebugSwitch()) {
			return true;
		}
		return isParam("debug", "true");
	}

	public boolean getDebugSwitch() {
		return sharedPreferences.getBoolean("debug-switch", false);
	}
	
	public void setDebugSwitch(boolean value) {
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putBoolean("debug-switch", value);
		editor.commit();
	}

	public void addClick(String click) {
		
		w("addClick: " + click);
		
		if (T.empty(click) || T.undefined(click)) {
			return;
		}

		String val;
		
		// Both separators are removed because the stored log uses ',' between a click and its time
		// and ';' after each entry.
		click = click.replaceAll(",", ""); // not allowed
		click = click.replaceAll(";", ""); // not allowed
		
		long now = new Date().getTime();
		// A click closer than CLICK_MS_DIF ms to the previous one is dropped.
		if (now - tsLastClick < CLICK_MS_DIF) {
			return;
		}
		tsLastClick = now;
		// "play" at time 1000 is stored as "play,1000;".
		click += CLICK_SEP1 + "" + now + CLICK_SEP2;
		val = getClicks();
		// Once CLICK_MAXC entries are reached, the log is cleared rather than trimmed.
		if (T.countStr(val, CLICK_SEP2) >= CLICK_MAXC) {
			val = "";
		}
		val += click;
		putString(KEY_CLICKS, val);
	}
	
	public String getClicks() {
		return sharedPreferences.getString(KEY_CLICKS, "");
	}

	public void resetClicks() {
		putString(KEY_CLICKS, "");
	}
	
	public String getDebug() {
		return sharedPreferences.getString(KEY_DEBUG, "");
	}

	public String getError() {
		return sharedPreferences.getString(KEY_ERROR, "");
	}
	
	public void addDebug(String msg) {
		String debug = getDebug();
		// Newest entries go first, so cutting to MAX_LEN_STR drops the oldest text.
		debug = TT.simpleTimestamp() + ":" + msg + "\n" + debug;
		if (debug.length() > MAX_LEN_STR) {
			debug = debug.substring(0, MAX_LEN_STR);
		} 
		putString(KEY_DEBUG, debug);
	}

	public void addError(String msg) {
		String error = getError();
		error = TT.simpleTimestamp() + ":" + msg + "\n" + error;
		if (error.length() > MAX_LEN_STR) {
			error = error.substring(0, MAX_LEN_STR);
		} 
		putString(KEY_ERROR, error);
	}
	
	public void resetError() {
		putString(KEY_ERROR, "");
	}
	
	public void resetDebug() {
		putString(KEY_DEBUG, "");
	}

	private void putString(String key, String val) {
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putString(key, val);
		editor.commit();
	}

	public void w(String text) {
		Alog.w(getClass().getSimpleName(), text);
	}
	
}
