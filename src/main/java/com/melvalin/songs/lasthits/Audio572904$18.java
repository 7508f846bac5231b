package com.melvalin.songs.lasthits;

final class Audio572904$18
implements Runnable
{
  final Audio572904 this$0;
  final AudioItem val$audioItem;
  
  Audio572904$18(Audio572904 paramAudio572904, AudioItem paramAudioItem)
  {
    this.this$0 = paramAudio572904;
    this.val$audioItem = paramAudioItem;
  }
  
  /**
   * Fallback that shows the dialog with only the item's own title and description and no fetched
   * metadata.
   */
  @Override
  public final void run()
  {
    this.this$0.removeDialog(3);
    this.this$0.stopBlink();
    // Here the state is reset before the fields are filled, the reverse of the result callback's
    // order.
    this.this$0.resetTrackInfoState();
    this.this$0.trackInfoTitle = this.val$audioItem.title;
    this.this$0.trackInfoArtist = "";
    this.this$0.trackInfoAlbum = "";
    this.this$0.trackInfoYear = "";
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$audioItem.description;
    this.this$0.updateTrackInfoViews();
    this.this$0.showingTrackInfo = true;
    this.this$0.showDialog(2);
  }
}
