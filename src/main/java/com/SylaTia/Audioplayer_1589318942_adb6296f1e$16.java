/*
 * Listens to a metadata download for one audio item on behalf of the player. A finished result
 * goes, together with that item, to the player's access$3300 handler, and status codes -3 and -1
 * store their message in downloadErrorMessage.
 */
package com.SylaTia;

final class Audioplayer_1589318942_adb6296f1e$16 implements MetadataTask.DownloadListener {
	final Audioplayer_1589318942_adb6296f1e this$0;
	final AudioItem item;

	Audioplayer_1589318942_adb6296f1e$16(Audioplayer_1589318942_adb6296f1e audioplayer_1589318942_adb6296f1e, AudioItem audioitem)
	{
		this$0 = audioplayer_1589318942_adb6296f1e;
		item = audioitem;
	}

	@Override
	public final void onDownloadFinished(DownloadResult downloadresult)
	{
		Audioplayer_1589318942_adb6296f1e.access$3300(this$0, item, downloadresult);
	}

	@Override
	public final void onDownloadStatus(String s, int i)
	{
		// these codes carry an error message to keep
		if (i == -3 || i == -1)
			this$0.downloadErrorMessage = s;
	}
}
