package com.selretec.suaraburungkicau;

import android.widget.Toast;

final class TrackInfoFailure
  implements Runnable
{
  final Audio415941 audio;

  TrackInfoFailure(Audio415941 audio)
  {
    this.audio = audio;
  }
  
  @Override
  public final void run()
  {
    // The progress dialog is closed first, the look-up is cleared, then a long toast reports the
    // failure.
    audio.removeDialog(Audio415941.DIALOG_RETRIEVING_METADATA);
    audio.clearTrackInfo();
    Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
