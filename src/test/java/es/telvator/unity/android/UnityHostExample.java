/*
 * A manual runner that drives the engine as a host would. It makes one player, loads one piece of
 * media, then polls and prints every event and error over about five seconds of simulated time.
 * Robolectric's log output is sent to stdout, so the plug-in's own log lines appear among the
 * prints.
 */
package es.telvator.unity.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import telvator.PlaybackErrorEvent;
import telvator.PlayerEvent;

/**
 * Plays Unity's part, the host that loads the plug-in, and no more: it creates the engine and a
 * player, loads the media and prints what it polls from the engine's queues for a few seconds.
 * Not one of the tests; start it with
 * mvn test -Dtest=UnityHostExample -Dmedia=FILE_OR_URL [-Dmime=...] [-DlicenseKey=...]
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

    @Test
    public void run() throws Exception {
        // Only media is required. mime and licenseKey default to empty strings.
        String media = System.getProperty("media");
        if (media == null || media.isEmpty()) {
            throw new IllegalArgumentException("Give the media to play: -Dmedia=FILE_OR_URL");
        }
        ShadowLog.stream = System.out;
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        TelvaTorEngine engine = new TelvaTorEngine(activity, System.getProperty("licenseKey", ""));

        engine.TelvaTor_CreatePlayer(true, false, false, false, 0);
        // Index 0 is the player just created, the first one on this new engine.
        engine.TelvaTor_LoadSource(0, media, "", System.getProperty("mime", ""), "", "");

        // Each step empties both queues fully, then advances the main looper 10 ms and sleeps 5 ms
        // so the player thread can run. 500 steps make 5 s simulated and about 2.5 s real.
        for (int step = 0; step < 500; step++) {
            PlayerEvent event;
            while ((event = TelvaTorEngine.TelvaTor_PollEvent()) != null) {
                System.out.println("event " + event.type + " player " + event.playerIndex + " params "
                        + event.param1 + ", " + event.param2 + ", " + event.param3 + ": " + event.message);
            }
            PlaybackErrorEvent error;
            while ((error = TelvaTorEngine.TelvaTor_PollError()) != null) {
                System.out.println("error " + error.errorCode + " player " + error.playerIndex + ": " + error.message);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(5);
        }
    }
}
