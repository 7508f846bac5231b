/*
 * Runs when track info cannot be had: it closes dialog 3 and shows a long toast saying so. It
 * leaves the activity's track-info fields as they were.
 */
package com.melvalin.songs.lasthits;

import android.widget.Toast;

final class TrackInfoFailure
implements Runnable
{
  final Audio572904 activity;
  
  TrackInfoFailure(Audio572904 activity)
  {
    this.activity = activity;
  }
  
  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
