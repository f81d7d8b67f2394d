/*
 * Talks to the remote service on background AsyncTasks and delivers results on the main thread.
 * ping posts a form built from MyPref and device info, then fetches the server time and attaches
 * it to the parsed JSON reply as tsClient. Once a reply is parsed, it clears the click, error and
 * debug logs it has just sent and passes the fields to the PingHandler. download fetches raw bytes
 * and hands them, or null on failure, to its handler. connectionOk records whether the last ping
 * got any reply.
 */
package ag.bot.aplayer.tools;

import ag.bot.aplayer.G;
import ag.bot.aplayer.ui.MyApplication;

import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class MyServer {

	private final static String ARIS_SERVICE = "https://www.service.example/aris/service_con";
	private final static String ARIS_SERVICE_TIME = "https://www.service.example/aris/service_time";
	
	private static final int TIME_SERVICE_DURATION_REPEAT = 500; // ms

	public interface PingHandler { void run(String error, String shop, String content, String url, String param, long tsClient); }
	public interface DownloadHandler { void run(byte[] bytes); }

	/**
	 * Static, and written on the background thread of each ping.
	 */
	public static boolean connectionOk = true;
	
    public static void ping(final PingHandler pingHandler) {
    	new AsyncTask<String, Void, JSONObject>() {
			@Override
			protected JSONObject doInBackground(String... params) {
				String s = HttpClient.post(ARIS_SERVICE, makeParam());
				connectionOk = s != null;
				if (s == null) {
					return null;
				}
				// The time is fetched only after the main post got a reply, so its round trip is
				// measured separately.
				return parseJSON(s, pingTsClient());
			}
			@Override
			protected void onPostExecute(JSONObject json) {
				// The logs are cleared only below this check, so after a failed or unparsable
				// reply they stay in the preferences and are sent again on the next ping.
				if (json == null) {
					e("Could not retrieve device data");
					return;
				}
	    		MyPref pref = MyApplication.pref;
	    		pref.resetClicks();
	    		pref.resetError();
	    		pref.resetDebug();
				// A missing error gives null, while the other strings default to empty and
				// tsClient to 0.
				String error = json.optString("error", null);
				String content = json.optString("content");
				String url = json.optString("url");						
				String param = json.optString("param");
				long tsClient = json.optLong("tsClient");
				String shop = json.optString("shop");
				pingHandler.run(error, shop, content, url, param, tsClient);
			}
    	}.execute();    		    		
    }
    
	public static void download(final String urlAddress, final DownloadHandler downloadHandler) {
		new AsyncTask<Void, Void, byte[]>() { 
			@Override
	    	protected byte[] doInBackground(Void... params) {
		   		return HttpClient.getBytes(urlAddress);
		   	}
			@Override
		    protected void onPreExecute () {			
		    }
			@Override
			protected void onPostExecute(byte[] bytes) {
				downloadHandler.run(bytes);	
			}
	    }.execute();
	}

	private static String makeParam() {
    	MyPref pref = MyApplication.pref;
		String sKey = pref.getSKey();
		String aKey = pref.getAKey();
		String dKey = G.infoAndroidId;
		String content = pref.getContent();
		// each value is URL-encoded, as a form wants it
		String param = "skey=" + Uri.encode(sKey) + "&akey=" + Uri.encode(aKey) + "&dkey=" + Uri.encode(dKey) + 
				"&info_os=" + Uri.encode(G.android) + "&info_device=" + Uri.encode(G.device) + "&info_screen=" + Uri.encode(G.infoScreenSize) + 
				"&info_time=" + System.currentTimeMillis() +
				"&info_app=" + Uri.encode(G.aris) + "&content=" + Uri.encode(content) + "&data=" + Uri.encode(pref.getClicks()) +
				"&debug=" + Uri.encode(pref.getDebug()) +
				"&error=" + Uri.encode(pref.getError());
		// the keys are left out of the log
		w("makeParam: " + param.substring(param.indexOf("&dkey=") + 1));
		return param;
    }
    
	private static JSONObject parseJSON(String content, long tsClient) {
		w("parseJSON: " + content + ", tsClient:" + tsClient);
		// Returns null for an empty or malformed reply, which onPostExecute treats as a failed
		// ping.
		if (T.empty(content)) {
			return null;
		}
		JSONObject json = null;
		try {
			json = new JSONObject(content);
			// The server time travels inside the JSON so onPostExecute reads it with the other
			// fields.
			json.put("tsClient", tsClient);
		} catch (JSONException e) {
			e(content);
			e.printStackTrace();
			return null;
		}
		return json;
		
	}

	private static long pingTsClient() {
		String s;
		
		s = HttpClient.post(ARIS_SERVICE_TIME, "");
		w("pingTsClient 1: " + HttpClient.timeDuration + "ms : " + s);
		if (s == null) {
			e("Could not get time: " + s);
			return 0;
		}
		// A slow reply makes the time less exact, so one retry is made. If the second reply also
		// takes over TIME_SERVICE_DURATION_REPEAT ms, 0 is returned and MyPref keeps its old
		// offset.
		if (HttpClient.timeDuration > TIME_SERVICE_DURATION_REPEAT) {
			s = HttpClient.post(ARIS_SERVICE_TIME, "");
			w("pingTsClient 2: " + HttpClient.timeDuration + "ms : " + s);
		}
		if (HttpClient.timeDuration > TIME_SERVICE_DURATION_REPEAT) {
			w("pingTsClient: duration too big: " + HttpClient.timeDuration);
			return 0;
		}
		long tsClient = T.parseLong(s);
		if (tsClient == 0) {
			e("Could not get time: " + s);
			return 0;
		}
		// A server time of 1000000 with a 200 ms round trip gives 1000100.
		tsClient = tsClient + HttpClient.timeDuration / 2; // tsClient after response a half of duration ago
		w("pingTsClient: tsClient: " + tsClient);
		return tsClient;
		
	}

	private static void w(String msg) {
		Alog.w("MyServer", msg);
	}

	private static void e(String msg) {
		Log.e("MyServer", msg);
	}
	
}
