/*
 * Forwards a download's result for one captured audio item to the host through access$3300, and on
 * error may store the message on the host.
 */
package com.SylaTia;

final class Audioplayer_1610800263_ca6a899dc9$16 implements DownloadTask.DownloadListener {
	final Audioplayer_1610800263_ca6a899dc9 this$0;
	final AudioItem val$audioItem;
	
	Audioplayer_1610800263_ca6a899dc9$16(Audioplayer_1610800263_ca6a899dc9 host, AudioItem audioItem) {
		this.this$0 = host;
		this.val$audioItem = audioItem;
	}
	
	@Override
	public final void onDownloadResult(DownloadResult result) {
		Audioplayer_1610800263_ca6a899dc9.access$3300(this.this$0, this.val$audioItem, result);
	}
	
	@Override
	public final void onError(String errorMsg, int errorCode) {
		// keep the message only for these two error codes
		if(errorCode == -3 || errorCode == -1) {
			// Any other code leaves errorMessage unchanged, so an earlier message stays in place.
			this.this$0.errorMessage = errorMsg;
		}
	}
}
