/*
 * Runnable that shows dialog 2 for one AudioItem with no looked-up data: artist, album, year and
 * shoutcast are blanked, and title and description come from the item.
 */
package com.SylaTia;

final class Audio589550$18 implements Runnable
{
    final /* synthetic */ Audio589550 this$0;
    final /* synthetic */ AudioItem val$item;
    
    Audio589550$18(final Audio589550 this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }
    
    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Audio589550.access$5300(this.this$0);
        // Unlike the TrackInfo callback, access$5500 runs here before the fields are filled and
        // before showingTrackInfo becomes true.
        Audio589550.access$5500(this.this$0);
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        Audio589550.access$5100(this.this$0);
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
