/*
 * Lookup callback bound to one Audio590131 and AudioItem: a result goes with the item to
 * Audio590131.access$3300, while error text is kept in lastErrorHtml only for codes -3 and -1.
 */
package com.SylaTia;

final class Audio590131$16 implements LookupClient.ResultListener {
    final Audio590131 audio;
    final AudioItem item;

    Audio590131$16(Audio590131 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onResult(StreamMetadata streammeta) {
        Audio590131.access$3300(audio, item, streammeta);
    }

    @Override
    public final void onError(String s, int i) {
        if (i == -3 || i == -1) {
            audio.lastErrorHtml = s;
        }
    }
}
