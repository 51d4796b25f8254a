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
	public final void onStreamInfo(ShoutcastInfo info)
	{
		this.audio.showTrackInfo(this.item, info);
	}

	@Override
	public final void onError(String uri, int code)
	{
		switch (code)
		{
		// Only codes -3 and -1 record the uri in lastBadStreamUri. Other codes are
		// ignored.
		case -3:
		case -1:
			this.audio.lastBadStreamUri = uri;
			break;
		}
	}
}
