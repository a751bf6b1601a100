package playback;

/**
 * Actions a player may support for its current source.
 */
public enum PlayerAction {
    /**
     * supports returns false for every action other than this one.
     */
    SEEK_TO
}
