// AssetInfoTask: reads the tags of a track that ships in the app's assets.
package com.SylaTia;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Executed with the asset's AssetFileDescriptor, which it closes when done. Hands on the tags
 * like StreamInfoTask does.
 */
public class AssetInfoTask extends StreamInfoTask {
    public AssetInfoTask(StreamInfoTask.Listener listener) {
        super(listener);
    }

    @Override
    protected AudioItem.TrackType setDataSource(MediaMetadataRetriever retriever, Object source) throws IOException {
        AssetFileDescriptor afd = (AssetFileDescriptor) source;
        try {
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        } finally {
            afd.close();
        }
        return AudioItem.TrackType.ASSET;
    }
}
