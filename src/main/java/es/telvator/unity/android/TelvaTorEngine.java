/*
 * Keeps the players made for one Activity and licence key, plus two process-wide queues that
 * player code fills with events and playback errors and the host empties by polling. Creating a
 * player gives it its own handler thread, a GL frame output and optional PCM capture, then runs
 * setupPlayer and appends it, so its index is its position in players. Loading content first goes
 * through TelvaTor_CheckLicense. A refusal queues an error and empties the player on its own
 * thread instead of loading.
 */
package es.telvator.unity.android;

import android.app.Activity;
import android.opengl.Matrix;
import android.os.Handler;
import android.os.HandlerThread;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentLinkedQueue;

import telvator.ExternalTextureRenderer;
import telvator.HisLog;
import telvator.LicenseChecker;
import telvator.OesTextureReader;
import telvator.PlaybackErrorEvent;
import telvator.PlayerController;
import telvator.PlayerEvent;

/**
 * The plug-in's start. Unity creates it through its Java bridge, creates players with it, loads
 * their content behind the licence check and polls the event and error queues the players fill.
 */
public final class TelvaTorEngine {

    /**
     * Passed to the licence check with every piece of content checked.
     */
    public static final String SDK_VERSION = "1.0.0";

    /**
     * Static, so every engine and player in the process shares these queues. ConcurrentLinkedQueue
     * lets player threads add while the host polls from another thread.
     */
    public static final ConcurrentLinkedQueue<PlayerEvent> eventQueue = new ConcurrentLinkedQueue<>();
    public static final ConcurrentLinkedQueue<PlaybackErrorEvent> errorQueue = new ConcurrentLinkedQueue<>();

    public final Activity activity;
    public final String licenseKey;
    /**
     * TelvaTor_CreatePlayer appends in creation order, so the index it hands a player matches the
     * position that get(playerIndex) reads below.
     */
    public final ArrayList<PlayerController> players = new ArrayList<>();

    public TelvaTorEngine(Activity activity, String licenseKey) {
        this.activity = activity;
        this.licenseKey = licenseKey;
    }

    public static void addEventToQueue(PlayerEvent event) {
        eventQueue.add(event);
    }

    public static void addErrorToQueue(PlaybackErrorEvent event) {
        errorQueue.add(event);
    }

    /**
     * The next queued event, or null when there is none.
     */
    public static PlayerEvent TelvaTor_PollEvent() {
        return eventQueue.poll();
    }

    /**
     * The next queued error, or null when there is none.
     */
    public static PlaybackErrorEvent TelvaTor_PollError() {
        return errorQueue.poll();
    }

    /**
     * Must be called on the host's GL thread: the texture renderer and the frame reader issue GL
     * calls there. The player itself runs on a handler thread of its own.
     */
    public PlayerController TelvaTor_CreatePlayer(boolean playWhenReady, boolean repeatMode, boolean loopMode, boolean useFrameReader, int pcmSampleRate) throws InterruptedException {
        // Taken before the add at the end, so the first player gets 0 and the second 1, as the
        // engine test checks.
        int index = this.players.size();
        PlayerController controller = new PlayerController(this, playWhenReady, index, repeatMode, loopMode);
        controller.activity = this.activity;

        // One thread per player, named by its index. Its looper runs every task posted to
        // controller.handler, including the refusal task queued by TelvaTor_CheckLicense.
        HandlerThread playerThread = new HandlerThread("TelvaTorPlayer" + index);
        playerThread.start();
        controller.handler = new Handler(playerThread.getLooper());

        controller.useFrameReader = useFrameReader;
        // Exactly one of frameReader and textureRenderer is set, chosen by useFrameReader.
        if (useFrameReader) {
            controller.frameReader = new OesTextureReader();
        } else {
            controller.textureRenderer = new ExternalTextureRenderer(false);
        }
        Matrix.setIdentityM(controller.projectionMatrix, 0);

        // AudioTeeSink resamples the captured PCM to the rate handed to AudioRenderersFactory,
        // which setupPlayer takes from pcmSampleRate.
        if (pcmSampleRate > 0) {
            controller.useCustomRenderers = true;
            controller.pcmSampleRate = pcmSampleRate;
        }

        // Runs last, once the handler, frame output and rate fields are set. If it throws, the
        // controller is never added to players.
        controller.setupPlayer();
        this.players.add(controller);
        return controller;
    }

    /**
     * -1 from the licence server means play. Any other code refuses: the error is queued, the
     * player is stopped and its playlist emptied, so no later call plays the refused content. The
     * task is posted without waiting, since the player's own listener calls this on the player
     * thread.
     */
    public boolean TelvaTor_CheckLicense(int playerIndex, String content) {
        int code;
        try {
            code = LicenseChecker.checkLicense(this.licenseKey, this.activity.getPackageName(), SDK_VERSION, content);
        } catch (JSONException e) {
            HisLog.log(4, "License response unreadable: " + e.getMessage());
            // An unreadable reply becomes a code other than -1, so it refuses playback like any
            // other code.
            code = Integer.MAX_VALUE;
        }
        if (code == -1) {
            return true;
        }

        PlaybackErrorEvent error = new PlaybackErrorEvent();
        error.errorCode = code;
        error.playerIndex = playerIndex;
        error.message = "License refused playback of " + content + " (code " + code + ")";
        HisLog.log(4, error.message);
        addErrorToQueue(error);

        // For an index no player has, get throws IndexOutOfBoundsException after the error has
        // already been queued.
        PlayerController controller = this.players.get(playerIndex);
        controller.handler.post(() -> {
            controller.player.stop();
            controller.player.clearMediaItems();
        });
        return false;
    }

    public void TelvaTor_LoadSource(int playerIndex, String contentUri, String drmUrl, String mimeType, String drmHeaderName, String drmHeaderValue) {
        // The licence is checked against the content URI alone.
        if (this.TelvaTor_CheckLicense(playerIndex, contentUri)) {
            this.players.get(playerIndex).loadSource(contentUri, drmUrl, mimeType, drmHeaderName, drmHeaderValue);
        }
    }

    public void TelvaTor_AddMediaSource(int playerIndex, String contentUri, String mimeType) {
        if (this.TelvaTor_CheckLicense(playerIndex, contentUri)) {
            this.players.get(playerIndex).addMediaSource(contentUri, mimeType);
        }
    }
}
