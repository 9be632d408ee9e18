package com.selretec.suaraburungkicau;

final class StreamInfoListener
  implements TrackResolver.Listener
{
  final Audio415941 audio;
  final AudioItem item;

  StreamInfoListener(Audio415941 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }
  
  @Override
  public final void onTrackResolved(TrackResult result)
  {
    audio.fetchTrackInfo(item, result);
  }
  
  @Override
  public final void onErrorMessage(String uri, int code)
  {
    // Only ERROR_NO_STATUS_PAGE and ERROR_NO_STATUS keep the address in lastBadStatusUrl; any
    // other code is dropped with no effect.
    if ((code == TrackResolver.ERROR_NO_STATUS_PAGE) || (code == TrackResolver.ERROR_NO_STATUS)) {
      audio.lastBadStatusUrl = uri;
    }
  }
}
