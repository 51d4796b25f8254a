package com.bradador.ggeneration;

final class TrackInfoFallback implements Runnable
{
	final Audio477257 audio;
	final AudioItem item;

	TrackInfoFallback(Audio477257 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run()
	{
		// Gives the same fields as a metadata callback with null track info, but access$5500 runs
		// before the fields are set rather than after.
		this.audio.removeDialog(3);
		Audio477257.access$5300(this.audio);
		Audio477257.access$5500(this.audio);
		this.audio.trackTitle = this.item.title;
		this.audio.trackArtist = "";
		this.audio.trackAlbum = "";
		this.audio.trackYear = "";
		this.audio.trackShoutcast = "";
		this.audio.trackDescription = this.item.description;
		Audio477257.access$5100(this.audio);
		this.audio.showingTrackInfo = true;
		this.audio.showDialog(2);
	}
}
