package com.melvalin.songs.lasthits;

final class Audio572904$16
implements TrackDataFetcher.TrackLoadCallback
{
  final Audio572904 this$0;
  final AudioItem val$audioItem;
  
  Audio572904$16(Audio572904 paramAudio572904, AudioItem paramAudioItem)
  {
    this.this$0 = paramAudio572904;
    this.val$audioItem = paramAudioItem;
  }
  
  @Override
  public final void onError(String paramString, int paramInt)
  {
    // Only codes -3 and -1 keep the returned text; every other error code is ignored.
    switch (paramInt)
    {
    case -3: 
    case -1: 
      this.this$0.lastBadHtml = paramString;
      return;
    default: 
      return;
    }
  }
  
  @Override
  public final void onLoaded(ListenerStats paramTrackData)
  {
    // Hands the fetched data to the activity together with the item captured when the request was
    // made.
    this.this$0.showTrackInfo(this.val$audioItem, paramTrackData);
  }
}
