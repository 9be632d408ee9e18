package com.selretec.suaraburungkicau;

final class Audio415941$17
  implements TrackInfoCallback
{
  final Audio415941 audio;
  final AudioItem item;

  Audio415941$17(Audio415941 paramAudio, AudioItem paramAudioItem)
  {
    audio = paramAudio;
    item = paramAudioItem;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo)
  {
    audio.removeDialog(3);
    audio.resetSeekUi();
    audio.infoTitle = item.title;
    // A null result still opens dialog 2, but artist, album and year are blanked so nothing
    // carries over from the previous track.
    if (paramTrackInfo != null)
    {
      audio.infoArtist = paramTrackInfo.artist;
      audio.infoAlbum = paramTrackInfo.album;
      audio.infoYear = paramTrackInfo.year;
    }
    else
    {
      audio.infoArtist = "";
      audio.infoAlbum = "";
      audio.infoYear = "";
    }
    // Never set on this path, so it is always cleared.
    audio.infoShoutcast = "";
    audio.infoDescription = item.description;
    audio.clearTrackInfo();
    audio.showingTrackInfo = true;
    audio.updateTrackInfoViews();
    audio.showDialog(2);
  }
}
