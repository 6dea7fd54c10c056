/*
 * Turns one player's callbacks into PlayerEvent and PlaybackErrorEvent records on TelvaTorEngine's
 * static queues, tagged with playerIndex and a numeric type code. It keeps the PlayerController's
 * video, audio and subtitle track lists in step with the player's current tracks. The READY and
 * track-change events report those lists as counts. A video size change sets the controller's
 * currentTrackIndex. Each media item transition after the first asks the engine to check the
 * license for the new item's URI. Most other callbacks are empty.
 */
package telvator;

import androidx.annotation.IntRange;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DeviceInfo;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.MediaMetadata;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.Tracks;
import com.google.android.exoplayer2.audio.AudioAttributes;
import com.google.android.exoplayer2.metadata.Metadata;
import com.google.android.exoplayer2.text.Cue;
import com.google.android.exoplayer2.text.CueGroup;
import com.google.android.exoplayer2.trackselection.TrackSelectionParameters;
import com.google.android.exoplayer2.video.VideoSize;
import com.google.common.collect.ImmutableList;

import es.telvator.unity.android.TelvaTorEngine;

import java.util.ArrayList;
import java.util.List;

public final class PlayerEventListener implements Player.Listener {

    /**
     * Holds the track lists and currentTrackIndex that this listener replaces and updates.
     */
    public final PlayerController playerWrapper;
    public final ExoPlayer exoPlayer;
    public int playerIndex;
    /**
     * True until the first onMediaItemTransition, which skips the license check.
     */
    public boolean firstTransition = true;
    /**
     * Last playlist length reported, so a playlist change that keeps the same count sends no
     * event.
     */
    public int mediaItemCount = 0;

    public PlayerEventListener(PlayerController playerWrapper, ExoPlayer exoPlayer, int playerIndex) {
        this.playerWrapper = playerWrapper;
        this.exoPlayer = exoPlayer;
        this.playerIndex = playerIndex;
    }

    /**
     * Builds three new lists each call instead of clearing the old ones, so a list fetched earlier
     * is left as it was. Tracks go in group order, then track order, and groups of other types are
     * ignored. While no preferred text language is set, the first subtitle track's language
     * becomes the preferred one. After that, later text tracks find a preference and leave it. A
     * preference chosen elsewhere is therefore never overwritten.
     */
    public final void updateTracks() {
        ImmutableList<Tracks.Group> groups = exoPlayer.getCurrentTracks().getGroups();
        playerWrapper.subtitleTracks = new ArrayList<>();
        playerWrapper.videoTracks = new ArrayList<>();
        playerWrapper.audioTracks = new ArrayList<>();
        for (int groupIdx = 0; groupIdx < groups.size(); groupIdx++) {
            Tracks.Group group = groups.get(groupIdx);
            for (int trackIdx = 0; trackIdx < group.length; trackIdx++) {
                Format format = group.getTrackFormat(trackIdx);
                String trackId = format.id;
                switch (group.getType()) {
                    case C.TRACK_TYPE_VIDEO: {
                        int width = format.width;
                        int height = format.height;
                        int bitrate = format.bitrate;
                        float frameRate = format.frameRate;
                        // Width, height, bitrate and frame rate are copied as the format reports
                        // them, which is ExoPlayer's Format.NO_VALUE (-1) when unknown.
                        VideoTrack videoTrack = new VideoTrack(trackId, width, height, bitrate, frameRate);
                        playerWrapper.videoTracks.add(videoTrack);
                        break;
                    }
                    case C.TRACK_TYPE_AUDIO: {
                        String language = format.language;
                        AudioTrackInfo audioTrackInfo = new AudioTrackInfo(trackId, language);
                        playerWrapper.audioTracks.add(audioTrackInfo);
                        break;
                    }
                    case C.TRACK_TYPE_TEXT: {
                        String language = format.language;
                        TextTrackInfo textTrackInfo = new TextTrackInfo(trackId, language);

                        playerWrapper.subtitleTracks.add(textTrackInfo);

                        int numPreferredLanguages = exoPlayer.getTrackSelectionParameters().preferredTextLanguages.size();
                        if (numPreferredLanguages == 0) { // Apply default: use first found subtitle track language
                            exoPlayer.setTrackSelectionParameters(exoPlayer.getTrackSelectionParameters()
                                    .buildUpon()
                                    .setPreferredTextLanguage(language).build());
                        }
                        break;
                    }
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public final void onCues(CueGroup cues) {

        StringBuilder subtitleText = new StringBuilder();

        // Bitmap cues carry no text and add nothing.
        for (int i = 0; i < cues.cues.size(); i++) {
            if (cues.cues.get(i).text != null) {
                subtitleText.append(cues.cues.get(i).text);
            }
        }

        // Subtitle change
        PlayerEvent event = new PlayerEvent();
        event.type = 11;
        event.playerIndex = playerIndex;
        event.message = subtitleText.toString();

        TelvaTorEngine.addEventToQueue(event);

    }

    @Override
    public final void onIsPlayingChanged(boolean isPlaying) {
        HisLog.log(2, "PlayerIndex " + playerIndex + " | onIsPlayingChanged [isPlaying: " + isPlaying + "]");

        PlayerEvent event = new PlayerEvent();
        event.type = isPlaying ? 3 : 4;
        event.playerIndex = playerIndex;
        event.param1 = isPlaying ? 1f : 0f;
        event.message = "STREAMKIT_EVENT_PLAYBACK_PLAY - Parameter 1 = 1, STREAMKIT_EVENT_PLAYBACK_PAUSE - Parameter 1 = 0";

        TelvaTorEngine.addEventToQueue(event);
    }

    @Override
    public final void onMediaItemTransition(@Nullable MediaItem mediaItem, @Player.MediaItemTransitionReason int reason) {
        switch (reason) {
            case Player.MEDIA_ITEM_TRANSITION_REASON_AUTO:
                PlayerEvent endContentEvent = new PlayerEvent();
                endContentEvent.playerIndex = playerIndex;
                endContentEvent.type = 20;
                endContentEvent.message = "STREAMKIT_EVENT_END_OF_CONTENT";
                TelvaTorEngine.addEventToQueue(endContentEvent);

                PlayerEvent transitionEvent = new PlayerEvent();
                transitionEvent.playerIndex = playerIndex;
                transitionEvent.type = 12;
                transitionEvent.message = "STREAMKIT_EVENT_AUTO_TRANSITION";
                TelvaTorEngine.addEventToQueue(transitionEvent);

                PlayerEvent playbackReadyEvent = new PlayerEvent();
                playbackReadyEvent.playerIndex = playerIndex;
                playbackReadyEvent.type = 0;
                playbackReadyEvent.message = "STREAMKIT_EVENT_PLAYBACK_READY";
                TelvaTorEngine.addEventToQueue(playbackReadyEvent);

                PlayerEvent playbackPlayEvent = new PlayerEvent();
                playbackPlayEvent.type = 3;
                playbackPlayEvent.playerIndex = playerIndex;
                playbackPlayEvent.message = "STREAMKIT_EVENT_PLAYBACK_PLAY";
                TelvaTorEngine.addEventToQueue(playbackPlayEvent);

                break;

            case Player.MEDIA_ITEM_TRANSITION_REASON_PLAYLIST_CHANGED:
                break;

            case Player.MEDIA_ITEM_TRANSITION_REASON_SEEK:
                break;

            case Player.MEDIA_ITEM_TRANSITION_REASON_REPEAT:
                PlayerEvent endOfContentEvent = new PlayerEvent();
                endOfContentEvent.playerIndex = playerIndex;
                endOfContentEvent.type = 20;
                endOfContentEvent.message = "STREAMKIT_EVENT_END_OF_CONTENT";
                TelvaTorEngine.addEventToQueue(endOfContentEvent);
                break;

        }
        // The events above are sent even on the first call; only the license check is skipped.
        if(firstTransition) {
            // First transition is for the initial start, skip first one
            firstTransition = false;
            return;
        }

        // An emptied playlist transitions to no media item
        if (mediaItem == null || mediaItem.localConfiguration == null) {
            return;
        }

        // The item's URI is passed to the engine as a string.
        playerWrapper.engine.TelvaTor_CheckLicense(playerWrapper.playerIndex, String.valueOf(mediaItem.localConfiguration.uri));
    }

    @Override
    public final void onPlaybackStateChanged(@Player.State int playbackState) {
        HisLog.log(2, "PlayerIndex " + playerIndex + " | onPlaybackStateChanged [PlaybackState: " + playbackState + "]");

        PlayerEvent event = new PlayerEvent();
        event.playerIndex = playerIndex;

        switch (playbackState) {
            case Player.STATE_BUFFERING:
                event.type = 13;
                event.message = "STREAMKIT_EVENT_PLAYBACK_BUFFERING:";
                break;
            case Player.STATE_READY:
                // Report the number of available tracks
                event.type = 0;
                // Counts are stored as floats in the event parameters.
                event.param1 = playerWrapper.videoTracks.size();
                event.param2 = playerWrapper.subtitleTracks.size();
                event.param3 = playerWrapper.audioTracks.size();
                event.message = "STREAMKIT_EVENT_PLAYBACK_READY: Parameter 1: Number of video tracks of the playback, Parameter 2: Number of subtitles tracks of the playback, Parameter 3: Number of audio tracks of the playback";
                break;
            case Player.STATE_ENDED:
                event.type = 8;
                event.message = "STREAMKIT_EVENT_END_OF_PLAYLIST";
                break;
            case Player.STATE_IDLE:
                event.type = 5;
                event.message = "STREAMKIT_EVENT_PLAYBACK_STOP";
                break;
            default:
                return;
        }
        TelvaTorEngine.addEventToQueue(event);
    }

    public final void onSeekProcessed() {

    }

    @Override
    public final void onPositionDiscontinuity(@NonNull Player.PositionInfo oldPosition, @NonNull Player.PositionInfo newPosition, @Player.DiscontinuityReason int reason) {
        HisLog.log(2, "PlayerIndex " + playerIndex + " | onPositionDiscontinuity [Reason: " + reason + "]");
        PlayerEvent event = new PlayerEvent();
        event.playerIndex = playerIndex;

        switch (reason) {
            case Player.DISCONTINUITY_REASON_SEEK:
                HisLog.log(2, "OldPosition: " + oldPosition.positionMs + ", OldContent pos: " + oldPosition.contentPositionMs);
                HisLog.log(2, "NewPosition: " + newPosition.positionMs + ", NewContent pos: " + newPosition.contentPositionMs);
                event.type = 6;
                event.param1 = oldPosition.positionMs;
                event.param2 = newPosition.positionMs;
                event.message = "STREAMKIT_EVENT_PLAYBACK_SEEK_END: Parameter 1: OldPosition, Parameter 2: NewPosition";
                break;
            default:
                return;
        }
        TelvaTorEngine.addEventToQueue(event);
    }

    @Override
    public final void onTimelineChanged(@NonNull Timeline timeline, @Player.TimelineChangeReason int reason) {
        HisLog.log(2, "PlayerIndex " + playerIndex + " | onTimelineChanged [Reason: " + reason + "]");

        PlayerEvent event;
        switch (reason) {
            case Player.TIMELINE_CHANGE_REASON_PLAYLIST_CHANGED:
                if (exoPlayer.getMediaItemCount() != mediaItemCount) {
                    mediaItemCount = exoPlayer.getMediaItemCount();
                    event = new PlayerEvent();
                    event.type = 1;
                    event.playerIndex = playerIndex;
                    event.param1 = mediaItemCount;
                    event.message = "STREAMKIT_EVENT_PLAYLIST_CHANGE: Parameter 1: PlayList length";
                    TelvaTorEngine.addEventToQueue(event);
                }

                break;
            case Player.TIMELINE_CHANGE_REASON_SOURCE_UPDATE:
                event = new PlayerEvent();
                event.type = 21;
                event.playerIndex = playerIndex;
                event.message = "STREAMKIT_EVENT_TIMELINE_UPDATED";
                TelvaTorEngine.addEventToQueue(event);
                break;
        }
    }

    @Override
    public final void onPlayerError(@NonNull PlaybackException error) {
        PlaybackErrorEvent event = new PlaybackErrorEvent();
        event.playerIndex = playerIndex;
        event.errorCode = error.errorCode;

        if (error.errorCode == PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED) {
            event.errorCode = 11;
            event.message = "ERROR_CODE_IO_NETWORK_CONNECTION_FAILED";
        } else {
            event.message = "onPlayerError: error [" + error.errorCode + "] " + PlaybackException.getErrorCodeName(error.errorCode) + ", msg [" + error.getMessage() + "]";
        }
        HisLog.log(4, event.message);
        TelvaTorEngine.addErrorToQueue(event);
    }

    @Override
    public final void onTracksChanged(@NonNull Tracks tracks) {
        if (tracks.getGroups().size() <= 0) {
            // No track groups yet: refresh the track lists and return
            updateTracks();
            return;
        }
        PlayerEvent event;
        HisLog.log(2, "PlayerIndex " + playerIndex + " | onTracksChanged [State: " + exoPlayer.getPlaybackState() + "]");

        updateTracks();

        event = new PlayerEvent();
        event.type = 9;
        event.playerIndex = playerIndex;
        event.param1 = playerWrapper.videoTracks.size();
        event.param2 = playerWrapper.subtitleTracks.size();
        event.param3 = playerWrapper.audioTracks.size();
        event.message = "STREAMKIT_EVENT_ON_TRACK_CHANGE: Parameter 1: Video tracks available, , Parameter 2: Subtitles tracks available,, Parameter 3: Audio tracks available";

        TelvaTorEngine.addEventToQueue(event);
    }

    @Override
    public final void onVideoSizeChanged(@NonNull VideoSize videoSize) {
        HisLog.log(2, "PlayerIndex " + playerIndex + " | onVideoSizeChanged [width: " + videoSize.width + ", height: " + videoSize.height + "]");

        PlayerEvent event;

        int currentWidth = videoSize.width;
        int currentHeight = videoSize.height;

        for (int i = 0; i < playerWrapper.videoTracks.size(); i++) {
            int width = playerWrapper.videoTracks.get(i).width;
            int height = playerWrapper.videoTracks.get(i).height;
            if (width == currentWidth && height == currentHeight) {
                playerWrapper.currentTrackIndex = i;
                break;
            }
        }

        event = new PlayerEvent();
        event.type = 2;
        event.playerIndex = playerIndex;
        event.param1 = videoSize.width;
        event.param2 = videoSize.height;
        event.message = "STREAMKIT_EVENT_VIDEO_SIZE_CHANGE: Parameter 1: Width, Parameter 2: Height";

        TelvaTorEngine.addEventToQueue(event);
    }

    @Override
    public final void onVolumeChanged(float volume) {
        HisLog.log(2, "PlayerIndex " + playerIndex + " | onVolumeChanged [New Volume: " + volume + "]");
    }

    /* Unused Events */

    @Override
    public final void onEvents(@NonNull Player player, @NonNull Player.Events events) {
    }

    @Override
    public final void onPlaybackParametersChanged(@NonNull PlaybackParameters playbackParameters) {
    }

    @Override
    public final void onIsLoadingChanged(boolean isLoading) {
    }

    @Override
    public final void onLoadingChanged(boolean isLoading) {
    }

    @Override
    public final void onPlayerStateChanged(boolean playWhenReady, @Player.State int playbackState) {
    }

    @Override
    public final void onPositionDiscontinuity(@Player.DiscontinuityReason int reason) {
    }

    @Override
    public final void onRepeatModeChanged(@Player.RepeatMode int repeatMode) {
    }

    @Override
    public final void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {
    }

    @Override
    public final void onMediaMetadataChanged(@NonNull MediaMetadata mediaMetadata) {
    }

    @Override
    public final void onPlaylistMetadataChanged(@NonNull MediaMetadata mediaMetadata) {
    }

    @Override
    public final void onCues(@NonNull List<Cue> cues) {
    }

    @Override
    public final void onMetadata(@NonNull Metadata metadata) {
    }

    @Override
    public final void onSeekBackIncrementChanged(long seekBackIncrementMs) {
    }

    @Override
    public final void onSeekForwardIncrementChanged(long seekForwardIncrementMs) {
    }

    @Override
    public final void onMaxSeekToPreviousPositionChanged(long maxSeekToPreviousPositionMs) {
    }

    @Override
    public final void onAvailableCommandsChanged(@NonNull Player.Commands commands) {
    }

    @Override
    public final void onPlayerErrorChanged(@Nullable PlaybackException error) {
    }

    @Override
    public final void onDeviceVolumeChanged(@IntRange(from = 0) int volume, boolean muted) {
    }

    @Override
    public final void onDeviceInfoChanged(@NonNull DeviceInfo deviceInfo) {
    }

    @Override
    public final void onTrackSelectionParametersChanged(@NonNull TrackSelectionParameters parameters) {
    }

    @Override
    public final void onSurfaceSizeChanged(int width, int height) {
    }

    @Override
    public final void onRenderedFirstFrame() {
    }

    @Override
    public final void onAudioSessionIdChanged(int audioSessionId) {
    }

    @Override
    public final void onAudioAttributesChanged(@NonNull AudioAttributes audioAttributes) {
    }

    @Override
    public final void onPlayWhenReadyChanged(boolean playWhenReady, @Player.PlayWhenReadyChangeReason int reason) {
    }

    @Override
    public final void onPlaybackSuppressionReasonChanged(@Player.PlaybackSuppressionReason int playbackSuppressionReason) {
    }

    @Override
    public final void onSkipSilenceEnabledChanged(boolean skipSilenceEnabled) {
    }
}
