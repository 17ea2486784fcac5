/*
 * Lookup callback for one AudioItem: a result goes with the item to Audio590129.access$3300, and
 * error html is kept in owner.lastBadPageHtml only for codes -3 and -1.
 */
package com.SylaTia;

final class Audio590129$16 implements LookupClient.ResultListener
{
    final Audio590129 owner;
    final AudioItem item;

    Audio590129$16(Audio590129 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResult(StreamMetadata metadata)
    {
        Audio590129.access$3300(owner, item, metadata);
    }

    @Override
    public final void onError(String html, int errorCode)
    {
        if(errorCode == -3 || errorCode == -1)
        {
            owner.lastBadPageHtml = html;
        }
    }
}
