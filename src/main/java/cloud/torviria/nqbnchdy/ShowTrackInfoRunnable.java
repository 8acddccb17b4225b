/*
 * Fills the activity's track-info fields from the item alone, blanking artist, album, year and
 * shoutcast, then refreshes the views and shows dialog 2 after removing dialog 3 and clearing the
 * info request.
 */
package cloud.torviria.nqbnchdy;

final class ShowTrackInfoRunnable implements Runnable {
	final Podcast26565 outer;
	final AudioItem item;

	ShowTrackInfoRunnable(Podcast26565 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.clearInfoRequest();
		outer.resetTrackInfoScroll();
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		
		outer.updateTrackInfoViews();
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
