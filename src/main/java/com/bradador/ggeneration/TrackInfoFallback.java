package com.bradador.ggeneration;

/**
 * {@link Runnable} that shows the track information dialog of the
 * {@link Audio477254} with only the title and description of the
 * {@link AudioItem}. It serves the {@link Audio477257} too: one
 * constructor per owner, and run() acts on the owner it was given.
 */
final class TrackInfoFallback implements Runnable
{
	/**
	 * The {@link Audio477254} instance associated with the
	 * {@link TrackInfoFallback} instance.
	 */
	final Audio477254 owner;

	/**
	 * The {@link AudioItem} for which track information was being
	 * retrieved.
	 */
	final AudioItem item;

	final Audio477257 audio;

	/**
	 * Creates a TrackInfoFallback instance associated with a
	 * specified Audio477254 instance.
	 * Preconditions: None.
	 * Postconditions: The new TrackInfoFallback instance is
	 * associated with the receiving Audio477254 instance.
	 * @param owner The receiving Audio477254 instance.
	 * @param item The AudioItem whose information is shown.
	 */
	TrackInfoFallback(Audio477254 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
		audio = null;
	}

	TrackInfoFallback(Audio477257 audio, AudioItem item)
	{
		this.owner = null;
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run()
	{
		if (audio != null)
		{
			runForAudio477257();
			return;
		}
		owner.removeDialog(3);
		owner.resetTrackInfo();
		owner.prepareTrackInfoDialog();

		// Only the title and description come from the item; the other fields are set to empty
		// strings, not null.
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;

		owner.bindTrackInfo();
		owner.showingTrackInfo = true;
		// showingTrackInfo is set before the dialog is shown, in the same order as in
		// MetadataCallback.
		owner.showDialog(2);
	}

	private void runForAudio477257()
	{
		// Gives the same fields as a metadata callback with null track info, but prepareTrackInfoDialog
		// runs before the fields are set rather than after.
		this.audio.removeDialog(3);
		this.audio.resetTrackInfo();
		this.audio.prepareTrackInfoDialog();
		this.audio.trackTitle = this.item.title;
		this.audio.trackArtist = "";
		this.audio.trackAlbum = "";
		this.audio.trackYear = "";
		this.audio.trackShoutcast = "";
		this.audio.trackDescription = this.item.description;
		this.audio.bindTrackInfo();
		this.audio.showingTrackInfo = true;
		this.audio.showDialog(2);
	}
}
