/*
 * Plays streams from a local HTTP server through a player made by TelvaTorEngine, and checks track
 * lists, selections, program date time, DRM routing and error reporting. setUp serves fixed bodies
 * by path on a free port and makes a fresh controller for each test. Each test loads a source and
 * waits for a player event, then reads results from the controller or from the player's
 * TrackSelectionParameters. Events, logs and the engine's error queue are shared, so tests clear
 * events and logs before they reuse a player.
 */
package telvator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static telvator.PlayerTestSupport.awaitEvent;
import static telvator.PlayerTestSupport.idleUntil;
import static telvator.PlayerTestSupport.onPlayer;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.trackselection.TrackSelectionParameters;
import com.google.android.exoplayer2.util.MimeTypes;
import com.sun.net.httpserver.HttpServer;

import es.telvator.unity.android.TelvaTorEngine;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * Streams served over HTTP from this machine (127.0.0.1): a DASH manifest with two video, two
 * audio and one WebVTT track, and an HLS playlist with a program date time whose segments 404.
 */
@RunWith(RobolectricTestRunner.class)
public class StreamsTest {

    /**
     * The video set has low (500000 bps, 25 fps) and high (1500000 bps, 1280x720 at 30 fps). Audio
     * en and es and the fr WebVTT track follow. Only subs.vtt among the media files is served, so
     * the mp4 files answer 404.
     */
    public static final String DASH = "<?xml version=\"1.0\"?>\n"
            + "<MPD xmlns=\"urn:mpeg:dash:schema:mpd:2011\" type=\"static\" mediaPresentationDuration=\"PT10S\" minBufferTime=\"PT1S\" profiles=\"urn:mpeg:dash:profile:isoff-on-demand:2011\"><Period>\n"
            + "<AdaptationSet mimeType=\"video/mp4\" contentType=\"video\">\n"
            + "<Representation id=\"low\" bandwidth=\"500000\" width=\"640\" height=\"360\" frameRate=\"25\" codecs=\"avc1.42c01e\"><BaseURL>low.mp4</BaseURL></Representation>\n"
            + "<Representation id=\"high\" bandwidth=\"1500000\" width=\"1280\" height=\"720\" frameRate=\"30\" codecs=\"avc1.4d401f\"><BaseURL>high.mp4</BaseURL></Representation>\n"
            + "</AdaptationSet>\n"
            + "<AdaptationSet mimeType=\"audio/mp4\" lang=\"en\"><Representation id=\"audio-en\" bandwidth=\"64000\" codecs=\"mp4a.40.2\" audioSamplingRate=\"44100\"><BaseURL>en.mp4</BaseURL></Representation></AdaptationSet>\n"
            + "<AdaptationSet mimeType=\"audio/mp4\" lang=\"es\"><Representation id=\"audio-es\" bandwidth=\"64000\" codecs=\"mp4a.40.2\" audioSamplingRate=\"44100\"><BaseURL>es.mp4</BaseURL></Representation></AdaptationSet>\n"
            + "<AdaptationSet mimeType=\"text/vtt\" lang=\"fr\"><Representation id=\"subs-fr\" bandwidth=\"1000\"><BaseURL>subs.vtt</BaseURL></Representation></AdaptationSet>\n"
            + "</Period></MPD>\n";
    /**
     * One cue over the first nine seconds, the only text the subtitle test waits for.
     */
    public static final String VTT = "WEBVTT\n\n00:00.000 --> 00:09.000\nBonjour\n";
    /**
     * Two ten-second segments; seg0.ts and seg1.ts are not served, so only the playlist itself
     * loads.
     */
    public static final String HLS = "#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:10\n#EXT-X-MEDIA-SEQUENCE:0\n"
            + "#EXT-X-PROGRAM-DATE-TIME:2024-01-01T00:00:00.000Z\n#EXTINF:10.0,\nseg0.ts\n#EXTINF:10.0,\nseg1.ts\n#EXT-X-ENDLIST\n";

    public HttpServer server;
    public String base;
    public TelvaTorEngine engine;
    public PlayerController controller;

    @Before
    public void setUp() throws Exception {
        Map<String, String> bodies = new HashMap<>();
        bodies.put("/stream.mpd", DASH);
        bodies.put("/subs.vtt", VTT);
        bodies.put("/live.m3u8", HLS);
        // The same playlist with the program date time line removed, used to check the answer when
        // there is no date.
        bodies.put("/plain.m3u8", HLS.replaceFirst("#EXT-X-PROGRAM-DATE-TIME:.*\n", ""));
        // Port 0 lets the system pick a free port, and base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String body = bodies.get(exchange.getRequestURI().getPath());
            byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
            // Unknown paths answer 404 with length -1, which means no body, so the empty write
            // that follows sends nothing.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        engine = PlayerTestSupport.newEngine();
        // A fresh controller for each test, because a second load on one player is refused (see
        // the comment in the date time test).
        controller = engine.TelvaTor_CreatePlayer(true, false, false, false, 0);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /**
     * Blocks until awaitEvent(9) returns an event; only then are the manifest's tracks read.
     */
    public void loadDash() {
        controller.loadSource(base + "/stream.mpd", "", MimeTypes.APPLICATION_MPD, "", "");
        assertNotNull(awaitEvent(9));
    }

    public TrackSelectionParameters parameters() throws Exception {
        // Fetched afresh on every call, so each assertion sees the parameters as left by the
        // controller call just before it.
        return onPlayer(controller, () -> controller.player.getTrackSelectionParameters());
    }

    @Test
    public void videoTracksAndTheBitrateBounds() throws Exception {
        loadDash();
        assertEquals(2, controller.getVideoTrackCount());
        assertEquals("high", controller.getVideoTrackId(1));
        assertEquals(1280, controller.getVideoTrackWidth(1));
        assertEquals(720, controller.getVideoTrackHeight(1));
        assertEquals(1500000, controller.getVideoTrackBitrate(1));
        assertEquals(25f, controller.getVideoTrackFrameRate(0), 0f);

        // disableAbr pins both bounds to the low track's 500000, while controller.maxBitrate stays
        // at Integer.MAX_VALUE.
        controller.disableAbr();
        assertEquals(500000, parameters().minVideoBitrate);
        assertEquals(500000, parameters().maxVideoBitrate);
        assertEquals(Integer.MAX_VALUE, controller.maxBitrate);

        // Index 1 moves the minimum to the high track's 1500000. Index 2 is past the end and
        // leaves the bounds where they were.
        controller.selectVideoTrack(1);
        assertEquals(1500000, parameters().minVideoBitrate);
        controller.selectVideoTrack(2);
        assertEquals(1500000, parameters().maxVideoBitrate);

        // Restores the full range, from 0 to Integer.MAX_VALUE.
        controller.enableAbr();
        assertEquals(0, parameters().minVideoBitrate);
        assertEquals(Integer.MAX_VALUE, parameters().maxVideoBitrate);

        // A minimum above the current maximum (2000000 over 1000000) is refused, so the minimum
        // stays 0. Likewise a maximum of 100000 under the minimum of 300000 is refused, so the
        // maximum stays 1000000.
        controller.setMaxBitrate(1000000);
        controller.setMinBitrate(2000000);
        assertEquals(0, parameters().minVideoBitrate);
        controller.setMinBitrate(300000);
        controller.setMaxBitrate(100000);
        assertEquals(300000, parameters().minVideoBitrate);
        assertEquals(1000000, parameters().maxVideoBitrate);
    }

    @Test
    public void audioTracksSelectByLanguage() throws Exception {
        loadDash();
        assertEquals(2, controller.getAudioTrackCount());
        assertEquals("audio-es", controller.getAudioTrackId(1));
        assertEquals("es", controller.getAudioTrackLanguageOrTitle(1));

        // Index 1 puts es first among the preferred languages; index 2 is out of range and changes
        // nothing.
        controller.setAudioTrack(1);
        assertEquals("es", parameters().preferredAudioLanguages.get(0));
        controller.setAudioTrack(2);
        assertEquals("es", parameters().preferredAudioLanguages.get(0));
    }

    @Test
    public void subtitlesSelectDisableAndDeliverTheirCues() throws Exception {
        loadDash();
        assertEquals(1, controller.getSubtitleTrackCount());
        assertEquals("subs-fr", controller.getSubtitleTrackId(0));
        assertEquals("fr", controller.getSubtitleLanguage(0));
        PlayerEvent cue;
        // Events with an empty message are skipped, so the loop ends at the first cue with text or
        // when awaitEvent gives null.
        do {
            cue = awaitEvent(11);
        } while (cue != null && cue.message.isEmpty());
        assertEquals("Bonjour", cue.message);

        // Index 0 makes fr the preferred text language. Disabling subtitles then adds the text
        // track type to the disabled types rather than clearing that preference.
        controller.setSubtitleTrack(0);
        assertEquals("fr", parameters().preferredTextLanguages.get(0));
        controller.setSubtitlesEnabled(false);
        assertTrue(parameters().disabledTrackTypes.contains(C.TRACK_TYPE_TEXT));
    }

    @Test
    public void programDateTimeComesFromTheHlsPlaylistPlusThePosition() throws Exception {
        controller.loadSource(base + "/live.m3u8", "", MimeTypes.APPLICATION_M3U8, "", "");
        // Polls until the load has read the playlist's date, which is 1704067200 at position 0.
        assertTrue(idleUntil(() -> controller.getProgramDateTime() == 1704067200L));

        // Seeking 4000 ms adds 4 seconds, so 1704067200 becomes 1704067204.
        controller.seekTo(4000);
        assertEquals(1704067204L, controller.getProgramDateTime());

        // A second load on one player is checked with the licence server and refused here, so
        // each later load gets a fresh player.
        controller = engine.TelvaTor_CreatePlayer(true, false, false, false, 0);
        controller.loadSource(base + "/stream.mpd", "", MimeTypes.APPLICATION_MPD, "", "");
        // A DASH source has no program date time and answers -1.
        assertEquals(-1L, controller.getProgramDateTime());

        controller = engine.TelvaTor_CreatePlayer(true, false, false, false, 0);
        // Clears earlier events, so awaitEvent(21) waits for an event from this load and not an
        // older one.
        PlayerTestSupport.forgetEvents();
        controller.loadSource(base + "/plain.m3u8", "", MimeTypes.APPLICATION_M3U8, "", "");
        assertNotNull(awaitEvent(21));
        controller.seekTo(4000);
        // Without the date line the answer stays -1, even after seeking.
        assertEquals(-1L, controller.getProgramDateTime());
    }

    @Test
    public void drmSettingsTakeTheDrmBranchAndStillPrepare() throws Exception {
        // The licence path is not served, yet awaitEvent(0) must still return an event.
        controller.loadSource(base + "/stream.mpd", base + "/licence", MimeTypes.APPLICATION_MPD, "X-Token", "secret");
        assertNotNull(awaitEvent(0));
        assertTrue(drmProviderWasAsked());

        // Clearing the log removes the first load's line, so the check after a plain
        // addMediaSource sees only new lines.
        controller.clearPlaylist();
        ShadowLog.clear();
        PlayerTestSupport.forgetEvents();
        controller.addMediaSource(base + "/stream.mpd", MimeTypes.APPLICATION_MPD);
        assertNotNull(awaitEvent(0));
        assertFalse(drmProviderWasAsked());

        controller.clearPlaylist();
        PlayerTestSupport.forgetEvents();
        // queueSource holds DRM settings for the next addMediaSource, which takes them and leaves
        // pendingDrmUrls empty.
        controller.queueSource(base + "/licence", "X-Token", "secret");
        controller.addMediaSource(base + "/stream.mpd", MimeTypes.APPLICATION_MPD);
        assertNotNull(awaitEvent(0));
        assertTrue(drmProviderWasAsked());
        assertTrue(controller.pendingDrmUrls.isEmpty());
    }

    public static boolean drmProviderWasAsked() {
        // The DRM branch is detected only through an "applying L3" line logged under STREAMKIT.
        return ShadowLog.getLogsForTag("STREAMKIT").stream().anyMatch(item -> item.msg.contains("applying L3"));
    }

    @Test
    public void aMissingStreamPutsItsErrorInTheEngineQueue() {
        controller.loadSource(base + "/missing.mpd", "", MimeTypes.APPLICATION_MPD, "", "");

        // A one-element array lets the lambda store the polled error, because a local variable it
        // assigns to could not be captured.
        PlaybackErrorEvent[] error = new PlaybackErrorEvent[1];
        // TelvaTor_PollError is static and reads the engine-wide queue; idleUntil keeps polling
        // until it returns an error.
        assertTrue(idleUntil(() -> (error[0] = TelvaTorEngine.TelvaTor_PollError()) != null));
        assertEquals(PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS, error[0].errorCode);
        assertTrue(error[0].message.contains("ERROR_CODE_IO_BAD_HTTP_STATUS"));
        // After the failure the player is back in STATE_IDLE.
        assertEquals(Player.STATE_IDLE, PlaybackTest.readState(controller));
    }
}
