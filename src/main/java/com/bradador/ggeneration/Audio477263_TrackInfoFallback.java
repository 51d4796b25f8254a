package com.bradador.ggeneration;

final class Audio477263_TrackInfoFallback implements Runnable {
	final Audio477263                   this$0;

	final AudioItem               val$item;

	Audio477263_TrackInfoFallback(Audio477263 audio_477263, AudioItem audioitem) {
		super();
		this$0 = audio_477263;
		val$item = audioitem;
	}

	@Override
	public final void run() {
		// Same steps as the metadata listener but with no track info, so artist, album and year
		// are cleared.
		this$0.removeDialog(3);
		this$0.resetTrackInfo();
		this$0.prepareTrackInfoDialog();
		this$0.trackInfoTitle = val$item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		this$0.bindTrackInfo();
		// Set before showDialog(2), as in the metadata path.
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
