/*
 * Immutable pair of an audio track's format id and its language.
 */
package telvator;

public final class AudioTrackInfo {

    public final String trackId;
    public final String language;

    public AudioTrackInfo(String trackId, String language) {
        this.trackId = trackId;
        this.language = language;
    }
}
