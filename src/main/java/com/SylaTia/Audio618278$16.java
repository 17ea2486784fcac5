/*
 * Passes stream metadata for one item back to its Audio618278, and on error codes -3 or -1 records
 * the failing URL in lastBadUrl.
 */
package com.SylaTia;

final class Audio618278$16 implements StreamMetadataReader.Listener
{
	final Audio618278 this$0;
	final AudioItem item;

	Audio618278$16(final Audio618278 audio, final AudioItem item)
	{
		this$0 = audio;
		this.item = item;
	}

	@Override
	public final void onMetadata(final StreamMetadata metadata)
	{
		Audio618278.access$3300(this$0, item, metadata);
	}

	@Override
	public final void onError(final String url, final int errorCode)
	{
		if ((errorCode == -3) || (errorCode == -1))
		{
			this$0.lastBadUrl = url;
		}
	}
}
