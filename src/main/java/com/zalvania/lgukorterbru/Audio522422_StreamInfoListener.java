package com.zalvania.lgukorterbru;

final class Audio522422_StreamInfoListener implements RemoteInfoLoader.Listener {
	final Audio522422 audio;
	final AudioItem item;

	Audio522422_StreamInfoListener(Audio522422 audio, AudioItem item)
	{
	  this.audio = audio;
	  this.item = item;
	}

	@Override
	public final void onShoutcastStats(ShoutcastStats stats)
	{
	  audio.showTrackInfo(item, stats);
	}

	@Override
	public final void onUrlChecked(String url, int result)
	{
	  switch (result)
	  {
	  default:
	    break;
	  // Only results -1 and -3 record the URL as last checked. Any other result leaves
	  // lastCheckedUrl as it was.
	  case -1:
	  case -3:
	    this.audio.lastCheckedUrl = url;
	  }
	}
}
