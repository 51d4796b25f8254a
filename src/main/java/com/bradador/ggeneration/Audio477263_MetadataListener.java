package com.bradador.ggeneration;

final class Audio477263_MetadataListener implements MetadataListener {
	final Audio477263                   this$0;
	final AudioItem               val$item;

	Audio477263_MetadataListener(Audio477263 audio_477263, AudioItem audioitem) {
		super();
		this$0 = audio_477263;
		val$item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		// Dialog 3 is removed before dialog 2 is shown with the new fields.
		this$0.removeDialog(3);
		this$0.resetTrackInfo();
		this$0.trackInfoTitle = val$item.title;
		if (trackinfo != null) {
			this$0.trackInfoArtist = trackinfo.artist;
			this$0.trackInfoAlbum = trackinfo.album;
			this$0.trackInfoYear = trackinfo.year;
		} else {
			// A null TrackInfo leaves artist, album and year empty rather than keeping the
			// previous track's values.
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		this$0.bindTrackInfo();
		this$0.showingTrackInfo = true;
		this$0.prepareTrackInfoDialog();
		this$0.showDialog(2);
	}
}
