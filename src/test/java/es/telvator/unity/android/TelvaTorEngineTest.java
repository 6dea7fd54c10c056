/*
 * Robolectric tests of the engine: creating and numbering players, licence refusal when the
 * licence host cannot be reached here, key and IV derivation against an OpenSSL reference, and the
 * events a loaded WAV reports. Each test starts from PlayerTestSupport.newEngine, which clears the
 * static queues so errors and events from earlier tests do not leak in.
 */
package es.telvator.unity.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static telvator.PlayerTestSupport.awaitEvent;
import static telvator.PlayerTestSupport.idleUntil;
import static telvator.PlayerTestSupport.onPlayer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HexFormat;

import com.google.android.exoplayer2.Player;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import telvator.LicenseChecker;
import telvator.PlaybackErrorEvent;
import telvator.PlaybackTest;
import telvator.PlayerController;
import telvator.PlayerTestSupport;

@RunWith(RobolectricTestRunner.class)
public class TelvaTorEngineTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    public TelvaTorEngine engine;

    @Before
    public void setUp() {
        engine = PlayerTestSupport.newEngine();
    }

    @Test
    public void createPlayerBuildsThePlayerAndAttachesItsSurface() throws Exception {
        PlayerController controller = engine.TelvaTor_CreatePlayer(true, false, false, false, 0);

        assertNotNull(onPlayer(controller, () -> controller.player));
        assertNotNull(controller.surfaceTexture);
        assertNotNull(controller.listener);
        assertEquals(0, controller.playerIndex);
        // The second player gets index 1 because its index is the list size before the add.
        assertEquals(1, engine.TelvaTor_CreatePlayer(true, false, false, false, 0).playerIndex);
    }

    @Test
    public void loadSourceIsRefusedWhenTheLicenceHostCannotBeReached() throws Exception {
        PlayerController controller = engine.TelvaTor_CreatePlayer(true, false, false, false, 0);
        File wav = PlayerTestSupport.writeWav(folder.newFile("tone.wav"), 44100, 2, 1);

        // Two refusals follow: this direct check and the one inside TelvaTor_LoadSource each queue
        // an error with code -2. That is why two polls below both return it.
        assertFalse(engine.TelvaTor_CheckLicense(0, wav.getPath()));
        engine.TelvaTor_LoadSource(0, wav.getPath(), "", "", "", "");

        PlaybackErrorEvent error = TelvaTorEngine.TelvaTor_PollError();
        assertEquals(-2, error.errorCode);
        assertEquals(0, error.playerIndex);
        assertEquals(-2, TelvaTorEngine.TelvaTor_PollError().errorCode);
        // onPlayer posts its read after the refusal's stop-and-clear on the same looper, so it
        // sees the result: zero items.
        assertEquals(0, (int) onPlayer(controller, () -> controller.player.getMediaItemCount()));
    }

    @Test
    public void aRefusedJumpEmptiesThePlaylistSoPlayStartsNothing() throws Exception {
        PlayerController controller = engine.TelvaTor_CreatePlayer(true, false, false, false, 0);
        controller.addMediaSource(PlayerTestSupport.writeWav(folder.newFile("a.wav"), 44100, 1, 4).getPath(), "");
        String second = PlayerTestSupport.writeWav(folder.newFile("b.wav"), 44100, 1, 4).getPath();
        controller.addMediaSource(second, "");

        // The jump to index 1 is licence-checked against the second item's path, which is why the
        // queued message contains it.
        controller.addMediaSourceAt(1);
        controller.play();

        PlaybackErrorEvent error = TelvaTorEngine.TelvaTor_PollError();
        assertEquals(-2, error.errorCode);
        assertTrue(error.message.contains(second));
        // A hundred steps give about a second of simulated looper time and half a second of real
        // sleep, so a delayed start would have had time to show.
        int[] steps = {0};
        idleUntil(() -> ++steps[0] > 100);
        // Stopped with an emptied playlist: neither the jump nor play() starts the refused item.
        assertEquals(Player.STATE_IDLE, PlaybackTest.readState(controller));
        assertEquals(0, (int) onPlayer(controller, () -> controller.player.getMediaItemCount()));
    }

    @Test
    public void deriveKeyAndIvMatchesOpenSsl() throws Exception {
        // openssl enc -aes-256-cbc -md md5 -S 0102030405060708 -pass pass:telvator-test -P
        byte[][] keyAndIv = LicenseChecker.deriveKeyAndIV(HexFormat.of().parseHex("0102030405060708"),
                "telvator-test".getBytes(StandardCharsets.UTF_8), MessageDigest.getInstance("MD5"));

        assertArrayEquals(HexFormat.of().parseHex("D5C1D8AD8AE25649484A4D1C5B1C02C4AA5ECF89D34FB2FCBD77858A9237D6CC"), keyAndIv[0]);
        assertArrayEquals(HexFormat.of().parseHex("7E7C12076988D4DD9FBBFAA18EB70C1F"), keyAndIv[1]);
    }

    @Test
    public void aLoadedWavReportsPlaylistChangeReadyAndPlay() throws Exception {
        PlayerController controller = engine.TelvaTor_CreatePlayer(true, false, false, false, 0);
        File wav = PlayerTestSupport.writeWav(folder.newFile("tone.wav"), 44100, 2, 1);

        controller.loadSource(wav.getPath(), "", "", "", "");

        // awaitEvent searches everything polled so far, so these three checks do not fix the order
        // in which the events arrive. Type 1 carries the playlist size, here 1, and type 3 carries
        // 1 in param1.
        assertEquals(1f, awaitEvent(1).param1, 0f);
        assertNotNull(awaitEvent(0));
        assertEquals(1f, awaitEvent(3).param1, 0f);
    }
}
