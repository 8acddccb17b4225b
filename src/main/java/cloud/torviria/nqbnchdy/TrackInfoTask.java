package cloud.torviria.nqbnchdy;

import android.os.AsyncTask;

/**
 * Base of the track-info jobs. Each subclass reads one kind of source off the main thread and
 * hands its result to its listener in onPostExecute, so the listener runs on the main thread.
 * After cancel(true) AsyncTask calls onCancelled instead, and the listener hears nothing.
 */
public abstract class TrackInfoTask<P, R> extends AsyncTask<P, Void, R> {
}
