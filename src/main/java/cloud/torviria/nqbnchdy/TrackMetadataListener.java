package cloud.torviria.nqbnchdy;

/**
 * Receives the tags read by AssetInfoTask or StreamInfoTask, on the main thread.
 */
public interface TrackMetadataListener {

    /** meta is null when the source could not be read. */
    void onMetadataLoaded(TrackMetadata meta);
}
