/*
 * Takes track metadata for one AudioItem and copies it, together with the item's own title and
 * description, into fields of the Audio477257 object, then binds those fields and shows a dialog.
 */
package com.bradador.ggeneration;

final class TrackInfoMetadataListener implements MetadataListener
{
	final Audio477257 audio;
	final AudioItem item;

	TrackInfoMetadataListener(Audio477257 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		this.audio.removeDialog(3);
		this.audio.resetTrackInfo();
		this.audio.trackTitle = this.item.title;
		// Without metadata, artist, album and year become empty strings, while the title and
		// description still come from the item.
		if (trackInfo != null)
		{
			this.audio.trackArtist = trackInfo.artist;
			this.audio.trackAlbum = trackInfo.album;
			this.audio.trackYear = trackInfo.year;
		}
		else
		{
			this.audio.trackArtist = "";
			this.audio.trackAlbum = "";
			this.audio.trackYear = "";
		}
		this.audio.trackShoutcast = "";
		this.audio.trackDescription = this.item.description;
		this.audio.bindTrackInfo();
		this.audio.showingTrackInfo = true;
		this.audio.prepareTrackInfoDialog();
		this.audio.showDialog(2);
	}
}
