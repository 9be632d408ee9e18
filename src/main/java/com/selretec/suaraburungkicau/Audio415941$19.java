package com.selretec.suaraburungkicau;

import android.widget.Toast;

final class Audio415941$19
  implements Runnable
{
  final Audio415941 audio;

  Audio415941$19(Audio415941 paramAudio)
  {
    audio = paramAudio;
  }
  
  @Override
  public final void run()
  {
    // Dialog 3 is closed first, the look-up is cleared, then a long toast reports the failure.
    audio.removeDialog(3);
    audio.clearTrackInfo();
    Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
  }
}
