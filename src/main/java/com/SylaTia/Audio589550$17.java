/*
 * Callback that fills the outer Audio589550's track-info fields from a TrackInfo result for one
 * AudioItem, then removes dialog 3 and shows dialog 2.
 */
package com.SylaTia;

final class Audio589550$17 implements TrackInfoCallback
{
    final /* synthetic */ Audio589550 this$0;
    final /* synthetic */ AudioItem val$item;
    
    Audio589550$17(final Audio589550 this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.this$0.removeDialog(3);
        Audio589550.access$5300(this.this$0);
        this.this$0.trackInfoTitle = this.val$item.title;
        // A null result still opens the dialog, with artist, album and year set to empty strings
        // so values from an earlier lookup are not shown.
        if (trackInfo != null) {
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoYear = trackInfo.year;
        }
        else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        // The shoutcast text is always cleared, and title and description always come from the
        // item, not from the lookup.
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        Audio589550.access$5100(this.this$0);
        this.this$0.showingTrackInfo = true;
        Audio589550.access$5500(this.this$0);
        this.this$0.showDialog(2);
    }
}
