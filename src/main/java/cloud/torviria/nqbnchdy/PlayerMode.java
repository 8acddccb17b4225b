/*
 * Two constants with no fields or behavior; only their names carry meaning for other code.
 */
package cloud.torviria.nqbnchdy;

/**
 * How an episode is played by default. STREAM plays over the network; any other mode downloads
 * the episode first and then plays it. The names are the DEFAULT_PLAY_MODE preference values.
 */
public enum PlayerMode {
    STREAM,
    DOWNLOAD
}
