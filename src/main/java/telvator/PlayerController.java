/*
 * Drives one ExoPlayer from a caller thread by posting each player call to a Handler. Most calls
 * then block on a shared zero-permit semaphore until the posted task releases it, while read-only
 * queries wait on a FutureTask for up to one second. setupPlayer builds the player, its load
 * control and track parameters, attaches a Surface over either a renderer texture or a frame
 * reader's SurfaceTexture, and registers the event listener, so handler, activity and the texture
 * source must be assigned before it runs. Sources enter through loadSource, which replaces the
 * playlist, or addMediaSource, which appends and consumes DRM settings queued by queueSource.
 * updateFrame then moves decoded frames into the texture renderer or into the frame reader's pixel
 * buffer.
 */
package telvator;

import android.app.Activity;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.os.Handler;
import android.util.Pair;
import android.view.Surface;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.MediaSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultAllocator;
import com.google.android.exoplayer2.util.Util;

import es.telvator.unity.android.TelvaTorEngine;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Objects;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.FutureTask;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLContext;

/**
 * Wraps one ExoPlayer instance. Player calls are run on the player's handler thread.
 */
public final class PlayerController
{
    /**
     * Created only inside a task posted to handler by setupPlayer; releasePlayer releases it
     * without clearing the field, so it keeps pointing at the released player until setupPlayer
     * assigns a new one.
     */
    public ExoPlayer player;

    /**
     * Built in setupPlayer after the player exists; loadSource and addMediaSource use it to create
     * media sources and media items, so neither can run before setupPlayer.
     */
    public MediaSourceCreator sourceBuilder;
    /**
     * Texture target when useFrameReader is false: prepareSurface wraps its first texture id in a
     * new SurfaceTexture, and updateFrame calls its draw after latching each frame.
     */
    public ExternalTextureRenderer textureRenderer;
    /**
     * Used instead of textureRenderer when useFrameReader is true: its SurfaceTexture receives the
     * video, updateFrame sizes its pixel buffer and reads frames into it, and releasePlayer
     * releases it.
     */
    public OesTextureReader frameReader;
    /**
     * Replaced by prepareSurface; its frame-available callback raises frameAvailable, and
     * updateFrame latches images from it on the GL thread.
     */
    public SurfaceTexture surfaceTexture;
    /**
     * Wraps surfaceTexture and is the video output handed to the player; prepareSurface releases
     * the previous Surface before creating the next one.
     */
    public Surface surface;

    /**
     * Index into videoTracks whose bitrate disableAbr pins the player to; nothing in this class
     * changes it, including selectVideoTrack.
     */
    public int currentTrackIndex = 0;
    public Activity activity;
    public long lastTimestamp = 0;
    /**
     * Written by the SurfaceTexture callback and read by updateFrame, which skips latching and
     * drawing while it is false.
     */
    public boolean frameAvailable = false;
    public final boolean repeatEnabled;
    public PlayerEventListener listener;

    /**
     * Thread that owns the player; every player access here is posted to it. A method that blocks
     * on operationLock must not be called on this thread, because the task it posts could never
     * run while the caller waits.
     */
    public Handler handler;
    // Blocks the caller until a task posted to the handler has run
    public final Semaphore operationLock;

    /**
     * Passed to AudioRenderersFactory only when useCustomRenderers is true, so it has to be set
     * before setupPlayer.
     */
    public int pcmSampleRate;
    /**
     * Read by getAudioTrackCount, getAudioTrackId, getAudioTrackLanguageOrTitle and setAudioTrack;
     * nothing in this class assigns it, so it must be filled before those calls.
     */
    public ArrayList<AudioTrackInfo> audioTracks;
    /**
     * Read by the subtitle getters and setSubtitleTrack; like audioTracks it is not assigned in
     * this class.
     */
    public ArrayList<TextTrackInfo> subtitleTracks;
    /**
     * Read by the video track getters, selectVideoTrack and disableAbr; the getters index it with
     * no bounds check.
     */
    public ArrayList<VideoTrack> videoTracks;
    /**
     * Passed unchanged to textureRenderer.draw on each frame, while transformMatrix beside it is
     * refilled from the SurfaceTexture before every draw.
     */
    public final float[] projectionMatrix = new float[16];
    public final float[] transformMatrix = new float[16];
    /**
     * Frame size handed to draw, or copied into frameReader, on each updateFrame; the frame reader
     * path reads nothing while either value is zero or negative.
     */
    public int frameWidth;
    public int frameHeight;

    /**
     * Applied with setPlayWhenReady after loadSource, after the first addMediaSource, and at the
     * end of addMediaSourceAt.
     */
    public final boolean playWhenReady;
    /**
     * Chooses REPEAT_MODE_ONE over REPEAT_MODE_OFF in setupPlayer and in preparePlayer.
     */
    public final boolean loopEnabled;

    /**
     * Parallel FIFO queues filled together by queueSource and polled once each by addMediaSource,
     * so the nth queued DRM setting goes to the nth added source; an empty queue yields null and
     * that source gets no DRM.
     */
    public final LinkedList<String> pendingDrmUrls = new LinkedList<>();
    public final LinkedList<Pair<String,String>> pendingDrmHeaders = new LinkedList<>();

    /**
     * Tags log lines, the event listener and the playlist-change event with this player's slot.
     */
    public int playerIndex;
    /**
     * Read only when setupPlayer builds the load control, so changing these static values affects
     * the next player built, not the current one. With the defaults, loading aims to keep at least
     * 15 s and at most 50 s buffered, and playback may start once 2.5 s are buffered.
     */
    public static int minBufferMs = 15000;
    public static int maxBufferMs = 50000;
    public static int playbackBufferMs = 2500;

    /**
     * Cached speed and pitch; setupPlayer seeds them from the new player, and
     * applyPlaybackParameters always sends both together, so changing the speed keeps the current
     * pitch.
     */
    public float playbackSpeed = 1.0f;
    public float playbackPitch = 1.0f;

    /**
     * Saved video bitrate bounds: setMinBitrate and setMaxBitrate record what they apply,
     * disableAbr copies the player's bounds here before pinning, and enableAbr writes them back.
     * The defaults 0 and Integer.MAX_VALUE leave the range open.
     */
    public int minBitrate = 0;
    public int maxBitrate = Integer.MAX_VALUE;
    /**
     * enableAbr and disableAbr return early when this already matches the request;
     * selectVideoTrack clears it without saving the bounds.
     */
    public boolean abrEnabled = true;

    /**
     * Selects the frame reader path over the texture renderer in prepareSurface, updateFrame,
     * stopPlayer and releasePlayer.
     */
    public boolean useFrameReader = false;
    /**
     * When true, setupPlayer builds the player with an AudioRenderersFactory kept in
     * renderersFactory, whose channel queues loadSource and addMediaSourceAt clear before
     * switching media.
     */
    public boolean useCustomRenderers = false;
    public AudioRenderersFactory renderersFactory;

    public TelvaTorEngine engine = null;

    /**
     * Only records settings; handler, activity and the texture source are assigned afterwards, and
     * setupPlayer builds the player. The semaphore starts at zero permits, so each acquire waits
     * for exactly one release from a posted task.
     */
    public PlayerController(TelvaTorEngine playerEngine, boolean playWhenReady, int index, boolean repeatMode, boolean loopMode) {
        this.operationLock = new Semaphore(0);
        this.engine = playerEngine;
        this.playWhenReady = playWhenReady;
        this.playerIndex = index;
        this.repeatEnabled = repeatMode;
        this.loopEnabled = loopMode;

        HisLog.log(2, "PlayerIndex " + playerIndex + " built");
    }

    /**
     * Posts the call and blocks until the task releases the semaphore. Every exit from the task,
     * including the null-player and empty-playlist checks, releases exactly once, so the caller
     * cannot wait forever on a task that has already run. A player exception is logged, not
     * thrown.
     */
    public final void play() throws InterruptedException {
        this.handler.post(() -> {
            HisLog.log(1, "PlayerIndex: " + playerIndex + " | Play");
            if (player == null) {
                HisLog.log(4, "Player null");
                operationLock.release();
                return;
            }
            if (player.getMediaItemCount() == 0) {
                HisLog.log(4, "Non-playlist, NVideosPlayer: " + player.getMediaItemCount());
                operationLock.release();
                return;
            }
            try {
                player.play();
            } catch (Exception e) {
                HisLog.log(4, e.getMessage());
            }
            operationLock.release();
        });
        operationLock.acquire();
    }

    /**
     * Same posted, blocking pattern as play; with no player or no media items it logs and returns
     * without pausing.
     */
    public final void pause() throws InterruptedException {
        this.handler.post(() -> {
            HisLog.log(1, "PlayerIndex: " + playerIndex + " | Pause");
            if (player == null) {
                HisLog.log(4, "Player null");
                operationLock.release();
                return;
            }
            if (player.getMediaItemCount() == 0) {
                HisLog.log(4, "Non-playlist, NVideosPlayer: " + player.getMediaItemCount());
                operationLock.release();
                return;
            }
            try {
                player.pause();
            } catch (Exception e) {
                HisLog.log(4, e.getMessage());
            }
            operationLock.release();
        });
        operationLock.acquire();
    }

    /**
     * Reapplies the loop setting before prepare. There are no null or empty checks, so a missing
     * player throws inside the try, is logged, and the release still runs.
     */
    public final void preparePlayer() throws InterruptedException {
        this.handler.post(() -> {
            try {
                if (this.loopEnabled)
                    this.player.setRepeatMode(Player.REPEAT_MODE_ONE);
                else
                    this.player.setRepeatMode(Player.REPEAT_MODE_OFF);
                this.player.prepare();
            } catch (Exception e) {
                HisLog.log(4, e.getMessage());
            }
            this.operationLock.release();
        });
        this.operationLock.acquire();
    }

    /**
     * Runs in two rounds. A posted check decides through invalid whether to go on; then, back on
     * the caller thread, the surface is rebuilt when the renderer path is in use, and a second
     * task stops, re-prepares, pauses and seeks to 0. The result is a paused player at the start
     * of the current item, which addMediaSourceAt relies on before reapplying playWhenReady.
     */
    public final void stopPlayer() throws InterruptedException {
        // AtomicBoolean gives the lambda a writable flag; the semaphore handoff makes its write
        // visible to the caller before it is read.
        AtomicBoolean invalid = new AtomicBoolean(false);
        this.handler.post(() -> {
            HisLog.log(1, "PlayerIndex: " + this.playerIndex + " | Stop");
            if (player == null) {
                HisLog.log(4, "Player null");
                invalid.set(true);
                operationLock.release();
                return;
            }

            if (player.getMediaItemCount() == 0) {
                HisLog.log(4, "Non-playlist, NVideosPlayer: " + player.getMediaItemCount());
                invalid.set(true);
                operationLock.release();
                return;
            }
            operationLock.release();
        });
        operationLock.acquire();
        if (!invalid.get()) {
            try {
                if (!this.useFrameReader){

                    // releaseTexture waits on the handler itself, so it has to be called here on
                    // the caller thread and not from inside a posted task.
                    this.releaseTexture();
                }

                this.handler.post(() -> {
                    // stop leaves the player idle; the prepare that follows brings it back, so the
                    // seek to 0 and a later play need no extra prepare.
                    this.player.stop();
                    this.player.prepare();
                    this.player.pause();
                    this.player.seekTo(0);
                    this.operationLock.release();
                });
                this.operationLock.acquire();
            }catch (Exception e)
            {
                HisLog.log(4, e.getMessage());
            }
        }
    }

    /**
     * positionMs is a position in milliseconds within the current item; the seek happens on the
     * handler while the caller waits.
     */
    public final void seekTo(long positionMs) throws InterruptedException {
        this.handler.post(() -> {
            HisLog.log(1, "PlayerIndex: " + this.playerIndex + " | Seek: " + positionMs);
            if (player == null) {
                HisLog.log(4, "Player null");
                operationLock.release();
                return;
            }
            if (player.getMediaItemCount() == 0) {
                HisLog.log(4, "Non-playlist, NVideosPlayer: " + player.getMediaItemCount());
                operationLock.release();
                return;
            }
            try {
                player.seekTo(positionMs);
            } catch (Exception e) {
                HisLog.log(4, e.getMessage());
            }
            operationLock.release();
        });
        operationLock.acquire();
    }

    public final void setVolume(float volume) throws InterruptedException {
        this.handler.post(() -> {
            HisLog.log(1, "PlayerIndex: " + this.playerIndex + " | SetVolume: " + volume);
            if (player == null) {
                HisLog.log(4, "Player null");
                operationLock.release();
                return;
            }
            if (player.getMediaItemCount() == 0) {
                HisLog.log(4, "Non-playlist, NVideosPlayer: " + player.getMediaItemCount());
                operationLock.release();
                return;
            }
            try {
                player.setVolume(volume);
            } catch (Exception e) {
                HisLog.log(4, e.getMessage());
            }
            operationLock.release();
        });
        operationLock.acquire();
    }

    /**
     * Reads on the handler through a FutureTask and waits at most 1000 ms. A timeout, an interrupt
     * or an exception inside the task all land in the catch and return -1, the same value used for
     * no player or an empty playlist. After a timeout the task stays queued and may still run
     * later, with its result ignored.
     */
    public final int getCurrentUrlIndex() {
        HisLog.log(1, "PlayerIndex: " + this.playerIndex + " | GetCurrentUrlIndex");
        try {
            FutureTask<Integer> currentUrlIndexFuture = new FutureTask<>(() -> {
                if (player == null) {
                    HisLog.log(4, "Player null");
                    return -1;
                }
                if (player.getMediaItemCount() == 0) {
                    HisLog.log(4, "Non-playlist, NVideosPlayer: " + player.getMediaItemCount());
                    return -1;
                }
                return player.getCurrentMediaItemIndex();
            });
            this.handler.post(currentUrlIndexFuture);
            return currentUrlIndexFuture.get(1000, TimeUnit.MILLISECONDS);
        } catch (Exception e)
        {
            HisLog.log(4, e.getMessage());
            return -1;
        }
    }

    /**
     * Returns a width only while the player is READY and has a video format; before preparation
     * completes, while buffering, or for media without video it returns -1.
     */
    public final int getVideoWidth() {
        try {
            FutureTask<Integer> videoWidthFuture = new FutureTask<>(() -> {
                if (player != null && player.getPlaybackState() == Player.STATE_READY && player.getVideoFormat() != null)
                    return player.getVideoFormat().width;
                else
                    return -1;
            });
            this.handler.post(videoWidthFuture);
            return videoWidthFuture.get(1000, TimeUnit.MILLISECONDS);
        } catch (Exception e)
        {
            HisLog.log(4, e.getMessage());
            return -1;
        }
    }

    /**
     * Same rules as getVideoWidth, applied to the height.
     */
    public final int getVideoHeight() {
        try {
            FutureTask<Integer> videoHeightFuture = new FutureTask<>(() -> {
                if (player != null && player.getPlaybackState() == Player.STATE_READY && player.getVideoFormat() != null)
                    return player.getVideoFormat().height;
                else
                    return -1;
            });
            this.handler.post(videoHeightFuture);
            return videoHeightFuture.get(1000, TimeUnit.MILLISECONDS);
        } catch (Exception e)
        {
            HisLog.log(4, e.getMessage());
            return -1;
        }
    }

    /**
     * false covers no player, an empty playlist, a timeout and an actual paused state alike, so a
     * caller cannot tell these apart.
     */
    public final boolean isPlaying() {
        try {
            FutureTask<Boolean> isPlayingFuture = new FutureTask<>(() -> {
                HisLog.log(1, "PlayerIndex: " + this.playerIndex + " | IsPlaying");
                if (player == null) {
                    HisLog.log(4, "Player null");
                    return false;
                }
                if (player.getMediaItemCount() == 0) {
                    HisLog.log(4, "Non-playlist, NVideosPlayer: " + player.getMediaItemCount());
                    return false;
                }
                return player.isPlaying();
            });
            this.handler.post(isPlayingFuture);
            return isPlayingFuture.get(1000, TimeUnit.MILLISECONDS);
        } catch (Exception e)
        {
            HisLog.log(4, e.getMessage());
            return false;
        }
    }

    /**
     * Position in milliseconds within the current item; -1 for no player, no items, a timeout or
     * an exception.
     */
    public final long getContentPosition() {
        try {
            FutureTask<Long> getContentPositionFuture = new FutureTask<>(() -> {
                if (player == null) {
                    HisLog.log(4, "Player null");
                    return -1L;
                }
                if (player.getMediaItemCount() == 0) {
                    HisLog.log(4, "Non-playlist, NVideosPlayer: " + player.getMediaItemCount());
                    return -1L;
                }
                return player.getContentPosition();
            });
            this.handler.post(getContentPositionFuture);
            return getContentPositionFuture.get(1000, TimeUnit.MILLISECONDS);
        } catch (Exception e)
        {
            HisLog.log(4, e.getMessage());
            return -1;
        }
    }

    /**
     * Returns player.getDuration unchanged, so an unknown duration comes back as C.TIME_UNSET
     * rather than -1.
     */
    public final long getVideoDuration() {
        try {
            FutureTask<Long> getDurationFuture = new FutureTask<>(() -> {
                HisLog.log(1, "PlayerIndex: " + this.playerIndex + " | GetVideoDuration");
                if (player == null) {
                    HisLog.log(4, "Player null");
                    return -1L;
                }
                if (player.getMediaItemCount() == 0) {
                    HisLog.log(4, "Non-playlist, NVideosPlayer: " + player.getMediaItemCount());
                    return -1L;
                }
                return player.getDuration();
            });
            this.handler.post(getDurationFuture);
            return getDurationFuture.get(1000, TimeUnit.MILLISECONDS);
        } catch (Exception e)
        {
            HisLog.log(4, e.getMessage());
            return -1;
        }
    }

    /**
     * Returns the cached playbackSpeed, not the player's own parameters; the handler round trip
     * only checks that a player with items exists.
     */
    public final float getPlaybackSpeed() {
        try {
            HisLog.log(1, "PlayerIndex: " + this.playerIndex + " | GetPlaybackSpeedRate");
            FutureTask<Float> getPlaybackSpeedFuture = new FutureTask<>(() -> {
                if (player == null) {
                    HisLog.log(4, "Player null");
                    return -1.0f;
                }
                if (player.getMediaItemCount() == 0) {
                    HisLog.log(4, "Non-playlist, NVideosPlayer: " + player.getMediaItemCount());
                    return -1.0f;
                }
                return playbackSpeed;
            });
            this.handler.post(getPlaybackSpeedFuture);
            return getPlaybackSpeedFuture.get(1000, TimeUnit.MILLISECONDS);
        } catch (Exception e)
        {
            HisLog.log(4, e.getMessage());
            return -1.0f;
        }
    }

    /**
     * Runs a logging check on the handler, then stores the speed on the caller thread and sends it
     * with the cached pitch through applyPlaybackParameters.
     */
    public final void setPlaybackSpeed(float playbackSpeed) throws InterruptedException {
        this.handler.post(() -> {
            HisLog.log(1, "PlayerIndex: " + this.playerIndex + " | SetPlaybackSpeedRate: " + playbackSpeed);
            if (player == null) {
                HisLog.log(4, "Player null");
                operationLock.release();
                return;
            }
            if (player.getMediaItemCount() == 0) {
                HisLog.log(4, "Non-playlist, NVideosPlayer: " + player.getMediaItemCount());
                operationLock.release();
                return;
            }
            operationLock.release();
        });
        operationLock.acquire();
        try {
            // The parameter shadows the field, so the this. prefix is what stores the new value.
            this.playbackSpeed = playbackSpeed;
            this.applyPlaybackParameters();
        } catch (Exception e)
        {
            HisLog.log(4, e.getMessage());
        }
    }

    /**
     * Builds PlaybackParameters from both cached values; with speed 1.5 and pitch 1.0, playback
     * runs 50% faster at unchanged pitch.
     */
    public final void applyPlaybackParameters() throws InterruptedException {
        this.handler.post(() -> {
            try {
                PlaybackParameters parameters = new PlaybackParameters(this.playbackSpeed, this.playbackPitch);
                this.player.setPlaybackParameters(parameters);
            } catch (Exception e) {
                HisLog.log(4, e.getMessage());
            }
            this.operationLock.release();
        });
        this.operationLock.acquire();
    }

    /**
     * Builds the player in three handler rounds with caller-side work between them: build and
     * configure, then create the source builder and attach the surface, then register the listener
     * and repeat mode. prepareSurface posts its own tasks, so it has to run on the caller thread
     * between rounds, not inside one.
     */
    public final void setupPlayer() throws InterruptedException {

        this.handler.post(() -> {
            HisLog.log(1, "PlayerIndex: " + this.playerIndex + " | setUpPlayer");
            try {
                // Buffer durations come from the static fields; the fourth argument, 5000 ms, is
                // the buffer needed to resume after a rebuffer. A target of -1 bytes lets the load
                // control derive its byte limit from the renderers, and because time is not
                // prioritized over size, that limit can stop loading before minBufferMs is
                // reached.
                DefaultLoadControl loadControl = new DefaultLoadControl.Builder()
                        .setAllocator(new DefaultAllocator(true, C.DEFAULT_BUFFER_SEGMENT_SIZE))
                        .setBufferDurationsMs(
                                minBufferMs,
                                maxBufferMs,
                                playbackBufferMs,
                                5000)
                        .setTargetBufferBytes(-1)
                        .setPrioritizeTimeOverSizeThresholds(false)
                        .build();
                HisLog.log(1, "Buffer created [min: " + minBufferMs + ", max: " + maxBufferMs + "]");

                // The custom path needs activity and pcmSampleRate set beforehand; both paths
                // share the same load control.
                if (this.useCustomRenderers) {
                    this.renderersFactory = new AudioRenderersFactory(this.activity.getApplicationContext(), this.pcmSampleRate);
                    this.player = new ExoPlayer.Builder(this.activity.getApplicationContext(), this.renderersFactory)
                            .setLoadControl(loadControl)
                            .build();
                } else {
                    this.player = new ExoPlayer.Builder(this.activity.getApplicationContext())
                            .setLoadControl(loadControl)
                            .build();
                }

                // Clearing the viewport constraint keeps track selection from capping video size
                // to the display, so only the bitrate bounds set by this class narrow the video
                // choice.
                this.player.setTrackSelectionParameters(
                        this.player.getTrackSelectionParameters()
                                .buildUpon()
                                .clearViewportSizeConstraints()
                                .build());
                // Seeds the cached speed and pitch from the new player, so applyPlaybackParameters
                // starts from that player's own values.
                this.playbackSpeed = this.player.getPlaybackParameters().speed;
                this.playbackPitch = this.player.getPlaybackParameters().pitch;
            } catch (Exception e) {
                HisLog.log(4, e.getMessage());
            }
            this.operationLock.release();
        });
        this.operationLock.acquire();

        // Created on the caller thread once the player exists; a rebuild through clearPlaylist
        // replaces it.
        this.sourceBuilder = new MediaSourceCreator(activity, this.playerIndex);

        HisLog.log(1, "addSurface");

        // Needs the player from the first round and the texture source assigned before
        // setupPlayer.
        this.prepareSurface();

        this.handler.post(() -> {
            try {
                // Each player gets its own listener, so after a rebuild the events come from the
                // current player.
                this.listener = new PlayerEventListener(this, this.player, this.playerIndex);
                this.player.addListener(this.listener);
                if(this.loopEnabled)
                    this.player.setRepeatMode(Player.REPEAT_MODE_ONE);
                else
                    this.player.setRepeatMode(Player.REPEAT_MODE_OFF);
            } catch (Exception e) {
                HisLog.log(4, e.getMessage());
            }
            this.operationLock.release();
        });

        this.operationLock.acquire();
    }

    /**
     * Checks for a player on the handler, then picks the SurfaceTexture: a new one over the
     * renderer's first texture id, or the one owned by frameReader. It wraps that in a new
     * Surface, attaches the Surface to the player on the handler, and hooks the frame-available
     * callback. Any exception is logged and stops the remaining steps.
     */
    public final void prepareSurface() {
        try {
            HisLog.log(1, "PlayerIndex: " + this.playerIndex + " | PrepareUnityView");

            AtomicBoolean invalid = new AtomicBoolean(false);
            this.handler.post(() -> {
                if (player == null) {
                    HisLog.log(4, "Player null");
                    invalid.set(true);
                }
                operationLock.release();
            });
            this.operationLock.acquire();

            if (!invalid.get()) {
                if (!this.useFrameReader) {
                    ExternalTextureRenderer renderer = this.textureRenderer;
                    // An empty textureIds array leaves surfaceTexture null.
                    this.surfaceTexture = renderer.textureIds.length > 0 ? new SurfaceTexture(renderer.textureIds[0]) : null;
                } else {
                    this.surfaceTexture = this.frameReader.surfaceTexture;
                }

                // The Surface handed to the previous player or texture is released as this one
                // replaces it.
                if (this.surface != null) {
                    this.surface.release();
                }
                // The lambda captures this local, so the player receives exactly this Surface even
                // if the field changes before the task runs.
                Surface surface = this.surface = new Surface(this.surfaceTexture);
                this.handler.post(() -> {
                    try {
                        player.setVideoSurface(surface);
                    } catch (Exception e) {
                        HisLog.log(4, e.getMessage());
                    }
                    operationLock.release();
                });
                this.operationLock.acquire();

                // The callback can arrive on another thread; it only raises frameAvailable for
                // updateFrame to see.
                this.surfaceTexture.setOnFrameAvailableListener(texture -> {
                    this.frameAvailable = true;
                });
            }
        } catch (Exception e)
        {
            HisLog.log(4, e.getMessage());
        }
    }

    /**
     * Detaches the player from the surface on the handler first, so the decoder stops writing
     * before the SurfaceTexture goes away. It then frees the image and the texture and builds a
     * fresh pair through prepareSurface. Each release step is caught separately, so a failure in
     * one does not skip the next.
     */
    public final void releaseTexture() throws InterruptedException {
        this.handler.post(() -> {
            try {
                player.clearVideoSurface();
                player.setVideoSurface(null);
            } catch (Exception e) {
                HisLog.log(4, e.getMessage());
            }
            this.operationLock.release();
        });
        this.operationLock.acquire();

        try {
            this.surfaceTexture.releaseTexImage();
        } catch (Exception e) {
            HisLog.log(4, e.getMessage());
        }

        try {
            this.surfaceTexture.release();
        } catch (Exception e) {
            HisLog.log(4, e.getMessage());
        }

        this.prepareSurface();
    }

    /**
     * Releases the frame reader at once on the caller thread, but only posts the player release
     * without waiting. Callers that rebuild right after, such as clearPlaylist, rely on the
     * handler running tasks in order.
     */
    public final void releasePlayer() {
        if (this.useFrameReader) {
            this.frameReader.release();
        }
        this.handler.post(() -> {
            Objects.requireNonNull(player).setVideoSurface(null);
            player.release();
        });
    }

    /**
     * Must run on the thread whose EGL context owns the renderer's textures, because
     * updateTexImage needs a current context; without one it logs and returns before touching the
     * texture.
     */
    public final void updateFrame() {

        if (!this.useFrameReader) {
            if (this.surfaceTexture == null) {
                HisLog.log(4, "PlayerIndex: " + this.playerIndex + " | UpdateFrame, SurfaceTexture null");
                return;
            }

            EGL10 egl = (EGL10) EGLContext.getEGL();
            if (egl.eglGetCurrentContext().equals(EGL10.EGL_NO_CONTEXT)) {
                HisLog.log(4, "PlayerIndex: " + this.playerIndex + " | UpdateFrame, EGL_NO_CONTEXT");
                return;
            }

            if (this.textureRenderer == null) {
                HisLog.log(4, "PlayerIndex: " + this.playerIndex + " | UpdateFrame, TextureManager null");
                return;
            }

            if (this.frameAvailable) {
                // Latches the newest decoded frame into the external texture, so the transform
                // matrix read next belongs to this frame.
                this.surfaceTexture.updateTexImage();

                if (this.surfaceTexture.getTimestamp() == this.lastTimestamp) {
                    this.lastTimestamp = this.surfaceTexture.getTimestamp();
                }

                this.surfaceTexture.getTransformMatrix(this.transformMatrix);
                if (this.textureRenderer != null) {
                    this.textureRenderer.draw(this.projectionMatrix, this.transformMatrix, this.frameWidth, this.frameHeight);
                }
            }
        } else {
            // The controller's frame size is copied into the reader before its lock is taken and
            // read back inside the lock for the allocation.
            this.frameReader.width = this.frameWidth;
            this.frameReader.height = this.frameHeight;

            // Holding frameReader's monitor keeps buffer replacement and readFrame together for
            // any code that locks the same object.
            synchronized (this.frameReader) {
                int width = this.frameReader.width;
                int height = this.frameReader.height;

                if (width > 0 && height > 0) {
                    // RGBA, 4 bytes per pixel
                    int bufferSize = width * height * 4;
                    // pixelBufferSize holds the size of the last allocation, so the direct buffer
                    // is reused until the frame size changes. A 1280x720 to 1920x1080 switch
                    // reallocates once, from 3,686,400 to 8,294,400 bytes.
                    boolean bufferNeedsAllocation = this.frameReader.pixelBuffer == null || bufferSize != this.frameReader.pixelBufferSize;

                    if (bufferNeedsAllocation) {

                        this.frameReader.pixelBuffer = ByteBuffer.allocateDirect(bufferSize);
                        this.frameReader.pixelBufferSize = bufferSize;
                    }

                    // readFrame fills the buffer in place; a false result is only logged, and the
                    // next updateFrame tries again.
                    if (!this.frameReader.readFrame(this.frameReader.pixelBuffer)) {
                        HisLog.log(4, "Error copying frame data");
                    }
                }
            }
        }
    }

    /**
     * Restores the saved bounds in one update. If ABR was turned off by selectVideoTrack, which
     * saves nothing, the restored bounds are whatever setMinBitrate, setMaxBitrate or an earlier
     * disableAbr last stored.
     */
    public final void enableAbr() throws InterruptedException {
        HisLog.log(1, "PlayerIndex: " + this.playerIndex + " | EnableABR");
        this.handler.post(() -> {
            try {
                if (player == null) {
                    HisLog.log(4, "Player null");
                    operationLock.release();
                    return;
                }

                if (player.getMediaItemCount() == 0) {
                    HisLog.log(4, "There are no videos");
                    operationLock.release();
                    return;
                }

                if (this.abrEnabled) {
                    HisLog.log(4, "ABR is already on");
                    operationLock.release();
                    return;
                }

                this.abrEnabled = true;
                this.player.setTrackSelectionParameters(
                        this.player.getTrackSelectionParameters()
                                .buildUpon()
                                .setMinVideoBitrate(this.minBitrate)
                                .setMaxVideoBitrate(this.maxBitrate)
                                .build());
            } catch (Exception e) {
                HisLog.log(4, e.getMessage());
            }
            operationLock.release();
        });
        this.operationLock.acquire();
    }

    /**
     * Copies the player's current bitrate bounds into the fields for enableAbr, then sets both
     * bounds to the bitrate of videoTracks at currentTrackIndex. For a 2,000,000 bps track, min
     * and max both become 2,000,000, leaving only tracks of exactly that bitrate in range.
     */
    public final void disableAbr() throws InterruptedException {
        HisLog.log(1, "PlayerIndex: " + this.playerIndex + " | DisableABR");
        this.handler.post(() -> {
            try {
                if (player == null) {
                    HisLog.log(4, "Player null");
                    operationLock.release();
                    return;
                }

                if (player.getMediaItemCount() == 0) {
                    HisLog.log(4, "There are no videos");
                    operationLock.release();
                    return;
                }

                if (!this.abrEnabled) {
                    HisLog.log(4, "ABR is already off");
                    operationLock.release();
                    return;
                }
                this.abrEnabled = false;

                this.minBitrate = this.player.getTrackSelectionParameters().minVideoBitrate;
                this.maxBitrate = this.player.getTrackSelectionParameters().maxVideoBitrate;

                int bitrateFixed = this.videoTracks.get(this.currentTrackIndex).bitrate;
                this.player.setTrackSelectionParameters(
                        this.player.getTrackSelectionParameters()
                                .buildUpon()
                                .setMinVideoBitrate(bitrateFixed)
                                .setMaxVideoBitrate(bitrateFixed)
                                .build());
            } catch (Exception e) {
                HisLog.log(4, e.getMessage());
            }
            operationLock.release();
        });
        this.operationLock.acquire();
    }

    /**
     * Refuses a minimum above the player's current maximum: with a maximum of 3,000,000, a call
     * with 4,000,000 logs and changes nothing, while 1,000,000 is stored and applied. The check
     * reads the player's bound, not the maxBitrate field.
     */
    public final void setMinBitrate(int minBitrate) throws InterruptedException {
        this.handler.post(() -> {
            try {
                HisLog.log(1, "PlayerIndex: " + this.playerIndex + " | SetMinBitrate: " + minBitrate);

                if (player == null) {
                    HisLog.log(4, "Player null");
                    operationLock.release();
                    return;
                }
                if (player.getMediaItemCount() == 0) {
                    HisLog.log(4, "Non-playlist, NVideosPlayer: " + player.getMediaItemCount());
                    operationLock.release();
                    return;
                }

                if (minBitrate > this.player.getTrackSelectionParameters().maxVideoBitrate) {
                    HisLog.log(4, "MinBitrate can't be lower than MaxBitrate");
                    operationLock.release();
                    return;
                }

                this.minBitrate = minBitrate;
                this.player.setTrackSelectionParameters(
                        this.player.getTrackSelectionParameters()
                                .buildUpon()
                                .setMinVideoBitrate(minBitrate)
                                .build());

            } catch (Exception e) {
                HisLog.log(4, e.getMessage());
            }
            operationLock.release();
        });
        this.operationLock.acquire();
    }

    /**
     * A maximum below the player's current minimum is refused; a maximum equal to the minimum is
     * allowed and pins the range to one bitrate.
     */
    public final void setMaxBitrate(int maxBitrate) throws InterruptedException {
        this.handler.post(() -> {
            try {
                HisLog.log(1, "PlayerIndex: " + this.playerIndex + " | SetMaxBitrate: " + maxBitrate);

                if (player == null) {
                    HisLog.log(4, "Player null");
                    operationLock.release();
                    return;
                }
                if (player.getMediaItemCount() == 0) {
                    HisLog.log(4, "Non-playlist, NVideosPlayer: " + player.getMediaItemCount());
                    operationLock.release();
                    return;
                }

                if (maxBitrate < this.player.getTrackSelectionParameters().minVideoBitrate) {
                    HisLog.log(4, "MaxBitrate can't be lower than MinBitrate");
                    operationLock.release();
                    return;
                }

                this.maxBitrate = maxBitrate;
                this.player.setTrackSelectionParameters(
                        this.player.getTrackSelectionParameters()
                                .buildUpon()
                                .setMaxVideoBitrate(maxBitrate)
                                .build());
            } catch (Exception e) {
                HisLog.log(4, e.getMessage());
            }
            operationLock.release();
        });
        this.operationLock.acquire();
    }

    /**
     * Fixes the video choice by setting both bounds to the chosen track's bitrate and marks ABR
     * off. Unlike disableAbr it saves no previous bounds, and it leaves currentTrackIndex
     * unchanged.
     */
    public final void selectVideoTrack(int trackIndex) throws InterruptedException {
        this.handler.post(() -> {
            try {
                HisLog.log(1, "PlayerIndex: " + this.playerIndex + " | SelectVideoTrack: " + trackIndex);

                if (player == null) {
                    HisLog.log(4, "Player null");
                    operationLock.release();
                    return;
                }
                if (player.getMediaItemCount() == 0) {
                    HisLog.log(4, "Non-playlist, NVideosPlayer: " + player.getMediaItemCount());
                    operationLock.release();
                    return;
                }

                if (trackIndex < 0 || trackIndex >= this.videoTracks.size()) {
                    HisLog.log(4, "TrackIndex out of bounds");
                    operationLock.release();
                    return;
                }

                this.abrEnabled = false;
                int bitrateFixed = this.videoTracks.get(trackIndex).bitrate;
                this.player.setTrackSelectionParameters(
                        this.player.getTrackSelectionParameters()
                                .buildUpon()
                                .setMinVideoBitrate(bitrateFixed)
                                .setMaxVideoBitrate(bitrateFixed)
                                .build());

                HisLog.log(1, "PlayerIndex: " + this.playerIndex + " | TrackID: " + this.videoTracks.get(trackIndex).trackId
                        + " | Bitrate: " + this.videoTracks.get(trackIndex).bitrate
                        + " | Width: " + this.videoTracks.get(trackIndex).width
                        + " | Height: " + this.videoTracks.get(trackIndex).height);

            } catch (Exception e) {
                HisLog.log(4, e.getMessage());
            }
            operationLock.release();
        });
        this.operationLock.acquire();
    }

    /**
     * The handler round trip only checks for a player; the list is read afterwards on the caller
     * thread. -1 means no player.
     */
    public final int getVideoTrackCount() throws InterruptedException {
        AtomicBoolean invalid = new AtomicBoolean(false);
        this.handler.post(() -> {
            if (player == null) {
                invalid.set(true);
            }
            operationLock.release();
        });
        this.operationLock.acquire();

        return (invalid.get()) ? -1 : this.videoTracks.size();
    }

    /**
     * trackIndex is not range-checked; a value outside videoTracks makes ArrayList.get throw to
     * the caller. The other per-track getters below share this rule.
     */
    public final int getVideoTrackWidth(int trackIndex) throws InterruptedException {
        AtomicBoolean invalid = new AtomicBoolean(false);
        this.handler.post(() -> {
            if (player == null) {
                invalid.set(true);
            }
            operationLock.release();
        });
        this.operationLock.acquire();

        return (invalid.get()) ? -1 : this.videoTracks.get(trackIndex).width;
    }

    /**
     * Same handler check as getVideoTrackWidth, returning the track's height or -1 with no player.
     */
    public final int getVideoTrackHeight(int trackIndex) throws InterruptedException {
        AtomicBoolean invalid = new AtomicBoolean(false);
        this.handler.post(() -> {
            if (player == null) {
                invalid.set(true);
            }
            operationLock.release();
        });
        this.operationLock.acquire();

        return (invalid.get()) ? -1 : this.videoTracks.get(trackIndex).height;
    }

    /**
     * Returns the literal string "Null" when there is no player, not a null reference.
     */
    public final String getVideoTrackId(int trackIndex) throws InterruptedException {
        AtomicBoolean invalid = new AtomicBoolean(false);
        this.handler.post(() -> {
            if (player == null) {
                invalid.set(true);
            }
            operationLock.release();
        });
        this.operationLock.acquire();

        return (invalid.get()) ? "Null" : this.videoTracks.get(trackIndex).trackId;
    }

    public final int getVideoTrackBitrate(int trackIndex) throws InterruptedException {
        AtomicBoolean invalid = new AtomicBoolean(false);
        this.handler.post(() -> {
            if (player == null) {
                invalid.set(true);
            }
            operationLock.release();
        });
        this.operationLock.acquire();

        return (invalid.get()) ? -1 : this.videoTracks.get(trackIndex).bitrate;
    }

    /**
     * Returns -1.0f when there is no player, otherwise the frame rate stored on the track.
     */
    public final float getVideoTrackFrameRate(int trackIndex) throws InterruptedException {
        AtomicBoolean invalid = new AtomicBoolean(false);
        this.handler.post(() -> {
            if (player == null) {
                invalid.set(true);
            }
            operationLock.release();
        });
        this.operationLock.acquire();

        return (invalid.get()) ? -1.0f : this.videoTracks.get(trackIndex).frameRate;
    }

    /**
     * -1 means no player; an empty list returns 0.
     */
    public final int getAudioTrackCount() throws InterruptedException {
        AtomicBoolean invalid = new AtomicBoolean(false);
        this.handler.post(() -> {
            if (player == null) {
                invalid.set(true);
            }
            operationLock.release();
        });
        this.operationLock.acquire();

        return (invalid.get()) ? -1 : this.audioTracks.size();
    }

    /**
     * Returns "" when there is no player, unlike getVideoTrackId, which returns "Null".
     */
    public final String getAudioTrackId(int trackIndex) throws InterruptedException {
        AtomicBoolean invalid = new AtomicBoolean(false);
        this.handler.post(() -> {
            if (player == null) {
                invalid.set(true);
            }
            operationLock.release();
        });
        this.operationLock.acquire();

        return (invalid.get()) ? "" : this.audioTracks.get(trackIndex).trackId;
    }

    /**
     * Returns the track's language field, with "" when there is no player.
     */
    public final String getAudioTrackLanguageOrTitle(int trackIndex) throws InterruptedException {
        AtomicBoolean invalid = new AtomicBoolean(false);
        this.handler.post(() -> {
            if (player == null) {
                invalid.set(true);
            }
            operationLock.release();
        });
        this.operationLock.acquire();

        return (invalid.get()) ? "" : this.audioTracks.get(trackIndex).language;
    }

    /**
     * -1 means no player; an empty list returns 0.
     */
    public final int getSubtitleTrackCount() throws InterruptedException {
        AtomicBoolean invalid = new AtomicBoolean(false);
        this.handler.post(() -> {
            if (player == null) {
                invalid.set(true);
            }
            operationLock.release();
        });
        this.operationLock.acquire();

        return (invalid.get()) ? -1 : this.subtitleTracks.size();
    }

    public final String getSubtitleTrackId(int trackIndex) throws InterruptedException {
        AtomicBoolean invalid = new AtomicBoolean(false);
        this.handler.post(() -> {
            if (player == null) {
                invalid.set(true);
            }
            operationLock.release();
        });
        this.operationLock.acquire();

        return (invalid.get()) ? "" : this.subtitleTracks.get(trackIndex).trackId;
    }

    public final String getSubtitleLanguage(int trackIndex) throws InterruptedException {
        AtomicBoolean invalid = new AtomicBoolean(false);
        this.handler.post(() -> {
            if (player == null) {
                invalid.set(true);
            }
            operationLock.release();
        });
        this.operationLock.acquire();

        return (invalid.get()) ? "" : this.subtitleTracks.get(trackIndex).language;
    }

    /**
     * Selects by the track's language through the preferred-language setting rather than by track
     * id, so two tracks with the same language map to the same preference and the player makes the
     * final pick.
     */
    public final void setAudioTrack(int trackIndex) throws InterruptedException {
        this.handler.post(() -> {
            try {
                if (player == null) {
                    HisLog.log(4, "Player null");
                    operationLock.release();
                    return;
                }
                if (player.getMediaItemCount() == 0) {
                    HisLog.log(4, "Non-playlist, NVideosPlayer: " + player.getMediaItemCount());
                    operationLock.release();
                    return;
                }

                if (trackIndex < 0 || trackIndex >= this.audioTracks.size()) {
                    HisLog.log(4, "ccTrackIndex out of bounds");
                    operationLock.release();
                    return;
                }

                this.player.setTrackSelectionParameters(
                        this.player.getTrackSelectionParameters()
                                .buildUpon()
                                .setPreferredAudioLanguage(this.audioTracks.get(trackIndex).language)
                                .build());
            } catch (Exception e) {
                HisLog.log(4, e.getMessage());
            }
            operationLock.release();
        });
        this.operationLock.acquire();
    }

    /**
     * Selects by language through the preferred text language; the preference has effect only
     * while text tracks are enabled, and setSubtitlesEnabled(false) disables the whole type.
     */
    public final void setSubtitleTrack(int ccTrackIndex) throws InterruptedException {
        this.handler.post(() -> {
            try {
                if (player == null) {
                    HisLog.log(4, "Player null");
                    operationLock.release();
                    return;
                }
                if (player.getMediaItemCount() == 0) {
                    HisLog.log(4, "Non-playlist, NVideosPlayer: " + player.getMediaItemCount());
                    operationLock.release();
                    return;
                }

                if (ccTrackIndex < 0 || ccTrackIndex >= this.subtitleTracks.size()) {
                    HisLog.log(4, "ccTrackIndex out of bounds");
                    operationLock.release();
                    return;
                }

                this.player.setTrackSelectionParameters(
                        this.player.getTrackSelectionParameters()
                                .buildUpon()
                                .setPreferredTextLanguage(this.subtitleTracks.get(ccTrackIndex).language)
                                .build());
            } catch (Exception e) {
                HisLog.log(4, e.getMessage());
            }
            operationLock.release();
        });
        this.operationLock.acquire();
    }

    /**
     * Toggles the whole text track type without checking the playlist; loadSource and the first
     * addMediaSource turn text back on.
     */
    public final void setSubtitlesEnabled(boolean enabled) throws InterruptedException {
        this.handler.post(() -> {
            try {
                if (player == null) {
                    operationLock.release();
                    return;
                }

                this.player.setTrackSelectionParameters(
                        this.player.getTrackSelectionParameters()
                                .buildUpon()
                                .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, !enabled)
                                .build());
            } catch (Exception e) {
                HisLog.log(4, e.getMessage());
            }
            operationLock.release();
        });
        this.operationLock.acquire();
    }

    /**
     * Empties the playlist and rebuilds the player from scratch. releasePlayer posts its task
     * without waiting, but the handler runs tasks in order, so the old player is released before
     * setupPlayer's first task builds the new one.
     */
    public final void clearPlaylist() throws InterruptedException {
        this.handler.post(() -> {
            try {
                this.player.removeMediaItems(0, this.player.getMediaItemCount());
            } catch (Exception e) {
                HisLog.log(4, e.getMessage());
            }
            this.operationLock.release();
        });
        this.operationLock.acquire();
        this.releasePlayer();
        this.setupPlayer();
    }

    /**
     * This only records the DRM settings of the next item that addMediaSource adds: its licence URL
     * and its licence request header. Nothing reaches the player until addMediaSource polls them.
     */
    public final void queueSource(String drmUrl, String drmHeaderName, String drmHeaderValue) {

        // Both queues grow together, so they stay the same length and each pair of polls in
        // addMediaSource returns a matching URL and header.
        this.pendingDrmUrls.add(drmUrl);
        this.pendingDrmHeaders.add(new Pair<>(drmHeaderName,drmHeaderValue));
    }

    /**
     * Replaces the whole playlist with one source and prepares it. http and https URIs get a
     * MediaSource from sourceBuilder, with DRM configured when drmUrl is non-empty; any other URI
     * becomes a plain MediaItem with no DRM. The last round prepares, applies playWhenReady and
     * re-enables text tracks.
     */
    public final void loadSource(String contentUri, String drmUrl, String mimeType, String drmHeaderName, String drmHeaderValue) {
        try {
            // Flush audio buffers
            if (this.renderersFactory != null && this.renderersFactory.channelQueues != null) {
                // Clears audio still queued from the previous source so it does not remain in
                // these queues after the switch.
                for (ConcurrentLinkedQueue<?> queue : this.renderersFactory.channelQueues) {
                    queue.clear();
                }
            }

            MediaSource mediaSource;
            MediaItem mediaItem;

            if(contentUri.toLowerCase().startsWith("http://") || contentUri.toLowerCase().startsWith("https://")) {
                if (Objects.equals(drmUrl, "")) {
                    Uri uri = Uri.parse(contentUri);
                    mediaSource = this.sourceBuilder.createMediaSourceFactory(String.valueOf(uri), mimeType)
                            .createMediaSource(new MediaItem.Builder().setUri(uri).setMimeType(mimeType).build());
                } else {
                    // An empty header name means no licence request header; otherwise name and
                    // value travel together as a pair.
                    Pair<String, String> headerInfo = Objects.equals(drmHeaderName, "") ? null : new Pair<>(drmHeaderName, drmHeaderValue);
                    Uri uri = Uri.parse(contentUri);
                    MediaSourceFactory factory = this.sourceBuilder.createMediaSourceFactory(String.valueOf(uri), mimeType);
                    MediaSourceCreator.configureDrm(factory, drmUrl, headerInfo);
                    mediaSource = factory.createMediaSource(new MediaItem.Builder().setUri(uri).setMimeType(mimeType).build());
                }

                this.handler.post(() -> {
                    try {
                        // setMediaSource replaces every current item, unlike addMediaSource, which
                        // appends.
                        this.player.setMediaSource(mediaSource);
                    } catch (Exception e) {
                        HisLog.log(4, e.getMessage());
                    }
                    operationLock.release();
                });
                this.operationLock.acquire();
            }else{
                // Non-http URIs go through createMediaItem and never get DRM settings, even when
                // drmUrl is set.
                mediaItem = this.sourceBuilder.createMediaItem(contentUri);

                this.handler.post(() -> {
                    try {
                        this.player.setMediaItem(mediaItem);
                    } catch (Exception e) {
                        HisLog.log(4, e.getMessage());
                    }
                    operationLock.release();
                });
                this.operationLock.acquire();
            }

            this.handler.post(() -> {
                try {
                    this.player.prepare();
                    this.player.setPlayWhenReady(this.playWhenReady);
                    // Text tracks are turned back on for each new source, undoing an earlier
                    // setSubtitlesEnabled(false).
                    this.player.setTrackSelectionParameters(
                            this.player
                                    .getTrackSelectionParameters()
                                    .buildUpon()
                                    .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, false)

                                    .build());
                } catch (Exception e) {
                    HisLog.log(4, e.getMessage());
                }
                operationLock.release();
            });
            this.operationLock.acquire();
        } catch (Exception e) {
            HisLog.log(4, e.getMessage());
        }
    }

    /**
     * Appends one item. One queued DRM entry is consumed per call, whether or not the URI is
     * http(s), so queueSource calls must line up one to one with addMediaSource calls. Only the
     * first item triggers prepare.
     */
    public final void addMediaSource(String contentUri, String mimeType) {
        try {
            HisLog.log(1, "PlayerIndex: " + this.playerIndex + " | Uri: " + contentUri + ", MimeType: " + mimeType);
            AtomicBoolean invalid = new AtomicBoolean(false);
            this.handler.post(() -> {
                if (player == null) {
                    HisLog.log(4, "Player null");
                    invalid.set(true);
                }
                operationLock.release();
            });
            operationLock.acquire();

            if (invalid.get()) {
                HisLog.log(4, "Player null");
                return;
            }

            // poll returns null on an empty queue, which sends the source down the no-DRM branch
            // below.
            String drmUrl = this.pendingDrmUrls.poll();
            Pair<String,String> headerInfo = this.pendingDrmHeaders.poll();
            MediaSource mediaSource;
            MediaItem mediaItem;

            if(contentUri.toLowerCase().startsWith("http://") || contentUri.toLowerCase().startsWith("https://")) {

                if (this.pendingDrmUrls == null || drmUrl == null || drmUrl.equals("")) {

                    Uri uri = Uri.parse(contentUri);
                    mediaSource = this.sourceBuilder.createMediaSourceFactory(String.valueOf(uri), mimeType)
                            .createMediaSource(new MediaItem.Builder().setUri(uri).setMimeType(mimeType).build());
                } else {
                    Uri uri = Uri.parse(contentUri);
                    MediaSourceFactory factory = this.sourceBuilder.createMediaSourceFactory(String.valueOf(uri), mimeType);
                    MediaSourceCreator.configureDrm(factory, drmUrl, headerInfo);
                    mediaSource = factory.createMediaSource(new MediaItem.Builder().setUri(uri).setMimeType(mimeType).build());

                }

                this.handler.post(() -> {
                    try {
                        this.player.addMediaSource(mediaSource);
                    } catch (Exception e) {
                        HisLog.log(4, e.getMessage());
                    }
                    operationLock.release();
                });
                this.operationLock.acquire();
            }else{
                mediaItem = this.sourceBuilder.createMediaItem(contentUri);

                this.handler.post(() -> {
                    try {
                        this.player.addMediaItem(mediaItem);
                    } catch (Exception e) {
                        HisLog.log(4, e.getMessage());
                    }
                    operationLock.release();
                });
                this.operationLock.acquire();
            }

            this.handler.post(() -> {
                try {
                    // With two or more items the new one is only appended; preparation and
                    // playWhenReady were applied when the playlist held one item. Adding a third
                    // item, for example, leaves playback state untouched.
                    if (player.getMediaItemCount() > 1) {
                        this.operationLock.release();
                        return;
                    }

                    this.player.prepare();
                    this.player.setPlayWhenReady(this.playWhenReady);
                    this.player.setTrackSelectionParameters(
                            this.player
                                    .getTrackSelectionParameters()
                                    .buildUpon()
                                    .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, false)
                                    .build());
                } catch (Exception e) {
                    HisLog.log(4, e.getMessage());
                }
                operationLock.release();
            });
            this.operationLock.acquire();
        } catch (Exception e) {
            HisLog.log(4, e.getMessage());
        }
    }

    /**
     * Validates on the handler (player present, at least two items, index in range), reads the
     * current index and its neighbours, moves playback off the item if it is the one being
     * removed, and then removes it. For items 0, 1 and 2 with 1 playing, removing 1 first switches
     * to 0 through addMediaSourceAt, then removes 1, leaving two items with 0 playing.
     */
    public final void removeVideoContent(int removeUrlIndex) {
        try {
            HisLog.log(1, "PlayerIndex: " + this.playerIndex + " | RemoveVideoContent: " + removeUrlIndex);
            AtomicInteger playlistChanged = new AtomicInteger();
            AtomicInteger currentUrlIndex = new AtomicInteger();

            AtomicBoolean hasPrevious = new AtomicBoolean(false);
            AtomicBoolean hasNext = new AtomicBoolean(false);
            AtomicBoolean invalid = new AtomicBoolean(false);

            this.handler.post(() -> {
                if (player == null) {
                    HisLog.log(4, "Player null");
                    invalid.set(true);
                } else if (player.getMediaItemCount() <= 1) {
                    HisLog.log(4, "There is no more videos in the playlist");
                    invalid.set(true);
                } else if (removeUrlIndex < 0 || removeUrlIndex >= this.player.getMediaItemCount()) {
                    HisLog.log(4, "UrlIndex out of bounds");
                    invalid.set(true);
                }
                operationLock.release();
            });
            this.operationLock.acquire();

            if (invalid.get()) return;

            this.handler.post(() -> {
                try {
                    // Read in a single task so the index and the neighbour flags describe the same
                    // moment.
                    currentUrlIndex.set(player.getCurrentMediaItemIndex());
                    hasPrevious.set(player.hasPreviousMediaItem());
                    hasNext.set(player.hasNextMediaItem());
                } catch (Exception e) {
                    HisLog.log(4, e.getMessage());
                }
                operationLock.release();
            });
            this.operationLock.acquire();

            // Move away from the item that is about to be removed
            if (currentUrlIndex.get() == removeUrlIndex) {
                if (hasPrevious.get()) {
                    // The previous item is preferred; the next one is used only when there is no
                    // previous item. addMediaSourceAt also stops, rewinds and reapplies
                    // playWhenReady.
                    this.addMediaSourceAt(currentUrlIndex.get() - 1);
                } else if (hasNext.get()) {
                    this.addMediaSourceAt(currentUrlIndex.get() + 1);
                } else {
                    // With no neighbour to move to, only the surface is rebuilt before the
                    // removal.
                    this.releaseTexture();
                }
            }

            // When playlistChanged holds 1, a playlist-change event is queued and the player is
            // rebuilt instead of removing the item.
            if (playlistChanged.get() == 1) {
                HisLog.log(1, "PlayerIndex: " + this.playerIndex + " Playlist modified");

                // Playlist changed event
                PlayerEvent event = new PlayerEvent();
                event.type = 1;
                event.playerIndex = this.playerIndex;
                event.param1 = 0.0F;
                event.message = "TELVATOR_EVENT_PLAYLIST_CHANGE: Parameter 1: PlayList length";
                TelvaTorEngine.addEventToQueue(event);

                // Rebuild the player
                this.releasePlayer();
                this.setupPlayer();

                return;
            }

            this.handler.post(() -> {
                try {
                    // removeMediaItem shifts later items down by one, so any index a caller holds
                    // above removeUrlIndex drops by one.
                    player.removeMediaItem(removeUrlIndex);
                } catch (Exception e) {
                    HisLog.log(4, e.getMessage());
                }
                this.operationLock.release();
            });
            this.operationLock.acquire();
        } catch (Exception e) {
            HisLog.log(4, e.getMessage());
        }
    }

    /**
     * -1 covers no player, a timeout and any exception.
     */
    public final int getAudioSessionId() {
        try {
            FutureTask<Integer> getAudioSessionIdFuture = new FutureTask<>(() -> {
                if (this.player == null) {
                    return -1;
                } else {
                    return this.player.getAudioSessionId();
                }
            });
            this.handler.post(getAudioSessionIdFuture);
            return getAudioSessionIdFuture.get(1000, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            HisLog.log(4, e.getMessage());
            return -1;
        }
    }

    /**
     * Returns the playhead's wall-clock time in whole seconds for HLS items whose window carries a
     * start time. It adds the current position to the window start in ms and divides by 1000: a
     * start of 1,000,000 ms and a position of 2,500 ms give 1,002,500 ms, returned as 1002. Each
     * missing piece (player, item, local configuration, HLS type, timeline, start time) returns
     * -1.
     */
    public final long getProgramDateTime() {
        try {
            FutureTask<Long> programDateTimeFuture = new FutureTask<>(() -> {
                HisLog.log(1, "PlayerIndex: " + this.playerIndex + " | GetProgramDateTimeEpoch");

                if (this.player == null) {
                    HisLog.log(4, "Player null");
                    return -1L;
                }
                MediaItem mediaItem = this.player.getCurrentMediaItem();
                if (mediaItem == null) {
                    HisLog.log(4, "MediaItem null");
                    return -1L;
                }
                MediaItem.LocalConfiguration localConfiguration = mediaItem.localConfiguration;
                if (localConfiguration == null) {
                    HisLog.log(4, "MediaItem LocalConfiguration null");
                    return -1L;
                }
                // The content type is inferred from the URI itself, so an HLS stream whose URI
                // does not reveal its type is treated as not HLS.
                int mediaItemType = Util.inferContentType(localConfiguration.uri);
                if (mediaItemType != C.CONTENT_TYPE_HLS) {
                    HisLog.log(4, "MediaItem is not HLS");
                    return -1L;
                }
                Timeline timeline = this.player.getCurrentTimeline();
                if (timeline.isEmpty()) {
                    HisLog.log(4, "Timeline Empty");
                    return -1L;
                }

                Timeline.Window timelineWindow = new Timeline.Window();
                // Uses the window at the current item index; getCurrentPosition below is measured
                // from that window's start.
                timeline.getWindow(this.player.getCurrentMediaItemIndex(), timelineWindow);
                long windowStartTimeMs = timelineWindow.windowStartTimeMs;
                long elapsedTimeMs = this.player.getCurrentPosition();

                // The sum is computed before the unset check, but it is returned only when the
                // start time is set.
                long programDateTimeMs = windowStartTimeMs + elapsedTimeMs;
                if (windowStartTimeMs == C.TIME_UNSET) {
                    HisLog.log(4, "Time Unset (No PDT present)");
                    return -1L;
                }
                HisLog.log(1, "PDT: " + programDateTimeMs);

                // Integer division truncates, so 1,002,999 ms still returns 1002.
                return programDateTimeMs / 1000;
            });
            this.handler.post(programDateTimeFuture);
            return programDateTimeFuture.get(1000, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            HisLog.log(4, e.getMessage());
            return -1L;
        }
    }

    /**
     * Switches playback to another playlist item by stepping from the current index, then restarts
     * it from position 0 through stopPlayer and reapplies playWhenReady. Returns early when the
     * player is missing, the playlist has fewer than two items, the index is out of range, or it
     * is already current.
     */
    public final void addMediaSourceAt(int changeUrlIndex) {
        try {
            // Flush audio buffers
            if (this.renderersFactory != null && this.renderersFactory.channelQueues != null) {
                for (ConcurrentLinkedQueue<?> queue : this.renderersFactory.channelQueues) {
                    queue.clear();
                }
            }

            AtomicBoolean invalid = new AtomicBoolean(false);
            this.handler.post(() -> {
                try {
                    HisLog.log(1, "PlayerIndex: " + this.playerIndex + " | ChangeVideoContent: " + changeUrlIndex);
                    if (player == null) {
                        HisLog.log(4, "Player null");
                        invalid.set(true);
                    } else if (player.getMediaItemCount() <= 1) {
                        HisLog.log(4, "There is no more videos in the playlist");
                        invalid.set(true);
                    } else if (changeUrlIndex < 0 || changeUrlIndex >= this.player.getMediaItemCount()) {
                        HisLog.log(4, "UrlIndex out of bounds");
                        invalid.set(true);
                    }
                    if (!invalid.get()) {
                        int currIndex = this.player.getCurrentMediaItemIndex();
                        if (currIndex == changeUrlIndex) {
                            HisLog.log(3, "Current urlIndex is already playing");
                            invalid.set(true);
                        } else {
                            // Step through the playlist until the requested item is reached
                            for (int i = currIndex; i != changeUrlIndex; ) {
                                if (currIndex < changeUrlIndex) {
                                    this.player.seekToNextMediaItem();
                                    i++;
                                } else {
                                    this.player.seekToPreviousMediaItem();
                                    i--;
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    HisLog.log(4, e.getMessage());
                }
                this.operationLock.release();
            });
            this.operationLock.acquire();

            if (invalid.get()) return;

            // stopPlayer leaves the new item paused at position 0; the next round resumes it only
            // when playWhenReady is true.
            this.stopPlayer();

            this.handler.post(() -> {
                try {
                    this.player.setPlayWhenReady(this.playWhenReady);
                } catch (Exception e) {
                    HisLog.log(4, e.getMessage());
                }
                this.operationLock.release();
            });
            this.operationLock.acquire();
        } catch (Exception e) {
            HisLog.log(4, e.getMessage());
        }
    }

}
