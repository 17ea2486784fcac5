/*
 * Opens dialog 2 with only the item's title and description and blanks every other track-info
 * field.
 */
package com.SylaTia;

final class TrackInfoFallback implements Runnable {
  private final Audio590197 owner;
  private final AudioItem item;

  TrackInfoFallback(Audio590197 owner, AudioItem item) {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void run() {
    this.owner.removeDialog(3);
    this.owner.restoredBackgroundTrack();
    // Unlike TrackInfoCallbackImpl, this mutes the background track before setting the fields
    // rather than after.
    this.owner.muteBackgroundTrack();
    this.owner.trackInfoTitle = this.item.title;
    this.owner.trackInfoArtist = "";
    this.owner.trackInfoAlbum = "";
    this.owner.trackInfoYear = "";
    this.owner.trackInfoShoutcast = "";
    this.owner.trackInfoDescription = this.item.description;
    this.owner.cloneTrackInfo();
    this.owner.showingTrackInfo = true;
    this.owner.showDialog(2);
  }
}
