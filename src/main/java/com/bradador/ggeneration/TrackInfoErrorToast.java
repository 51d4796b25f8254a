package com.bradador.ggeneration;

import android.widget.Toast;

/**
 * This Runnable reports that track information could not be fetched, for the given owner
 * (an Audio477254 or an Audio477257: one constructor each).
 */
final class TrackInfoErrorToast implements Runnable
{
	/**
	 * The {@link Audio477254} instance associated with the
	 * {@link TrackInfoErrorToast} instance.
	 */
	final Audio477254 owner;

	/**
	 * Creates a TrackInfoErrorToast instance associated with a
	 * specified Audio477254 instance.
	 * Preconditions: None.
	 * Postconditions: The new TrackInfoErrorToast instance is
	 * associated with the receiving Audio477254 instance.
	 * @param owner The receiving Audio477254 instance.
	 */
	TrackInfoErrorToast(Audio477254 owner)
	{
		this.owner = owner;
		audio = null;
	}

    final Audio477257 audio;

    TrackInfoErrorToast(Audio477257 audio) {
        this.owner = null;
        this.audio = audio;
    }

	@Override
	public final void run()
	{
		if (audio != null)
		{
			runForAudio477257();
			return;
		}
		// Dialog 3 is removed first. The owner is used as the Context for the toast, which must be
		// shown on a thread with a Looper, such as the main thread.
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

    private void runForAudio477257() {
        this.audio.removeDialog(3);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
