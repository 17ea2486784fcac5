/*
 * Passes a lookup outcome for one audio item back to the activity: a result goes to
 * Audio589142.showTrackInfo with that item.
 */
package com.SylaTia;

final class Audio589142$16 implements LookupClient.ResultListener {
    final Audio589142 activity;
    final AudioItem item;

    Audio589142$16 (final Audio589142 activity, final AudioItem item) {
        super();
        this.activity = activity;
        this.item = item;
    }


    @Override
    public final void onResult (final DownloadResult result) {
        Audio589142.showTrackInfo(activity, item, result);
    }


    @Override
    public final void onError (final String html, final int code) {
        // Only codes -3 and -1 keep the HTML in lastBadHtml; any other error code does nothing.
        if (code == -3 || code == -1)
            activity.lastBadHtml = html;
    }
}
