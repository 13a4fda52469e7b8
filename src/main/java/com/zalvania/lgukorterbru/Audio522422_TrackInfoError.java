/*
 * Reports a failed track-info fetch on the Audio522422 screen by closing dialog 3 and showing a
 * long error toast, with the screen serving as the toast's Context.
 */
package com.zalvania.lgukorterbru;

import android.widget.Toast;

final class Audio522422_TrackInfoError implements Runnable {
	final Audio522422 audio;

	Audio522422_TrackInfoError(Audio522422 audio)
	{
	  this.audio = audio;
	}

	/**
	 * Only dialog 3 is closed. The loading dialog and the track fields are left as they are.
	 */
	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();		
	}
}
