package com.melvalin.songs.lasthits;

final class Audio572904$17
implements TrackInfoCallback
{
  final Audio572904 this$0;
  final AudioItem val$audioItem;
  
  Audio572904$17(Audio572904 paramAudio572904, AudioItem paramAudioItem)
  {
    this.this$0 = paramAudio572904;
    this.val$audioItem = paramAudioItem;
  }
  
  @Override
  public final void onResult(SongMetadata paramTrackMetadata)
  {
    // Closes the progress dialog with id 3 before showing the info dialog with id 2.
    this.this$0.removeDialog(3);
    this.this$0.stopBlink();
    this.this$0.trackInfoTitle = this.val$audioItem.title;
    // A null result still opens the dialog, showing the item's own title and description with
    // empty metadata fields.
    if (paramTrackMetadata != null)
    {
      this.this$0.trackInfoArtist = paramTrackMetadata.artist;
      this.this$0.trackInfoAlbum = paramTrackMetadata.album;
      this.this$0.trackInfoYear = paramTrackMetadata.year;
    }
    else
    {
      this.this$0.trackInfoArtist = "";
      this.this$0.trackInfoAlbum = "";
      this.this$0.trackInfoYear = "";
    }
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$audioItem.description;
    this.this$0.updateTrackInfoViews();
    this.this$0.showingTrackInfo = true;
    // The state is reset only after the fields are filled and showingTrackInfo is set.
    this.this$0.resetTrackInfoState();
    this.this$0.showDialog(2);
  }
}
