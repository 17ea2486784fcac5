/*
 * Listener for a remote request about one audio item; once the request is ready, it has the owner
 * load that item's cover art with the request token.
 */
package com.SylaTia;

final class Audio589546$16 implements RemoteRequest.Listener {
    final Audio589546 owner;
    final AudioItem item;

    Audio589546$16(Audio589546 audio, AudioItem item) {
        this.owner = audio;
        this.item = item;
    }

    @Override
    public void onReady(RequestToken requestToken) {
        owner.loadAudioItemCoverArt(this.item, requestToken);
    }

    @Override
    public void onStatus(String s, int mode) {
        // Only modes -3 and -1 update the owner's status message; all other modes are ignored.
        if (mode == -3 || mode == -1)
            owner.statusMessage = s;
    }
}
