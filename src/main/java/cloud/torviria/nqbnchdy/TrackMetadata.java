/*
 * Holds three tag strings of a track and pairs reading them with releasing the retriever.
 * StreamInfoTask sets the retriever's data source, then hands it here. readAndRelease extracts the
 * tags and releases the retriever in all cases, and release is also used alone on the error path.
 */
package cloud.torviria.nqbnchdy;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Artist, album and year tags of an audio file. A tag the file lacks is null.
 */
public class TrackMetadata {

    public final String artist;
    public final String album;
    public final String year;

    public TrackMetadata(String artist, String album, String year) {
        this.artist = artist;
        this.album = album;
        this.year = year;
    }

    /**
     * Reads the tags from a retriever whose data source is set, then releases it.
     */
    static TrackMetadata readAndRelease(MediaMetadataRetriever retriever) {
        // Releasing in finally frees the retriever even when extractMetadata throws.
        try {
            return new TrackMetadata(
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
        } finally {
            release(retriever);
        }
    }

    /**
     * release is declared to throw IOException here. Catching and logging it lets callers release
     * inside finally or error paths without their own handler.
     */
    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
