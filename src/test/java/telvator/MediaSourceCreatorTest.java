/*
 * Tests how MediaSourceCreator picks an ExoPlayer media source factory from a MIME type and a URI,
 * and how it turns paths into media items. It also checks that a missing file ends up as a
 * playback error in the engine's queue. A player is created in setUp only to reach its
 * sourceBuilder.
 */
package telvator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.os.Environment;

import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.dash.DashMediaSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.util.MimeTypes;

import es.telvator.unity.android.TelvaTorEngine;

import java.io.File;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MediaSourceCreatorTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    public PlayerController controller;

    @Before
    public void setUp() throws Exception {
        controller = PlayerTestSupport.newEngine().TelvaTor_CreatePlayer(true, false, false, false, 0);
    }

    @Test
    public void anExplicitStreamingTypeWinsOverTheUriAndOtherwiseTheUriDecides() throws Exception {
        MediaSourceCreator creator = controller.sourceBuilder;

        // An explicit DASH or HLS MIME type overrides the URI's extension.
        assertTrue(creator.createMediaSourceFactory("http://host/a.m3u8", MimeTypes.APPLICATION_MPD) instanceof DashMediaSource.Factory);
        assertTrue(creator.createMediaSourceFactory("http://host/a.mpd", MimeTypes.APPLICATION_M3U8) instanceof HlsMediaSource.Factory);
        assertTrue(creator.createMediaSourceFactory("http://host/a.mpd", "") instanceof DashMediaSource.Factory);
        // A non-streaming MIME type such as MP4 does not override, so the .m3u8 extension still
        // picks HLS.
        assertTrue(creator.createMediaSourceFactory("http://host/a.m3u8", MimeTypes.VIDEO_MP4) instanceof HlsMediaSource.Factory);
        // A URI that names neither DASH nor HLS, with no MIME type, gets a progressive source.
        assertTrue(creator.createMediaSourceFactory("http://host/a.mp4", "") instanceof ProgressiveMediaSource.Factory);
        try {
            // A SmoothStreaming manifest URI throws instead of falling back to progressive.
            creator.createMediaSourceFactory("http://host/a.ism/Manifest", "");
            fail("SmoothStreaming is not served");
        } catch (Exception e) {
            assertTrue(e.getMessage().startsWith("Invalid streaming protocol"));
        }
    }

    @Test
    public void createMediaItemFindsFilesAndMarksMissingOnes() throws Exception {
        MediaSourceCreator creator = controller.sourceBuilder;
        File local = PlayerTestSupport.writeWav(folder.newFile("local.wav"), 8000, 1, 0.1);
        // Written under Robolectric's external storage directory so the /sdcard path below can
        // find it.
        File external = PlayerTestSupport.writeWav(new File(Environment.getExternalStorageDirectory(), "stored.wav"), 8000, 1, 0.1);

        // A path to an existing file comes back unchanged as the item's URI.
        assertEquals(local.getPath(), creator.createMediaItem(local.getPath()).localConfiguration.uri.toString());
        // Without the asset marker the first eight characters are cut: "/sdcard/stored.wav" names "stored.wav".
        assertEquals(external.getPath(), creator.createMediaItem("/sdcard/stored.wav").localConfiguration.uri.getPath());
        // A file that is not found becomes an item whose URI carries an INVALID FILE marker and
        // the bare name, instead of an exception.
        assertEquals("INVALID FILE: missing.wav", creator.createMediaItem("/sdcard/missing.wav").localConfiguration.uri.toString());
    }

    @Test
    public void aMissingFileFailsPlaybackIntoTheErrorQueue() {
        // Called on the controller directly, so no licence check takes part. The failure comes
        // from trying to play the item.
        controller.loadSource("/sdcard/missing.wav", "", "", "", "");

        PlaybackErrorEvent[] error = new PlaybackErrorEvent[1];
        // Loading itself does not throw. The error arrives later from the player thread, so the
        // test idles until one is polled.
        assertTrue(PlayerTestSupport.idleUntil(() -> (error[0] = TelvaTorEngine.TelvaTor_PollError()) != null));
        assertEquals(0, error[0].playerIndex);
        assertNotNull(error[0].message);
    }
}
