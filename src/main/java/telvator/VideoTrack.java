/*
 * An immutable holder for one video track's id, pixel size, bitrate and frame rate.
 */
package telvator;

public final class VideoTrack {

    public final String trackId;
    public final int width;
    public final int height;
    public final int bitrate;
    public final float frameRate;

    public VideoTrack(String trackId, int width, int height, int bitrate, float frameRate) {
        this.trackId = trackId;
        this.width = width;
        this.height = height;
        this.bitrate = bitrate;
        this.frameRate = frameRate;
    }
}
