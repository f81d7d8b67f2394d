package ag.bot.aplayer;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.VideoView;

import host.Host;
import host.TestHost;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;

/** Each test runs on a fresh device with the app created from the manifest, as the host does it. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class AppTest {

    @Before
    public void startDevice() throws Exception {
        Host.device();
        Host.app();
    }

    /** A first run connected to the stand-in's shop "demo" with app: MainActivity shows its content. */
    protected static MainActivity connect(String app) {
        Host.launch();
        Host.typeKeys("demo", app);
        Host.confirm();
        Host.settle(() -> imageWidth() > 0 || video() != null);
        return (MainActivity) Host.front();
    }

    /** The last intent that went to another app or a system screen. */
    protected static Intent lastOutside() {
        return Host.outside.get(Host.outside.size() - 1);
    }

    protected static View view(int id) {
        return Host.front().findViewById(id);
    }

    /** The file name of what the video view plays, e.g. aris_media_v1.mp4. */
    protected static String video() {
        String uri = shadowOf((VideoView) view(R.id.video)).getVideoURIString();
        return uri == null ? null : uri.substring(uri.lastIndexOf('/') + 1);
    }

    /** The width of the image shown, 0 for none: scr.png is 320 wide, promo.png 200. */
    protected static int imageWidth() {
        ImageView image = (ImageView) view(R.id.image);
        return image.getVisibility() == View.VISIBLE && image.getDrawable() != null ? image.getDrawable().getIntrinsicWidth() : 0;
    }

    @After
    public void closeActivities() throws InterruptedException {
        TestHost.drain();
        Host.closeAll();
    }
}
