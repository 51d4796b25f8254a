package com.bradador.ggeneration;

/**
 * {@link Runnable} that shows the track information dialog of the
 * {@link Audio477254} with only the title and description of the
 * {@link AudioItem}.
 */
final class TrackInfoFallback implements Runnable
{
	/**
	 * The outer {@link Audio477254} instance associated with the
	 * {@link TrackInfoFallback} instance.
	 */
	final Audio477254 owner;

	/**
	 * The {@link AudioItem} for which track information was being
	 * retrieved.
	 */
	final AudioItem item;

	/**
	 * Creates a TrackInfoFallback instance associated with a
	 * specified Audio477254 instance.
	 * Preconditions: None.
	 * Postconditions: The new TrackInfoFallback instance is
	 * associated with the receiving outer Audio477254 instance.
	 * @param audio477254 The receiving Audio477254 instance.
	 * @param audioItem The AudioItem whose information is shown.
	 */
	TrackInfoFallback(Audio477254 audio477254, AudioItem audioItem)
	{
		owner = audio477254;
		item = audioItem;
	}

	@Override
	public final void run()
	{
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
}
