package ag.bot.aplayer;

import host.Host;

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

    @After
    public void closeActivities() {
        Host.closeAll();
    }
}
