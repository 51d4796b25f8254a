package com.bradador.ggeneration;

final class TrackInfoAudioCallback implements StreamInfoTask.Listener
{
	final Audio477257 audio;
	final AudioItem item;

	TrackInfoAudioCallback(Audio477257 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onStreamInfo(ShoutcastInfo event)
	{
		this.audio.showTrackInfo(this.item, event);
	}

	@Override
	public final void onError(String filename, int errorNumber)
	{
		switch (errorNumber)
		{
		// Only error numbers -3 and -1 record the filename in lastBadHtml. Other codes are
		// ignored.
		case -3:
		case -1:
			this.audio.lastBadHtml = filename;
			break;
		}
	}
}
