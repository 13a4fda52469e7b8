package com.zalvania.lgukorterbru;

final class Audio522422$18 implements Runnable {

	final Audio522422 audio;
	final AudioItem item;

	Audio522422$18(Audio522422 audio, AudioItem item)
	{
	  this.audio = audio;
	  this.item = item;
	}

	@Override
	public final void run() {
	  audio.removeDialog(3);
	  audio.dismissLoadingDialog();
	  // Here state is saved before the fields are reset and showingTrackInfo is set, the reverse
	  // of the track-info listener's order.
	  audio.saveTrackInfoState();
	  audio.trackInfoTitle = item.title;
	  audio.trackInfoArtist = "";
	  audio.trackInfoAlbum = "";
	  audio.trackInfoYear = "";
	  audio.trackInfoShoutcast = "";
	  audio.trackInfoDescription = item.description;
	  audio.refreshTrackInfoViews();
	  audio.showingTrackInfo = true;
	  
	  audio.showDialog(2);
	}
}
