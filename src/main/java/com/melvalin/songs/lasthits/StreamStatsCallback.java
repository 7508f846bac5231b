package com.melvalin.songs.lasthits;

/**
 * Passes a stream's statistics for one item to the activity's info dialog.
 */
final class StreamStatsCallback
implements TrackDataFetcher.TrackLoadCallback
{
  final Audio572904 activity;
  final AudioItem audioItem;
  
  StreamStatsCallback(Audio572904 activity, AudioItem audioItem)
  {
    this.activity = activity;
    this.audioItem = audioItem;
  }
  
  @Override
  public final void onError(String uri, int code)
  {
    // Only codes -3 and -1 record the URI as the last bad one; every other error code is ignored.
    switch (code)
    {
    case -3: 
    case -1: 
      // Only the latest such URI is kept; a later error overwrites it.
      this.activity.lastBadHtml = uri;
      return;
    default: 
      return;
    }
  }
  
  @Override
  public final void onLoaded(ListenerStats listenerStats)
  {
    // Hands the fetched data to the activity together with the item captured when the request was
    // made.
    this.activity.showTrackInfo(this.audioItem, listenerStats);
  }
}
