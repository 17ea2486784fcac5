/*
 * Listens for a metadata download for one AudioItem on an Audio589662 host: a resolved result
 * opens the track info dialog for that item, and a search error with code -3 or -1 stores the
 * failing URL in lastFailedUrl.
 */
package com.SylaTia;

final class Audio589662$16 implements MetadataTask.DownloadListener
{
  final Audio589662 this$0;
  final AudioItem val$item;

  Audio589662$16(Audio589662 paramAudio589662, AudioItem paramAudioItem)
  {
    this.this$0 = paramAudio589662;
    this.val$item = paramAudioItem;
  }

  @Override
  public final void onItemResolved(DownloadResult paramDownloadResult)
  {
    Audio589662.showTrackInfoDialog(this.this$0, this.val$item, paramDownloadResult);
  }

  @Override
  public final void onSearchError(String paramString, int paramInt)
  {
    if ((paramInt == -3) || (paramInt == -1))
      this.this$0.lastFailedUrl = paramString;
  }
}
