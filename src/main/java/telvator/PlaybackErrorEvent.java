/*
 * Mutable error record for the engine queue; -1 codes and an empty message until set.
 */
package telvator;

public final class PlaybackErrorEvent {

    public int errorCode;
    public int playerIndex;
    public String message;

    public PlaybackErrorEvent() {
        this.errorCode = -1;
        this.playerIndex = -1;
        this.message = "";
    }
}
