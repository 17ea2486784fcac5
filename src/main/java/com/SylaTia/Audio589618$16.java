/*
 * Forwards a lookup result for one AudioItem to the activity's onStreamMetadata. On status code -3
 * or -1, it stores the accompanying string in the activity's lastBadHtml.
 */
package com.SylaTia;

final class Audio589618$16 implements LookupClient.ResultListener {
        final Audio589618 activity;
        final AudioItem item;

        Audio589618$16(Audio589618 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void onResult(StreamMetadata streamMetadata) {
            activity.onStreamMetadata(item, streamMetadata);
        }

        @Override
        public final void onStatus(String string, int code) {
            if (code == -3 || code == -1) {
                activity.lastBadHtml = string;
            }
        }
}
