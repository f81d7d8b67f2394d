/*
 * Wraps Android system services for a player device: opening settings, switching Bluetooth and
 * Wi-Fi on, waking the screen, killing background processes and controlling the music stream
 * volume. The constructor fetches the activity, power and Wi-Fi managers and the default Bluetooth
 * adapter once. The audio manager is fetched lazily by getAudioManager, which every volume method
 * calls first so audioManager and audioMax are set before use. Volume is handled as a percentage
 * of the stream maximum, and onVolumeChange keeps one polling Handler that reports changes of the
 * music level.
 */
package ag.bot.aplayer.tools;

import android.app.ActivityManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.PowerManager;
import android.provider.Settings;

public class MyDevice {
	
	private Context context;
	private ActivityManager acm;
	private PowerManager pm;
	private WifiManager wm;
	/**
	 * Null when the device has no Bluetooth adapter; both Bluetooth methods check this before use.
	 */
	private BluetoothAdapter ba;
	
	private AudioManager audioManager;
	private int audioMax;
	
	/**
	 * Last music volume seen by the poller, compared on each tick to detect a change.
	 */
	private int volume;
	/**
	 * The single poller started by onVolumeChange, kept so a later call can cancel the earlier
	 * one.
	 */
	private Handler handlerVolumeChange;
	
	public interface VolumeHandler { void onChange(); }
	
	public MyDevice(Context context) {
		this.context = context;
		acm = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		ba = BluetoothAdapter.getDefaultAdapter();
	}
	
	public void startSettings() {
		Intent intent = new Intent(Settings.ACTION_SETTINGS);
		// Starting an activity from a context that may not be an activity requires a new task.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	public boolean btEnabled() {
		if (ba == null) return false; // no Bluetooth on this device
		w("btEnabled: " + ba.isEnabled());
		return ba.isEnabled();
	}
	
	public void enableBT() {
		if (ba == null) return;
		w("enableBT: " + ba.isEnabled());
		if (!ba.isEnabled()) {
			ba.enable();
		}
		w("enableBT: " + ba.isEnabled());
	}

	public void enableWiFi() {
		w("enableWiFi: " + wm.isWifiEnabled());
		wm.setWifiEnabled(true);
	}

	@SuppressWarnings("deprecation")
	public void wake() {
		// ACQUIRE_CAUSES_WAKEUP turns the screen on when the lock is taken and ON_AFTER_RELEASE
		// keeps it lit for a while after release, so acquiring and releasing at once is enough to
		// wake the device.
		PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "aris:wake");
		wl.acquire();
		wl.release();
	}
	
	public void getAudioManager() {
		if (audioManager == null) {
			audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
			audioMax = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		}
	}

	public void volumeStreamMusicSet(int value) {
		getAudioManager();
		// value is a percentage: with audioMax 15 and value 50, 15 * 50 / 100f is 7.5, which
		// rounds to level 8.
		int vol = Math.round(audioMax * value / 100f); // the nearest level, so a small step still moves it
		audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, vol, 0);
		w("setVolumeStreamMusic: " + value + ": " + vol + "/" + audioMax); 
	}
	
	public void volumeStreamMusicAdd(int value) {
		getAudioManager();
		int volCurrent = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		// Integer division: level 8 of 15 gives 53 percent, so adding 10 sets 63 percent, which
		// rounds to level 9.
		int volPercent = volCurrent * 100 / audioMax;
		volumeStreamMusicSet(volPercent + value);
	}

	public void onVolumeChange(final VolumeHandler volumeHandler) {
		getAudioManager();
		// Baseline taken before polling starts, so the first tick reports only a real change.
		volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		// Without this a second call would leave the old poller running alongside the new one.
		MyHandler.cancel(handlerVolumeChange);
		// poll the music stream volume every second and report changes
		handlerVolumeChange = MyHandler.interval(T.SEC, new Runnable() {
			public void run() {
				int volNew = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
				if (volume != volNew) {
					volumeHandler.onChange();
				}
				// Updated after the check so each change is reported once.
				volume = volNew;
			}
		});
	}

	public void killBackgroundProcesses(String packageName) {
		acm.killBackgroundProcesses(packageName);
	}

	protected void w(String msg) {
		Alog.w(getClass().getSimpleName(), msg);
	}
	
}
