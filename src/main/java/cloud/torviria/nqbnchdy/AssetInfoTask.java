/*
 * Feeds MediaMetadataRetriever the byte range that the AssetFileDescriptor marks within its file.
 * It then passes the resulting TrackMetadata, or null when the data cannot be read, to the
 * listener in onPostExecute.
 */
package cloud.torviria.nqbnchdy;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset through its file descriptor. The task closes the descriptor.
 */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackMetadata> {

    private final TrackMetadataListener listener;

    public AssetInfoTask(TrackMetadataListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackMetadata doInBackground(AssetFileDescriptor... params) {
        AssetFileDescriptor afd = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Offset and length matter because an asset descriptor can point into a larger file
            // such as the APK, so the retriever must not read from that file's start.
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        } catch (RuntimeException e) {
            // not a readable media file
            e.printStackTrace();
            TrackMetadata.release(retriever);
            return null;
        } finally {
            // Runs on both paths, so the descriptor is already closed when the tags are read from
            // the retriever.
            try {
                afd.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return TrackMetadata.readAndRelease(retriever);
    }

    @Override
    protected void onPostExecute(TrackMetadata meta) {
        listener.onMetadataLoaded(meta);
    }
}
