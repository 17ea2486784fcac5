package com.SylaTia;

// Passes retrieved metadata for the given AudioItem on to the activity and
// keeps the response text of certain errors.
final class Audio589621$16 implements MetadataTask.DownloadListener {
	final Audio589621 this$0;
	final AudioItem item;

	Audio589621$16(Audio589621 audio589621, AudioItem audioitem) {
		this.this$0 = audio589621;
		this.item = audioitem;
	}

	@Override
	public final void onMetadata(DownloadResult aresult) {
		Audio589621.access$3300(this.this$0, item, aresult);
	}

	@Override
	public final void onError(String result, int resultCode) {
		// Only result codes -3 and -1 keep their text in lastHtml; other errors leave it
		// unchanged.
		if (resultCode == -3 || resultCode == -1) {
			this.this$0.lastHtml = result;
		}
	}
}
