// SetRingtoneService: makes a playlist track the phone's ringtone, notification sound or alarm.
package com.SylaTia;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Started with the track (AUDIO_ITEM), the playlist's asset folder (AUDIO_FOLDER) and a
 * RingtoneManager type (RINGTONE_TYPE). Copies the track to the public Ringtones, Notifications or
 * Alarms folder, adds it to the media store and sets it as the default sound of that type. Ends
 * with a RINGTONE_SET or an ERROR local broadcast.
 */
public class SetRingtoneService extends IntentService {
    private static final String TAG = "SetRingtoneService";
    /**
     * Applies both to opening the connection and to each read of a remote track, so a stalled
     * download fails after 15 seconds.
     */
    private static final int TIMEOUT_MS = 15000;

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Stays false unless setSound returns true. A null intent, refused input or a caught
        // exception therefore all lead to the ERROR broadcast.
        boolean set = false;
        if (intent != null) {
            try {
                set = setSound((AudioItem) intent.getParcelableExtra("com.SylaTia.SetRingtoneService.AUDIO_ITEM"),
                        intent.getStringExtra("com.SylaTia.SetRingtoneService.AUDIO_FOLDER"),
                        intent.getIntExtra("com.SylaTia.SetRingtoneService.RINGTONE_TYPE", -1));
            } catch (IOException | RuntimeException e) {
                // A SecurityException here means the app may not write the system settings.
                Log.w(TAG, "Unable to set the sound", e);
            }
        }
        // Sent for every intent, after the try, so whoever started the service always gets exactly
        // one reply.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(set
                ? "com.SylaTia.SetRingtoneService.RINGTONE_SET" : "com.SylaTia.SetRingtoneService.ERROR"));
    }

    private boolean setSound(AudioItem item, String folder, int type) throws IOException {
        // Worked out before any stream opens. A missing RINGTONE_TYPE extra gives -1, hence null
        // here, and the method returns false without fetching anything.
        String directory = directoryFor(type);
        // item is checked for null before item.uri is read. A live stream has no end, so it cannot
        // be copied. Writing to the public folders needs storage mounted read-write.
        if ((item == null) || (item.uri == null) || (directory == null) || item.type.isLiveStream()
                || !Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return false;
        }
        // From Android 10 the file is created through the media store's RELATIVE_PATH; before that
        // it is written directly into the public folder. open runs first in both branches, so if
        // opening fails it throws and nothing is created.
        Uri uri = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                ? addToMediaStore(open(item, folder), directory, item, type)
                : copyToMediaStore(open(item, folder), directory, item, type);
        if (uri == null) {
            return false;
        }
        // This writes a system setting. A SecurityException thrown here is caught in
        // onHandleIntent.
        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        return true;
    }

    /**
     * Only these three RingtoneManager types have a public folder. Any other value gives null,
     * which setSound treats as a refusal.
     */
    private static String directoryFor(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return Environment.DIRECTORY_RINGTONES;
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                return null;
        }
    }

    /** The last part of the uri's path, e.g. "tone.ogg" for "http://host/audio/tone.ogg?x=1". */
    private static String fileName(String uri) {
        String path = Uri.parse(uri).getPath();
        String name = (path != null) ? new File(path).getName() : "";
        // A uri with an empty path or the path "/" gives an empty name, so "track" is used
        // instead.
        return (name.length() > 0) ? name : "track";
    }

    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isRemote()) {
            // getResponseCode sends the request. Any answer other than 200 disconnects and throws,
            // and onHandleIntent then broadcasts ERROR. The caller owns the returned stream; copy
            // closes it.
            HttpURLConnection connection = (HttpURLConnection) new URL(item.uri).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                connection.disconnect();
                throw new IOException("HTTP " + code + " for " + item.uri);
            }
            return connection.getInputStream();
        }
        if (item.isAsset()) {
            // Assets sit under the playlist folder: folder "audio" and uri "a.ogg" give "audio/a.ogg".
            return getAssets().open(((folder != null) && (folder.length() > 0)) ? folder + "/" + item.uri : item.uri);
        }
        String path = item.uri.startsWith("file:") ? Uri.parse(item.uri).getPath() : item.uri;
        return new FileInputStream(path);
    }

    /**
     * Before Android 10: copies the track into the public folder and adds that file to the media
     * store, replacing an older row for it.
     */
    private Uri copyToMediaStore(InputStream in, String directory, AudioItem item, int type) throws IOException {
        File dir = Environment.getExternalStoragePublicDirectory(directory);
        // The input is closed here because copy, which would close it, is never reached.
        if (!dir.isDirectory() && !dir.mkdirs()) {
            in.close();
            return null;
        }
        // The name comes from the uri, so an existing file with that name in the folder is
        // overwritten.
        File file = new File(dir, fileName(item.uri));
        boolean copied = false;
        try {
            OutputStream out;
            try {
                out = new FileOutputStream(file);
            } catch (IOException e) {
                // If the output cannot be opened, copy never runs, so the input must be closed
                // here before rethrowing.
                in.close();
                throw e;
            }
            copy(in, out);
            copied = true;
        } finally {
            // On any failure the partly written file is removed, and the exception still
            // propagates to onHandleIntent.
            if (!copied) {
                file.delete();
            }
        }
        String path = file.getAbsolutePath();
        ContentValues values = describe(item, type);
        values.put(MediaStore.MediaColumns.DATA, path);
        Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(path);
        // Any older row for the same path is removed first, so the insert does not leave two rows
        // for one file.
        getContentResolver().delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
        return getContentResolver().insert(contentUri, values);
    }

    /**
     * From Android 10 on: adds a row in the public folder, replacing this app's older one of the
     * same name, and writes the track through the media store.
     */
    private Uri addToMediaStore(InputStream in, String directory, AudioItem item, int type) throws IOException {
        String name = fileName(item.uri);
        ContentResolver resolver = getContentResolver();
        Uri collection = MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
        // RELATIVE_PATH is stored with a trailing slash, so the match uses, for example,
        // "Ringtones/".
        Cursor older = resolver.query(collection, new String[]{MediaStore.MediaColumns._ID},
                MediaStore.MediaColumns.DISPLAY_NAME + "=? AND " + MediaStore.MediaColumns.RELATIVE_PATH + "=?",
                new String[]{name, directory + "/"}, null);
        if (older != null) {
            try {
                while (older.moveToNext()) {
                    try {
                        resolver.delete(ContentUris.withAppendedId(collection, older.getLong(0)), null, null);
                    } catch (SecurityException e) {
                        // Another app's file: the new row gets a name of its own.
                        Log.w(TAG, "Unable to replace " + name, e);
                    }
                }
            } finally {
                // The cursor is closed even when a delete throws something other than
                // SecurityException.
                older.close();
            }
        }

        ContentValues values = describe(item, type);
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory + "/");
        // While IS_PENDING is 1, other apps do not see the row. The flag is cleared only after
        // every byte is written.
        values.put(MediaStore.MediaColumns.IS_PENDING, 1);
        Uri uri = resolver.insert(collection, values);
        // If the insert fails, copy never runs, so the input is closed here.
        if (uri == null) {
            in.close();
            return null;
        }
        boolean copied = false;
        try {
            OutputStream out = resolver.openOutputStream(uri);
            // Throwing inside the try sends a null output stream through the finally block, which
            // deletes the pending row.
            if (out == null) {
                throw new IOException("Unable to write " + uri);
            }
            copy(in, out);
            copied = true;
        } finally {
            if (!copied) {
                // This covers failures before copy starts. Deleting the row means no empty pending
                // entry is left.
                in.close();
                resolver.delete(uri, null, null);
            }
        }
        ContentValues done = new ContentValues();
        done.put(MediaStore.MediaColumns.IS_PENDING, 0);
        // Clearing the flag makes the finished file visible to other apps.
        resolver.update(uri, done, null, null);
        return uri;
    }

    /**
     * The title falls back to the file name. The MIME type comes from the extension: "tone.ogg"
     * gives what MimeTypeMap knows for "ogg", an unknown "xyz" gives "audio/xyz", and a name with
     * no extension gives "audio/mpeg". setSound has already limited type to the three kinds, so
     * exactly one of the three flags is true.
     */
    private static ContentValues describe(AudioItem item, int type) {
        String name = fileName(item.uri);
        String extension = MimeTypeMap.getFileExtensionFromUrl(name);
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, ((item.title != null) && (item.title.length() > 0)) ? item.title : name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, (mimeType != null) ? mimeType : "audio/" + (extension.length() > 0 ? extension : "mpeg"));
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        return values;
    }

    /**
     * Reads 8 KB at a time until read returns -1. The nested finally closes out even when closing
     * in throws, and closing out also flushes it.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            try {
                in.close();
            } finally {
                out.close();
            }
        }
    }
}
