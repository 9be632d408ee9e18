/*
 * A Runnable that shows the track-info dialog for an item with no tag data: it closes the metadata
 * dialog and resets the seek UI, takes only the title and description from the item, blanks the
 * other fields and refreshes the views.
 */
package com.selretec.suaraburungkicau;

final class TrackInfoWithoutTags
  implements Runnable
{
  final Audio415941 audio;
  final AudioItem item;

  TrackInfoWithoutTags(Audio415941 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }
  
  @Override
  public final void run()
  {
    audio.removeDialog(Audio415941.DIALOG_RETRIEVING_METADATA);
    audio.resetSeekUi();
    audio.infoTitle = item.title;
    audio.infoArtist = "";
    audio.infoAlbum = "";
    audio.infoYear = "";
    audio.infoShoutcast = "";
    audio.infoDescription = item.description;
    audio.clearTrackInfo();
    audio.showingTrackInfo = true;
    audio.updateTrackInfoViews();
    audio.showDialog(Audio415941.DIALOG_TRACK_INFO);
  }
}
