package host;

import android.app.Application;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.WebStub;

/** A fresh device with the app installed and its web back end up, current version 1. */
@RunWith(RobolectricTestRunner.class)
public abstract class HostTest {

    protected Application app;
    protected HttpServer web;

    @Before
    public void startHost() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Host.prepare(app);
        web = WebStub.start(WebStub.PORT, 1, 1);
    }

    @After
    public void stopHost() {
        if (web != null) {
            web.stop(0);
        }
    }
}
