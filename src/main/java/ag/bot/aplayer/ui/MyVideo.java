/*
 * Shows one media item at a time, either an image in the ImageView or a video in the VideoView,
 * from a local copy of a URL. If a local copy of more than 1000 bytes exists it plays at once;
 * otherwise it is downloaded first. playUrl and playScr cancel any pending synchronized schedule
 * and call playUrlInt; playScrSync schedules a one-shot play through hSync and reschedules itself
 * each time it fires. The owner's Handler.onComplete is called when a video ends without repeat,
 * on a player error without repeat, or when a non-repeating image's timeout runs out. The url
 * field marks the latest request, and hide clears it along with the pending tasks.
 */
package ag.bot.aplayer.ui;

import ag.bot.aplayer.MainActivity;
import ag.bot.aplayer.tools.Alog;
import ag.bot.aplayer.tools.MyDownload;
import ag.bot.aplayer.tools.MyHandler;
import ag.bot.aplayer.tools.MyPref;
import ag.bot.aplayer.tools.MyTimer;
import ag.bot.aplayer.tools.T;

import android.media.MediaPlayer;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.VideoView;

import java.io.File;

public class MyVideo {
    private MainActivity ma;
    private MyPref pref;

    private VideoView videoView;
    /**
     * Delay factor for a non-repeating image: playFile waits imgTimeout*T.SEC before calling
     * onComplete. It is public, so a new value takes effect on the next image shown.
     */
    public int imgTimeout = 10;
    private ImageView imageView;
    private Handler handler;

    private android.os.Handler hSync;      /* Handler for synchronized video */
    private File file; /* Playing this file */
    private boolean repeat = false; /* run in loop */
    /**
     * Pending image timeout; cancelled on every playFile and in hide, so an older image's timer
     * cannot end a newer item.
     */
    private android.os.Handler handlerComplete;
    private String url; /* Latest url asked for; an older download that ends later is not played */

    /**
     * The listeners are registered once and read repeat and file when they fire, so they always
     * follow the request that playUrlInt and playFile set last.
     */
    public MyVideo(MainActivity ma, VideoView videoView, ImageView imageView, Handler handler) {
        this.ma = ma;
        this.pref = ma.pref;
        this.videoView = videoView;
        this.imageView = imageView;
        this.handler = handler;

        /* onListener */
        videoView.setOnCompletionListener( new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion( MediaPlayer mp) {
                w("onCompletion: repeat: " + repeat);
                // Replaying the stored file goes back through playFile, which repeats its size
                // checks and restarts the video from the beginning.
                if (repeat) playFile(file);
                else handler.onComplete();
            }
        });
        videoView.setOnErrorListener( new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError( MediaPlayer player, int what, int extra ) {
                w("ERROR: ");
                if ( ! repeat) handler.onComplete(); /* back to the screen content */
                // Returning true reports the error as handled by this listener, so the view's own
                // error handling is not used; in repeat mode the screen stays as it is.
                return true;
            }
        });
        videoView.setOnPreparedListener( new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared( MediaPlayer mp ) {
            }
        });
    }

    public void hide() {
        /* Nothing pending may show again: synchro, image timeout, download */
        MyHandler.cancel( hSync);
        MyHandler.cancel( handlerComplete);
        this.url = null;
        videoView.setVisibility( View.GONE);
        imageView.setVisibility( View.GONE);
    }

    /**
     * Screen content loops (repeat true) until another call replaces it; the synchronized schedule
     * is cancelled first so a pending tick cannot take over.
     */
    public void playScr( final String url) {
        /* Cancel existing synchro */
        if ( hSync != null) MyHandler.cancel( hSync);
        playUrlInt( url, true);
    }

    public void playScrSync( final String urlSync) {
        // Delay until the next synchronized start, derived from the stored time difference and
        // passed to MyHandler.delay.
        final long timerNext = MyTimer.nextMin( pref.getTdif());
        w("playScrSync: " + timerNext + " - " + urlSync);

        /* Cancel existing synchro */
        if ( hSync != null) MyHandler.cancel( hSync);
        // Each tick plays once, so completion reaches onComplete, and then schedules the next
        // tick; the chain stops only when hSync is cancelled.
        hSync = MyHandler.delay( timerNext, new Runnable() {
            @Override
            public void run() {
                playUrlInt( urlSync, false);
                playScrSync( urlSync); /* Next sync video */
            }
        });
    }

    public void playUrl( String url, boolean repeat) {
        w("playUrl: url: " + url + " " + repeat);
        /* Cancel existing synchro */
        if ( hSync != null) MyHandler.cancel( hSync);
        playUrlInt( url, repeat);
    }

    private void playUrlInt( String url, boolean repeat) {
        w("playUrlInt: url: " + url + " " + repeat);
        // An empty url leaves the current item, repeat flag and url unchanged.
        if ( T.empty( url)) return;

        // Both are set before any download starts, so completion listeners and onOK see the new
        // request.
        this.repeat = repeat;
        this.url = url;
        File file = MyDownload.getLocalFile( ma, url);
        w("playUrl: file: " + file);
        if ( file.exists() && file.length() > 1000) playFile( file);
        else {
            ma.toast( "Downloading ..");
            MyDownload.downloadFile( ma, url, new MyDownload.Event(){
                @Override
                public void onOK( File file) {
                    w("onOK: " + file.getPath());
                    // Compares the captured url with the latest one; for example, playUrl(A)
                    // starts downloading, playUrl(B) plays from cache, and when A finishes it is
                    // not equal to B and is dropped. A download that finishes after hide (url
                    // null) is dropped too.
                    if ( url.equals( MyVideo.this.url)) playFile( file);
                }
            });
        }
    }

    private void playFile( final File file) {
        w("playFile: " + file);
        if ( file == null) return;
        if ( ! file.exists()) return;
        // Files under 1000 bytes are treated as incomplete downloads and nothing changes on
        // screen.
        if ( file.length() < 1000) return; /* Empty file */

        // Kept for the completion listener, which replays it when repeat is set.
        this.file = file;
        MyHandler.cancel( handlerComplete); /* Cancel anyway */
        // All view changes are posted to the UI thread, whichever thread called playFile.
        ma.runOnUiThread( new Runnable() {
        @Override
            public void run() {
                String filename = file.getName();
                // The type is chosen by name ending only: "a.png" goes to the image view, while
                // "a.mp4" or any other ending goes to the video player.
                if ( filename.endsWith( "jpg") || filename.endsWith( "png")) {
                    imageView.setImageURI( Uri.fromFile( file));
                    imageView.setVisibility( View.VISIBLE);
                    videoView.setVisibility( View.GONE);
                    // A repeating image stays until it is replaced; only a one-shot image
                    // schedules the return to the owner.
                    if ( ! repeat) handlerComplete = MyHandler.delay( imgTimeout*T.SEC, new Runnable() {
                        @Override
                        public void run() {
                            handler.onComplete();
                        }
                    });
                } else {
                    videoView.setVideoURI( Uri.fromFile( file));
                    videoView.start();
                    videoView.setVisibility( View.VISIBLE);
                    imageView.setVisibility( View.GONE);
                }
            }
        });
    }

    /**
     * Callback through which the owner learns that the current item has finished, so it can show
     * its next content.
     */
    public interface Handler {
        void onComplete();
    }

    protected void w( String text) {
        Alog.w( getClass().getSimpleName(), text);
    }
}
