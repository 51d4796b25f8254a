package com.bradador.ggeneration;

/**
 * A listener bound to one owner and one item. The dialog always shows the item's own title and
 * description.
 */
final class MetadataCallback implements MetadataListener
{
	/**
	 * The {@link Audio477254} instance associated with the
	 * {@link MetadataCallback} instance.
	 */
	final Audio477254 owner;

	/**
	 * The {@link AudioItem} for which metadata was being
	 * retrieved.
	 */
	final AudioItem item;

	/**
	 * Creates a MetadataCallback instance associated with a specified
	 * Audio477254 instance.
	 * Preconditions: None.
	 * Postconditions: The new MetadataCallback instance is associated
	 * with the receiving Audio477254 instance.
	 * @param owner The receiving Audio477254 instance.
	 * @param item The AudioItem for which metadata is retrieved.
	 */
	MetadataCallback(Audio477254 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		// Dialog 3 is removed before dialog 2 is shown.
		owner.removeDialog(3);
		owner.resetTrackInfo();

		owner.trackInfoTitle = item.title;
		if (trackInfo != null)
		{
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		}
		else
		{
			// Null track info gives empty strings rather than null, so the dialog always has text
			// to show.
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		// The Shoutcast field is always cleared here.
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;

		owner.bindTrackInfo();
		owner.showingTrackInfo = true;
		owner.prepareTrackInfoDialog();
		owner.showDialog(2);
	}
}
