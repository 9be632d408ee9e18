package com.selretec.suaraburungkicau;

final class TrackInfoFromTags
  implements TrackInfoCallback
{
  final Audio415941 audio;
  final AudioItem item;

  TrackInfoFromTags(Audio415941 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo info)
  {
    audio.removeDialog(Audio415941.DIALOG_RETRIEVING_METADATA);
    audio.resetSeekUi();
    audio.infoTitle = item.title;
    // A null result still opens the track info dialog, but artist, album and year are blanked so
    // nothing carries over from the previous track.
    if (info != null)
    {
      audio.infoArtist = info.artist;
      audio.infoAlbum = info.album;
      audio.infoYear = info.year;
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
    audio.showDialog(Audio415941.DIALOG_TRACK_INFO);
  }
}
