/*
 * Fills the Audio522422 screen's track-info fields when a tag lookup for one AudioItem returns,
 * taking title and description from the item and artist, album and year from the result. It then
 * refreshes the views, marks the info as showing, saves that state and opens dialog 2.
 */
package com.zalvania.lgukorterbru;

final class Audio522422_TrackInfoListener implements TrackInfoListener {

	final Audio522422 audio;
	final AudioItem item;

	Audio522422_TrackInfoListener(Audio522422 audio, AudioItem item)
	{
	  this.audio = audio;
	  this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
	  // Both dialogs are closed before the fields are filled. A null trackInfo clears artist,
	  // album and year to empty strings so earlier values do not remain.
	  audio.removeDialog(3);
	  audio.dismissLoadingDialog();
	  audio.trackInfoTitle = item.title;
	  if (trackInfo != null)
	  {
		audio.trackInfoArtist = trackInfo.artist;
		audio.trackInfoAlbum = trackInfo.album;
		audio.trackInfoYear = trackInfo.year;
	  }
	  else
	  {
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
	  }
	  // The Shoutcast text is always blank on this path; only the tag result and the item feed the
	  // fields.
	  audio.trackInfoShoutcast = "";
	  audio.trackInfoDescription = item.description;
	  audio.refreshTrackInfoViews();
	  audio.showingTrackInfo = true;
	  // State is saved only after the fields and showingTrackInfo are set.
	  audio.saveTrackInfoState();
	  audio.showDialog(2);
	}
}
