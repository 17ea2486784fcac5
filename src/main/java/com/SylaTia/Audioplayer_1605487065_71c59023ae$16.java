/*
 * Lookup listener for one AudioItem. Status codes -3 and -1 store their message in the player's
 * lastLookupError, and other codes are ignored. onResult passes the item and its metadata to
 * access$3300.
 */
package com.SylaTia;

final class Audioplayer_1605487065_71c59023ae$16 implements LookupClient.ResultListener
{
	final Audioplayer_1605487065_71c59023ae outer;
	final AudioItem item;
	
	Audioplayer_1605487065_71c59023ae$16(Audioplayer_1605487065_71c59023ae player, AudioItem audioItem)
	{
		outer = player;
		item = audioItem;
	}
	
	@Override
	public final void onStatus(String message, int code)
	{
		if (code == -3 || code == -1)
			outer.lastLookupError = message;
	}
	
	@Override
	public final void onResult(StreamMetadata metadata)
	{
		Audioplayer_1605487065_71c59023ae.access$3300(outer, item, metadata);
	}
}
