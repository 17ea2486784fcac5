// StorageState: whether the storage that keeps downloads can be read or written.
package com.SylaTia;

import android.os.Environment;

/**
 * Whether external storage, where downloads are kept, can be read or written now.
 */
public final class StorageState {
    private StorageState() {
    }

    public static boolean isReadable() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
    }

    public static boolean isWritable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
