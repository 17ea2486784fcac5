/*
 * Passes a stream-metadata result for one AudioItem to Audio589628.showTrackInfo; on error codes
 * -3 or -1 it stores the error text in lastBadHtml and ignores any other code.
 */
package com.SylaTia;

final class Audio589628$16
    implements LookupClient.ResultListener
{

    final Audio589628 this$0;
    final AudioItem val$item;

    Audio589628$16(Audio589628 audio589628, AudioItem audioitem)
    {
        this$0 = audio589628;
        val$item = audioitem;
    }

    @Override
    public final void onResult(StreamMetadata streammetadata)
    {
        Audio589628.showTrackInfo(this$0, val$item, streammetadata);
    }

    @Override
    public final void onError(String s, int i)
    {
        if (i == -3 || i == -1)
            this$0.lastBadHtml = s;
    }
}
