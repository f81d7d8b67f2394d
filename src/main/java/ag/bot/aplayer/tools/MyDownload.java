/*
 * Downloads a URL into the app's private files directory and, for the app's own package, hands the
 * file to the system installer. downloadFile maps the URL to a flat file name, deletes any earlier
 * copy, fetches the bytes through MyServer.download and writes them on completion. It calls the
 * Event only after a successful write. downloadInstallArisApk chains that callback into
 * installApp, which exposes the file through a FileProvider URI so the installer can read it.
 */
package ag.bot.aplayer.tools;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;

public class MyDownload {

	public interface Event { void onOK(File file); }
	
	public final static String ARIS_DOWNLOAD_SERVICE = "https://www.service.example/aris/download_app_player";

	public static void downloadFile(final Context context, String url, final Event event) {
		d("downloadFile: " + url);
		
		final File file = getLocalFile(context, url);
		// Deleted up front so a failed download does not leave an older copy under the same name.
		if (file.exists()) {
			file.delete();
		}
	
		MyServer.download(url, new MyServer.DownloadHandler() {
			public void run(final byte[] bytes) {
				// A null array means the download failed: the user sees a toast and the Event is
				// not called.
				if (bytes == null) { 
					Toast.makeText(context, "Download error", Toast.LENGTH_SHORT).show();
					return;
				}
				FileOutputStream outputStream = null;
				try {
					// openFileOutput writes into getFilesDir, the same directory getLocalFile
					// uses, so the written file is the one passed to the Event.
					outputStream = context.openFileOutput(file.getName(), Context.MODE_PRIVATE);
					outputStream.write(bytes);
					outputStream.close();
				} catch (Exception e) {
					e.printStackTrace();
					try {
						if (outputStream != null) outputStream.close();
					} catch (Exception e2) {
					}
					Toast.makeText(context, "Download write error", Toast.LENGTH_SHORT).show();
					return;
				}
				d("downloadComplete: " + file.getPath()); 
				if (event != null) {
					event.onOK(file);
				}
			}
		});
	}

	public static File getLocalFile(Context context, String url) {
		if (T.empty(url)) {
			return null;
		}
		return new File(context.getFilesDir(), fileName(url));
	}
	
	public static void downloadInstallArisApk(final Context context) {
		w("downloadInstallArisApk");
		downloadFile(context, ARIS_DOWNLOAD_SERVICE, new Event() {
			public void onOK(File file) {
				installApp(context, file);
			}
		});
	}

	private static void installApp(Context context, File file) {
		w("installApp: " + file);
		w("installApp: " + file.length());
		// The authority string must match the provider declared for the app, or getUriForFile
		// throws.
		Uri uri = FileProvider.getUriForFile(context, "ag.bot.aplayer.provider", file);
		w("uri: " + uri);
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_INSTALL_PACKAGE);
		// Grants the installer read access to the content URI, which it could not open otherwise.
		intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		intent.setDataAndType(uri, "application/vnd.android.package-archive");
		context.startActivity(intent);
	}
	
	// turns a download URL into a flat local file name
	private static String fileName(String url) {
		if (url == null) {
			return null;
		}
		// Strips the scheme and known host prefixes, then replaces '/', '?' and '=' with '_', so
		// ARIS_DOWNLOAD_SERVICE becomes aris_download_app_player.
		return url
		.replaceAll("http://", "")
		.replaceAll("https://", "")
		.replaceAll("www.service.example/", "")
		.replaceAll("storage.googleapis.com/sample-bucket-public/", "")
		.replaceAll("/", "_")
		.replaceAll("\\?", "_")
		.replaceAll("=", "_");
	}
	
	protected static void w(String msg) {
		Alog.w("MyDownload", msg);
	}
	
	private static void d(String msg) {
	}
	
}
