/*
 * Reads artist, album and year tags on a worker thread with MediaMetadataRetriever and delivers
 * them, or null, to the listener on the main thread. The retriever is released on every path.
 */
package cloud.torviria.nqbnchdy;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a track given by URL: a remote http(s) file or a file path on the device.
 */
public class StreamInfoTask extends TrackInfoTask<String, TrackMetadata> {

    private final TrackMetadataListener listener;

    public StreamInfoTask(TrackMetadataListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackMetadata doInBackground(String... params) {
        String url = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (url.startsWith("http://") || url.startsWith("https://")) {
                // URLs starting with http or https use the overload that takes request headers,
                // here an empty map. Every other string is treated as a path on the device.
                retriever.setDataSource(url, new HashMap<String, String>());
            } else {
                retriever.setDataSource(url);
            }
        } catch (RuntimeException e) {
            // unreachable or not a media file
            e.printStackTrace();
            // The retriever is released here because readAndRelease never runs on this path.
            TrackMetadata.release(retriever);
            return null;
        }
        return TrackMetadata.readAndRelease(retriever);
    }

    @Override
    protected void onPostExecute(TrackMetadata meta) {
        // Runs for both outcomes, so a null meta means the source could not be opened.
        listener.onMetadataLoaded(meta);
    }
}
