/*
 * Relays the results of a remote-info lookup for one track back to the Audio522422 screen:
 * Shoutcast stats go to showTrackInfo together with the track they were requested for, and URL
 * check results may update the screen's lastCheckedUrl.
 */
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
	  // Only RESULT_NOT_STATUS_PAGE and RESULT_BAD_URL record the URL as last checked. Any other
	  // result leaves lastCheckedUrl as it was.
	  case RemoteInfoLoader.RESULT_NOT_STATUS_PAGE:
	  case RemoteInfoLoader.RESULT_BAD_URL:
	    this.audio.lastCheckedUrl = url;
	  }
	}
}
