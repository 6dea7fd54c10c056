/*
 * Robolectric tests that drive a PlayerController through real ExoPlayer playback of generated WAV
 * tones. They cover transport calls and the events they post, no-op calls on an empty playlist,
 * playback speed, playlist edits, and PCM capture through AudioRenderersFactory and AudioTeeSink.
 * Player state is read on the player's own thread through onPlayer, and asynchronous results are
 * awaited with idleUntil and awaitEvent. Controller methods are called directly, so loading here
 * never passes the engine's licence check.
 */
package telvator;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static telvator.PlayerTestSupport.awaitEvent;
import static telvator.PlayerTestSupport.idleUntil;
import static telvator.PlayerTestSupport.onPlayer;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.Player;

import es.telvator.unity.android.TelvaTorEngine;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    public TelvaTorEngine engine;

    @Before
    public void setUp() {
        engine = PlayerTestSupport.newEngine();
    }

    public String wav(String name, int sampleRate) throws Exception {
        // Stereo and two seconds long, so a loaded clip reports a duration of 2000 ms.
        return PlayerTestSupport.writeWav(folder.newFile(name), sampleRate, 2, 2).getPath();
    }

    @Test
    public void aWavPlaysPausesSeeksStopsAndTakesTheVolume() throws Exception {
        PlayerController controller = engine.TelvaTor_CreatePlayer(true, false, false, false, 0);
        controller.loadSource(wav("tone.wav", 44100), "", "", "", "");

        assertNotNull(awaitEvent(0));
        assertTrue(idleUntil(controller::isPlaying));
        assertEquals(2000, controller.getVideoDuration());

        controller.pause();
        // After pause, event type 4 carries 0 in param1.
        assertEquals(0f, awaitEvent(4).param1, 0f);
        assertFalse(controller.isPlaying());
        long pausedAt = controller.getContentPosition();

        controller.seekTo(1500);
        // Event type 6 carries the position before the seek and the target, here the paused
        // position and 1500.
        PlayerEvent seek = awaitEvent(6);
        assertEquals(pausedAt, seek.param1, 0f);
        assertEquals(1500f, seek.param2, 0f);
        assertEquals(1500, controller.getContentPosition());

        controller.stopPlayer();
        // After stopPlayer the position is back at 0 and playWhenReady is false. The player still
        // returns to READY, so play resumes without loading again.
        assertEquals(0, controller.getContentPosition());
        assertFalse(onPlayer(controller, () -> controller.player.getPlayWhenReady()));
        assertTrue(idleUntil(() -> readState(controller) == Player.STATE_READY));
        controller.play();
        assertTrue(idleUntil(controller::isPlaying));

        controller.setVolume(0.25f);
        assertEquals(0.25f, onPlayer(controller, () -> controller.player.getVolume()), 0f);
    }

    /**
     * Wraps onPlayer's checked exception so the read can sit inside the BooleanSupplier lambdas
     * that idleUntil takes.
     */
    public static int readState(PlayerController controller) {
        try {
            return onPlayer(controller, () -> controller.player.getPlaybackState());
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Test
    public void onAnEmptyPlaylistTheCallsAreNoOpsAndTheGettersSayNothing() throws Exception {
        PlayerController controller = engine.TelvaTor_CreatePlayer(true, false, false, false, 0);

        controller.play();
        controller.seekTo(1000);
        controller.setVolume(0.5f);
        controller.setPlaybackSpeed(2f);
        controller.stopPlayer();

        assertFalse(controller.isPlaying());
        // With nothing loaded the getters return -1, and setVolume left the player's volume at 1.
        assertEquals(-1, controller.getVideoDuration());
        assertEquals(-1, controller.getContentPosition());
        assertEquals(-1, controller.getCurrentUrlIndex());
        assertEquals(-1f, controller.getPlaybackSpeed(), 0f);
        assertEquals(1f, onPlayer(controller, () -> controller.player.getVolume()), 0f);
    }

    @Test
    public void playbackSpeedReachesThePlayerAndKeepsThePitch() throws Exception {
        PlayerController controller = engine.TelvaTor_CreatePlayer(true, false, false, false, 0);
        controller.loadSource(wav("tone.wav", 44100), "", "", "", "");

        controller.setPlaybackSpeed(1.5f);

        assertEquals(1.5f, onPlayer(controller, () -> controller.player.getPlaybackParameters().speed), 0f);
        // Pitch stays at 1, so the faster speed does not shift the tone.
        assertEquals(1f, onPlayer(controller, () -> controller.player.getPlaybackParameters().pitch), 0f);
        assertEquals(1.5f, controller.getPlaybackSpeed(), 0f);
    }

    @Test
    public void thePlaylistGrowsShrinksAndClears() throws Exception {
        PlayerController controller = engine.TelvaTor_CreatePlayer(true, false, false, false, 0);
        for (int i = 1; i <= 3; i++) {
            controller.addMediaSource(wav("item" + i + ".wav", 44100), "");
            // Each add posts event type 1 with the new playlist size in param1: 1, then 2, then 3.
            assertEquals(i, awaitEvent(1).param1, 0f);
        }
        assertEquals(0, controller.getCurrentUrlIndex());

        // A jump is checked with the licence server, which cannot be reached here: the engine's
        // test shows that refusal.
        controller.removeVideoContent(2);
        // Removing the third item leaves two, and the current index stays at 0.
        assertEquals(2, (int) onPlayer(controller, () -> controller.player.getMediaItemCount()));
        assertEquals(0, controller.getCurrentUrlIndex());

        // An index past the end is ignored.
        controller.removeVideoContent(5);
        assertEquals(2, (int) onPlayer(controller, () -> controller.player.getMediaItemCount()));

        ExoPlayer old = controller.player;
        controller.clearPlaylist();
        // clearPlaylist swaps in a new ExoPlayer instead of only emptying the old one.
        assertNotSame(old, onPlayer(controller, () -> controller.player));
        assertEquals(0, (int) onPlayer(controller, () -> controller.player.getMediaItemCount()));
    }

    @Test
    public void capturedPcmIsResampledToTheAskedRate() throws Exception {
        PlayerController controller = engine.TelvaTor_CreatePlayer(true, false, false, false, 22050);
        controller.loadSource(wav("tone.wav", 44100), "", "", "", "");

        AudioRenderersFactory factory = controller.renderersFactory;
        // Waits until the factory has made its per-channel queues and channel 0 holds more than
        // four buffers.
        assertTrue(idleUntil(() -> factory.channelQueues != null && factory.channelQueues[0].size() > 4));
        // 44100 / 22050 = 2.
        assertEquals(2f, factory.sampleRateRatio, 0f);

        // Every other frame of the 44.1 kHz tone, both channels alike, in order across drains and
        // across the sink's buffers (2205 frames each here).
        for (int drain = 0; drain < 10; drain++) {
            // 256 frames of two channels come back interleaved, so 512 floats.
            float[] pcm = factory.drainPcm(256);
            assertEquals(512, pcm.length);
            for (int frame = 0; frame < 256; frame++) {
                // Output frame n comes from source frame 2n. For example, drain 1, frame 3 reads
                // source frame 2 × (256 + 3) = 518.
                int source = 2 * (drain * 256 + frame);
                // Recomputes the 16-bit sample that writeWav wrote and scales it by 1/32768.
                float expected = (short) (Math.sin(2 * Math.PI * 440 * source / 44100) * 16000) / 32768f;
                assertEquals("frame " + source, expected, pcm[2 * frame], 0f);
                assertEquals(expected, pcm[2 * frame + 1], 0f);
            }
        }

        controller.pause();
        // Asks for far more than is queued. The last interleaved pair that comes back is 0.
        float[] rest = factory.drainPcm(1_000_000);
        assertEquals(0f, rest[rest.length - 1], 0f);
        assertEquals(0f, rest[rest.length - 2], 0f);
    }

    @Test
    public void aSeekDropsThePcmCapturedBeforeItAndTheEndKeepsItsLast() throws Exception {
        // The capture rate equals the source rate, so captured frames count one for one.
        PlayerController controller = engine.TelvaTor_CreatePlayer(true, false, false, false, 44100);
        controller.loadSource(wav("tone.wav", 44100), "", "", "", "");
        AudioRenderersFactory factory = controller.renderersFactory;
        assertTrue(idleUntil(() -> factory.channelQueues != null && factory.channelQueues[0].size() > 4));

        // Nothing is drained: once the clip ends, its last 500 ms (22050 frames) are queued, and
        // nothing from before the seek.
        controller.seekTo(1500);
        assertTrue(idleUntil(() -> readState(controller) == Player.STATE_ENDED));
        int frames = 0;
        for (Object buffer : factory.channelQueues[0]) {
            // Channel 0's buffers hold 16-bit samples, so remaining bytes / 2 gives one per frame.
            frames += ((ByteBuffer) buffer).remaining() / 2;
        }
        assertEquals(22050, frames);
    }

    @Test
    public void aFlushWithMoreChannelsGivesEachChannelAQueue() throws Exception {
        AudioRenderersFactory factory = engine.TelvaTor_CreatePlayer(true, false, false, false, 44100).renderersFactory;
        // A sink built directly on the factory, outside any player.
        AudioTeeSink sink = new AudioTeeSink(factory);

        // Mono content, then stereo: the sink is flushed with each format in turn.
        sink.flush(44100, 1, C.ENCODING_PCM_16BIT);
        sink.flush(44100, 2, C.ENCODING_PCM_16BIT);
        ByteBuffer stereo = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN);
        stereo.putShort((short) 1).putShort((short) 2).putShort((short) 3).putShort((short) 4).flip();
        sink.handleBuffer(stereo);

        // The stereo shorts come back interleaved in order, each divided by 32768. drainPcm(2)
        // means two frames, so four floats.
        assertArrayEquals(new float[]{1 / 32768f, 2 / 32768f, 3 / 32768f, 4 / 32768f}, factory.drainPcm(2), 0f);
    }
}
