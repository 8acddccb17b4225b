/*
 * Applies loaded metadata for one item to the activity's track-info fields, using empty strings
 * for artist, album and year when the metadata is null, then refreshes the views and shows dialog
 * 2 after removing dialog 3.
 */
package cloud.torviria.nqbnchdy;

final class TrackInfoLoadedCallback implements TrackMetadataListener {
	final Podcast26565 outer;
	final AudioItem item;

	TrackInfoLoadedCallback(Podcast26565 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onMetadataLoaded(TrackMetadata metainfo) {
		outer.removeDialog(3);
		outer.clearInfoRequest();
		outer.trackInfoTitle = item.title;

		if (metainfo != null) {
			outer.trackInfoArtist = metainfo.artist;
			
			outer.trackInfoAlbum = metainfo.album;
			
			outer.trackInfoYear = metainfo.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		
		// The shoutcast text is always cleared here, whatever the metadata holds.
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		
		outer.updateTrackInfoViews();
		// Set after the views are updated and before resetting the scroll and showing dialog 2.
		outer.showingTrackInfo = true;
		outer.resetTrackInfoScroll();
		outer.showDialog(2);
	}
}
