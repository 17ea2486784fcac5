/*
 * Listens for a metadata download made for one AudioItem of an Audio590127 and passes a loaded
 * result to access$3300 with that item.
 */
package com.SylaTia;

final class Audio590127$16 implements MetadataTask.DownloadListener
{
	final Audio590127 this$0;
	final AudioItem val$a;

	Audio590127$16(Audio590127 audio, AudioItem item) {
		this$0 = audio;
		val$a = item;
	}

	@Override
	public final void onLoaded(final DownloadResult dr) {
		Audio590127.access$3300(this$0, val$a, dr);
	}
	
	@Override
	public final void onError(String url, int responseCode) {
		// Only response codes -3 and -1 record the URL as lastBadUrl; any other error code is
		// ignored.
		if (responseCode == -3 || responseCode == -1) {
			this$0.lastBadUrl = url;
		}
	}
}
