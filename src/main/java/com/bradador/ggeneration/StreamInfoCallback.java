package com.bradador.ggeneration;

/**
 * A listener bound to one owner and one item, so a result is always applied to the item it was
 * requested for.
 */
final class StreamInfoCallback implements StreamInfoTask.Listener
{
	/**
	 * The {@link Audio477254} instance associated with the
	 * {@link StreamInfoCallback} instance.
	 */
	final Audio477254 owner;

	/**
	 * The {@link AudioItem} for which information was being
	 * retrieved.
	 */
	final AudioItem item;

	/**
	 * <p>Constructs a {@link StreamInfoCallback}
	 * instance associated with a specified {@link Audio477254}
	 * instance.</p>
	 * <p><b>Preconditions:</b> None.</p>
	 * <p><b>Postconditions:</b> The {@link StreamInfoCallback}
	 * instance is associated with the receiving
	 * {@link Audio477254} instance.</p>
	 * @param owner The receiving {@link Audio477254} instance.
	 * @param item The {@link AudioItem} for which information is retrieved.
	 */
	StreamInfoCallback(Audio477254 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	/**
	 * Passes the retrieved stream information for the
	 * {@link AudioItem} on to the receiving {@link Audio477254} instance.
	 */
	@Override
	public final void onStreamInfo(ShoutcastInfo shoutcastInfo)
	{
		// The info may be null; the owner's method receives it unchanged.
		owner.showTrackInfo(item, shoutcastInfo);
	}

	///////////////////////////////////
	// Callback - Shoutcast Info
	///////////////////////////////////
	@Override
	public final void onError(String uri, int code) {
		// keeps the stream uri only for the codes -3 and -1
		switch (code) {
			// Any other code leaves the previously stored lastBadStreamUri in place.
			case -3:
				owner.lastBadStreamUri = uri;
				break;
			case -1:
				owner.lastBadStreamUri = uri;
				break;
		}
	}
}
