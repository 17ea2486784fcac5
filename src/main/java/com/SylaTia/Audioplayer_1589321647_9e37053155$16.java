/*
 * Download listener bound to one activity and one AudioItem. A finished download is passed,
 * together with that item, to the activity's accessor, and a status of -3 or -1 stores the URI in
 * pendingMetadataUri.
 */
package com.SylaTia;

final class Audioplayer_1589321647_9e37053155$16 implements MetadataTask.DownloadListener { final AudioItem item; final Audioplayer_1589321647_9e37053155 activity;
Audioplayer_1589321647_9e37053155$16(Audioplayer_1589321647_9e37053155 this$0,final AudioItem audioItemArgument) {
	this.activity = this$0;
	this.item = audioItemArgument;
}
@Override
public final void onDownloaded(final DownloadResult result) {
	Audioplayer_1589321647_9e37053155.access$3300(
		this.activity,
		this.item,
		result
	);
}
@Override
public final void onStatusChanged(final String uri, final int status) {
	// Any other status leaves pendingMetadataUri unchanged.
	if (status == -3 || status == -1) {
		this.activity.pendingMetadataUri = uri;
	}	
}
}
