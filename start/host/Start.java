/*
 * Makes a fixed run of Host calls whose waits are in real time, so the app's background work has
 * to finish within those waits. print then reports the front activity and the views carrying the
 * app's own ids, and renders the screen to a PNG.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowToast;

/**
 * The start: mvn -q test -Dtest=Start [-Dshop=KEY -Dapp=KEY]. Robolectric, as a TV box, creates
 * the app and opens its launcher activity; with keys, they are typed into Settings and OK is
 * pressed as a user would. It prints the screen in front and saves it as target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-television-mdpi")
public class Start {

    @Test
    public void start() throws Exception {
        // Host.device has to come first: it sets the clock, the launcher and the stub service
        // before Host.app first asks for the application, which lazy loading creates at that
        // point.
        Host.device();
        Host.app();
        Host.launch();
        // Three seconds of real time, with the main looper pumped about every 20 ms, so the app's
        // background requests can answer.
        Host.run(3000);
        String shop = System.getProperty("shop"), app = System.getProperty("app");
        // Keys are typed only when both properties are set and Settings is in front; otherwise the
        // run goes straight to printing.
        if (shop != null && app != null && Host.front() instanceof ag.bot.aplayer.SettingsActivity) {
            Host.typeKeys(shop, app);
            System.out.println("pressed OK with " + shop + " / " + app);
            // confirm gives null when no dialog shows up within settle's 500 rounds, and this line
            // then prints "dialog: null".
            System.out.println("dialog: " + Host.confirm());
            Host.run(3000);
        }
        if (ShadowToast.getLatestToast() != null) System.out.println("last toast: " + ShadowToast.getTextOfLatestToast());
        print();
    }

    private static void print() throws Exception {
        Activity front = Host.front();
        System.out.println("front: " + front.getClass().getSimpleName());
        for (android.content.Intent i : Host.outside) System.out.println("opened outside: " + i);
        View root = front.getWindow().getDecorView();
        print(root);
        // The bitmap takes the decor view's laid-out size; createBitmap throws when either side is
        // zero.
        Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bmp));
        File png = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality of 100 is ignored.
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + png.getAbsolutePath());
    }

    private static void print(View v) {
        if (v.getVisibility() != View.VISIBLE) return;
        // Only ids from the app's own resources pass: NO_ID (-1) fails the first test, and a
        // framework id such as 0x01020002 shifts to 0x01, while an app id such as 0x7f0a0012
        // shifts to 0x7f.
        if (v.getId() > 0 && (v.getId() >>> 24) == 0x7f) {
            String what = v.getClass().getSimpleName();
            if (v instanceof TextView) what += " \"" + ((TextView) v).getText() + "\"";
            if (v instanceof VideoView) what += " " + shadowOf((VideoView) v).getVideoURIString();
            if (v instanceof ImageView) what += ((ImageView) v).getDrawable() == null ? " (empty)" : " (image shown)";
            if (v instanceof WebView) what += " " + shadowOf((WebView) v).getLastLoadedUrl();
            // The colour prints as eight hex digits with alpha first, so opaque white gives
            // #ffffffff.
            if (v.getBackground() instanceof ColorDrawable) what += String.format(" #%08x", ((ColorDrawable) v.getBackground()).getColor());
            System.out.println("  " + v.getResources().getResourceEntryName(v.getId()) + ": " + what);
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i));
        }
    }
}
