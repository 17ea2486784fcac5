/*
 * Fills the player's info fields from one audio item alone, with artist, album, genre and comment
 * left empty. It then marks the info dialog visible and shows dialog 2 in place of dialog 3, like
 * the track-info callback with null info, except that access$5500 runs first.
 */
package com.SylaTia;

final class Audioplayer_1589318942_adb6296f1e$18 implements Runnable {

	final Audioplayer_1589318942_adb6296f1e this$0;
	final AudioItem item;

	Audioplayer_1589318942_adb6296f1e$18(Audioplayer_1589318942_adb6296f1e audioplayer_1589318942_adb6296f1e, AudioItem audioitem)
	{
		this$0 = audioplayer_1589318942_adb6296f1e;
		item = audioitem;
	}

	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		Audioplayer_1589318942_adb6296f1e.access$5300(this$0);
		Audioplayer_1589318942_adb6296f1e.access$5500(this$0);
		this$0.infoTitle = item.title;
		this$0.infoArtist = "";
		this$0.infoAlbum = "";
		this$0.infoGenre = "";
		this$0.infoComment = "";
		this$0.infoDescription = item.description;
		Audioplayer_1589318942_adb6296f1e.access$5100(this$0);
		this$0.infoDialogVisible = true;
		this$0.showDialog(2);
	}
}
