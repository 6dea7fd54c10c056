/*
 * Mutable event record for the engine queue: a type, a player index, three float parameters and a
 * message, all -1 until set.
 */
package telvator;

public final class PlayerEvent {

    public int type;
    public int playerIndex;
    public float param1;
    public float param2;
    public float param3;
    public String message;

    public PlayerEvent() {
        this.type = -1;
        this.playerIndex = -1;
        this.param1 = -1;
        this.param2 = -1;
        this.param3 = -1;
        this.message = "-1";
    }
}
