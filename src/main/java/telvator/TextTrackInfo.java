/*
 * Holds a text track's id and language in final fields set once by the constructor.
 */
package telvator;

public final class TextTrackInfo {

    public final String trackId;
    public final String language;

    /**
     * Stores both arguments unchanged; nulls are accepted.
     */
    public TextTrackInfo(String trackId, String language) {
        this.trackId = trackId;
        this.language = language;
    }
}
