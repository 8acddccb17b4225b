/*
 * Receives the result of a remote stream-info fetch for one item: success hands the item and info
 * to the activity, while failure clears the pending track and current task and posts the error
 * runnable to the UI thread.
 */
package cloud.torviria.nqbnchdy;

final class TrackInfoFetchListener implements RemoteInfoTask.InfoListener {
	final Podcast26565 outer;
	final AudioItem item;

	TrackInfoFetchListener(Podcast26565 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onInfoReceived(StreamInfo info) {
		outer.showTrackInfo(item, info);
	}

	@Override
	public final void onFailure(String html, int errorCode) {
		// Only codes -3 and -1 remember the failing stream's uri. Other failures leave lastFailedUri unchanged.
		if (errorCode == -3 || errorCode == -1) {
			outer.lastFailedUri = item.uri;
		}
		outer.pendingTrack = null;
		outer.currentInfoTask = null;
		outer.runOnUiThread(new TrackInfoErrorRunnable(outer));
	}
}
