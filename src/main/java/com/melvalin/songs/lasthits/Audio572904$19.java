package com.melvalin.songs.lasthits;

import android.widget.Toast;

final class Audio572904$19
implements Runnable
{
  final Audio572904 this$0;
  
  Audio572904$19(Audio572904 paramAudio572904)
  {
    this.this$0 = paramAudio572904;
  }
  
  /**
   * Closes the progress dialog and reports the failure instead of showing the info dialog.
   */
  @Override
  public final void run()
  {
    this.this$0.removeDialog(3);
    Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
