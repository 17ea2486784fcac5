/*
 * Forwards download results for one AudioItem to the activity, and keeps the message of some
 * download errors in the activity's lastBadHtml.
 */
package com.SylaTia;

final class AudioLoadListener implements DownloadService.DownloadListener {

	final AudioItem item;
	final Audio590162 activity;
	
	AudioLoadListener(Audio590162 call, AudioItem item){
		this.activity = call;
		this.item = item;
	}
	@Override
	public final void onResult(DownloadResult result) {
		activity.onAudioDownloaded(item, result); 
	}

	/**
	 * Other error codes are ignored.
	 */
	@Override
	public final void onError(String msg, int errno) {
		//remember the message for error codes -3 and -1
		if (errno==-3
				||errno==-1){
			activity.lastBadHtml = msg;
		}
	}
}
