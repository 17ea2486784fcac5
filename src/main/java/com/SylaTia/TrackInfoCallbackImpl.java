/*
 * Fills the owner's track-info fields from the item and the fetched TrackInfo, then closes dialog
 * 3 and shows dialog 2.
 */
package com.SylaTia;

final class TrackInfoCallbackImpl implements TrackInfoCallback {
  private final Audio590197 owner;
  private final AudioItem item;

  TrackInfoCallbackImpl(Audio590197 owner, AudioItem item) {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    this.owner.removeDialog(3);
    this.owner.restoredBackgroundTrack();
    this.owner.trackInfoTitle = this.item.title;
    // A null TrackInfo blanks the artist, album and year, so the dialog still opens with the
    // item's title and description. The shoutcast field is blanked in both cases.
    if (trackInfo != null) {
      this.owner.trackInfoArtist = trackInfo.artist;
      this.owner.trackInfoAlbum = trackInfo.album;
      this.owner.trackInfoYear = trackInfo.year;
    } else {
      this.owner.trackInfoArtist = "";
      this.owner.trackInfoAlbum = "";
      this.owner.trackInfoYear = "";
    }
    this.owner.trackInfoShoutcast = "";
    this.owner.trackInfoDescription = this.item.description;
    this.owner.cloneTrackInfo();
    this.owner.showingTrackInfo = true;
    this.owner.muteBackgroundTrack();
    this.owner.showDialog(2);
  }
}
