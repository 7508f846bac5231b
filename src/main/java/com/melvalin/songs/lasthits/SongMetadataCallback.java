/*
 * Handles a tag result by closing dialog 3 and stopping the blink. It then fills the activity's
 * track-info fields from the AudioItem and its tags, refreshes the views and opens dialog 2.
 */
package com.melvalin.songs.lasthits;

final class SongMetadataCallback
implements TrackInfoCallback
{
  final Audio572904 activity;
  final AudioItem audioItem;
  
  SongMetadataCallback(Audio572904 activity, AudioItem audioItem)
  {
    this.activity = activity;
    this.audioItem = audioItem;
  }
  
  @Override
  public final void onResult(SongMetadata songMetadata)
  {
    this.activity.removeDialog(3);
    this.activity.stopBlink();
    this.activity.trackInfoTitle = this.audioItem.title;
    // A null result still shows the dialog: title and description come from audioItem, and artist,
    // album and year become empty strings.
    if (songMetadata != null)
    {
      this.activity.trackInfoArtist = songMetadata.artist;
      this.activity.trackInfoAlbum = songMetadata.album;
      this.activity.trackInfoYear = songMetadata.year;
    }
    else
    {
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
    }
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.audioItem.description;
    this.activity.updateTrackInfoViews();
    this.activity.showingTrackInfo = true;
    this.activity.resetTrackInfoState();
    this.activity.showDialog(2);
  }
}
