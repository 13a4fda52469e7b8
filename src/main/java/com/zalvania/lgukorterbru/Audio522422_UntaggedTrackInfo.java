/*
 * Shows track info for an AudioItem without reading any tags: the same steps as the track-info
 * listener with a null result, so only title and description come from the item while artist,
 * album, year and Shoutcast text are blanked before dialog 2 opens.
 */
package com.zalvania.lgukorterbru;

final class Audio522422_UntaggedTrackInfo implements Runnable {

	final Audio522422 audio;
	final AudioItem item;

	Audio522422_UntaggedTrackInfo(Audio522422 audio, AudioItem item)
	{
	  this.audio = audio;
	  this.item = item;
	}

	@Override
	public final void run() {
	  audio.removeDialog(3);
	  audio.dismissLoadingDialog();
	  audio.trackInfoTitle = item.title;
	  audio.trackInfoArtist = "";
	  audio.trackInfoAlbum = "";
	  audio.trackInfoYear = "";
	  audio.trackInfoShoutcast = "";
	  audio.trackInfoDescription = item.description;
	  audio.refreshTrackInfoViews();
	  audio.showingTrackInfo = true;
	  // State is saved only after the fields and showingTrackInfo are set, as the track-info
	  // listener does.
	  audio.saveTrackInfoState();
	  audio.showDialog(2);
	}
}
