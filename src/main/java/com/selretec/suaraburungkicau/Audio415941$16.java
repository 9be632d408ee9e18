package com.selretec.suaraburungkicau;

final class Audio415941$16
  implements TrackResolver.Listener
{
  final Audio415941 audio;
  final AudioItem item;

  Audio415941$16(Audio415941 paramAudio, AudioItem paramAudioItem)
  {
    audio = paramAudio;
    item = paramAudioItem;
  }
  
  @Override
  public final void onTrackResolved(TrackResult paramTrackResult)
  {
    audio.fetchTrackInfo(item, paramTrackResult);
  }
  
  @Override
  public final void onErrorMessage(String paramString, int paramInt)
  {
    // Only codes -3 and -1 keep the message in lastBadHtml; any other code is dropped with no
    // effect.
    if ((paramInt == -3) || (paramInt == -1)) {
      audio.lastBadHtml = paramString;
    }
  }
}
