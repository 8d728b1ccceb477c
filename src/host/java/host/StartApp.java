package host;

import android.app.Activity;
import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.Date;

import stubs.SpeechStub;
import stubs.WebStub;

/**
 * The README's start command: starts the servers the app talks to (the web and speech stand-ins
 * and the voice-mail server with two messages), then lets Robolectric create
 * the manifest's launcher activity, saves the screen to target/screen.png and prints its texts.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        WebStub.start(WebStub.PORT, 1, 1);
        SpeechStub.start(SpeechStub.PORT, null);
        VoiceMailServer mail = VoiceMailServer.start();
        mail.deliver("AB1CDE", new Date(System.currentTimeMillis() - 3600000L), Amr.message(4000, "hello".getBytes()));
        mail.deliver("AB1CDE", new Date(), Amr.message(6000, "call me back".getBytes()));
        Application app = RuntimeEnvironment.getApplication();
        Host.prepare(app);

        Activity activity = Host.launch(app);

        File png = new File("target/screen.png");
        Host.savePng(activity, png);
        System.out.println("Screen saved to " + png.getAbsolutePath());
        for (String text : Host.texts(activity)) {
            System.out.println("  " + text);
        }
    }
}
