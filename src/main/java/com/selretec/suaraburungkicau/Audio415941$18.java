package com.selretec.suaraburungkicau;

final class Audio415941$18
  implements Runnable
{
  final Audio415941 audio;
  final AudioItem item;

  Audio415941$18(Audio415941 paramAudio, AudioItem paramAudioItem)
  {
    audio = paramAudio;
    item = paramAudioItem;
  }
  
  @Override
  public final void run()
  {
    audio.removeDialog(3);
    audio.resetSeekUi();
    // Used when no track data is available: only the title and description come from the item, and
    // every other field is blanked.
    audio.infoTitle = item.title;
    audio.infoArtist = "";
    audio.infoAlbum = "";
    audio.infoYear = "";
    audio.infoShoutcast = "";
    audio.infoDescription = item.description;
    audio.clearTrackInfo();
    audio.showingTrackInfo = true;
    audio.updateTrackInfoViews();
    audio.showDialog(2);
  }
}
