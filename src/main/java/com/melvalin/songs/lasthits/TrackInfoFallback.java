/*
 * Shows the track-info dialog using only what the AudioItem holds. It closes dialog 3, stops the
 * blink and resets the state. It then sets title and description, blanks the tag and shoutcast
 * fields, refreshes the views and opens dialog 2.
 */
package com.melvalin.songs.lasthits;

final class TrackInfoFallback
implements Runnable
{
  final Audio572904 activity;
  final AudioItem audioItem;
  
  TrackInfoFallback(Audio572904 activity, AudioItem audioItem)
  {
    this.activity = activity;
    this.audioItem = audioItem;
  }
  
  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    this.activity.stopBlink();
    // The reset runs here before the fields are set, while SongMetadataCallback runs it after.
    this.activity.resetTrackInfoState();
    this.activity.trackInfoTitle = this.audioItem.title;
    this.activity.trackInfoArtist = "";
    this.activity.trackInfoAlbum = "";
    this.activity.trackInfoYear = "";
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.audioItem.description;
    this.activity.updateTrackInfoViews();
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(2);
  }
}
