/*
 * Removes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package cloud.torviria.nqbnchdy;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
	final Podcast26565 outer;

	TrackInfoErrorRunnable(Podcast26565 outer) {
		this.outer = outer;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
