/*
 * Download listener tied to one AudioItem: passes the result with that item on to Audio589634, and
 * records the page from status callbacks with code -3 or -1 in lastBadPage.
 */
package com.SylaTia;

final class Audio589634$16 implements MetadataTask.DownloadListener
{

    final Audio589634 this$0;
    final AudioItem val$item;

    Audio589634$16(Audio589634 audio, AudioItem item)
    {
        this$0 = audio;
        val$item = item;
    }

    @Override
    public final void onComplete(DownloadResult downloadresult)
    {
        Audio589634.access$3300(this$0, val$item, downloadresult);
    }

    @Override
    public final void onStatus(String s, int i)
    {
        if (i == -3 || i == -1)
        {
            this$0.lastBadPage = s;
        }
    }
}
