/*
 * Shows one audio playlist with playback controls, playing it through a bound AudioService and
 * keeping downloaded copies through a bound AudioCacheService. The playlist is built from resource
 * arrays in onCreate or, when expandable, loaded, expanded and saved by
 * Audio589604_PlaylistManager, whose local broadcasts replace the playlist field and hand it to
 * the audio service. onStart binds both services and registers four receivers; onStop saves,
 * unbinds and unregisters them. Row context menus offer track info, sharing, downloads and sound
 * settings, the last passing write-settings and storage-permission steps with request and row kept
 * in fields. CacheSyncTask reconciles cache entries with disk files and playback state.
 */
package com.SylaTia;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio589604 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * One checker is shared by every instance of this activity; isParentReachable asks it with the
     * "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * -1 means the theme has not been resolved yet; onCreate fills it from AppInfo.getThemeId, and
     * the share fallbacks pass it to AppInfo.getAppName.
     */
    int defaultTheme = -1;

    // Context menu groups
    private static final int GROUP_RINGTONE = 1;
    /**
     * Each GROUP_ value is used as the group id of a context menu entry, while the entry's item id
     * carries the row position; onContextItemSelected switches on the group id to pick the action.
     */
    private static final int GROUP_NOTIFICATION_SOUND = 2;
    private static final int GROUP_ALARM_SOUND = 3;
    private static final int GROUP_SHARE = 4;
    private static final int GROUP_TRACK_INFO = 6;
    /**
     * The ID_ values are also added as group ids, not item ids, so they share one switch with the
     * GROUP_ values and must all stay distinct from them.
     */
    private static final int ID_CACHE_PLAY = 11;
    private static final int ID_CACHE_DOWNLOAD = 12;
    private static final int ID_CACHE_CANCEL = 13;
    private static final int ID_PLAY_ONLINE = 14;
    private static final int ID_PLAY_OFFLINE = 15;
    private static final int ID_PAUSE = 16;
    private static final int ID_STOP = 17;
    private static final int ID_RESET = 18;
    private static final int ID_CACHE_DELETE = 19;

    // Sound types passed to SetRingtoneService
    private static final int RINGTONE_TYPE_STANDARD = 1;
    /**
     * getSoundTypeLabel has a case for each of these three values and throws
     * IllegalArgumentException for anything else, so a new sound type needs a case there too.
     */
    private static final int RINGTONE_TYPE_NOTIFICATION = 2;
    private static final int RINGTONE_TYPE_ALARM = 4;

    /**
     * These request codes are both the requestCode given to requestPermissions and the value kept
     * in pendingPermissionRequest; onRequestPermissionsResult and handleStoragePermission map each
     * one to its RINGTONE_TYPE value.
     */
    private static final int REQUEST_SET_RINGTONE_PERMISSION = 1;
    private static final int REQUEST_SET_NOTIFICATION_SOUND_PERMISSION = 2;
    private static final int REQUEST_SET_ALARM_SOUND_PERMISSION = 3;
    /**
     * Used with startActivityForResult for the system write-settings screen, so onActivityResult
     * can tell that return apart from other results.
     */
    private static final int REQUEST_MANAGE_WRITE_SETTINGS_PERMISSION = 50;

    /**
     * Holds the permission request code while a confirm dialog, the system permission prompt or
     * the write-settings screen is open; -1 means nothing is pending. It is saved in the instance
     * state so the request survives recreation.
     */
    private int pendingPermissionRequest = -1;
    /**
     * The playlist row the pending sound request is for, read when the permission finally arrives;
     * -1 when nothing is pending.
     */
    private int pendingPermissionType = -1;

    // Dialogs
    private static final int DIALOG_SHOW_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    // Activity state
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A track index to start automatically, taken from the "AutoPlayTrack" extra on a fresh
     * launch; refreshAdapter or the service connection plays it and resets it to -1.
     */
    private int currentTrackIndex = -1;
    /**
     * A single Toast reused by showToast.
     */
    private Toast toast = null;
    /**
     * Starting colours until applyThemeColors replaces them from the toolbar theme or swatch.
     */
    private int accentColor = -536870913;
    private int iconColor = -536870913;
    /**
     * The text last given to setTrackTitle; compared with the no_track string to decide whether
     * the title may be overwritten, and saved in the instance state.
     */
    private String statusText;

    // Audio Service
    private AudioService audioService;

    /**
     * serviceBound turns true in onServiceConnected, bindRequested as soon as bindService is
     * called; together they keep onStart from binding twice and let onStop unbind a binding that
     * has not connected yet.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;

    /**
     * Switches for the context menu entries and the toolbar share action; each is read both when
     * the menu is built and when an entry is chosen.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean showShareAction = true;

    // Audio cache service
    private AudioCacheService audioCacheService;

    /**
     * Same bound/requested pair as for the audio service, for the cache service connection.
     */
    private boolean cacheServiceBound;
    private boolean cacheBindRequested;

    private AdController pendingCacheHelper;

    /**
     * All four receivers are registered and unregistered through this manager, so they only hear
     * broadcasts sent inside the app process.
     */
    private LocalBroadcastManager localBroadcastManager;

    // Other members
    private boolean blinkVisible = false;

    /**
     * Created with the activity on the main thread, so runnables posted to it touch views on that
     * thread.
     */
    private final Handler mainHandler = new Handler();

    private int displayRotation = -1;

    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate.
     */
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String LAST_BAD_7_HTML = "LastBad7Html";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    /**
     * The track info dialog's contents: showTrackInfoDialog writes them, onCreate restores them
     * from the Bundle, and onPrepareDialog copies them into the dialog view, hiding each section
     * whose text is empty.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * The item whose info is being fetched: set before showDialog(DIALOG_GETTING_TRACK_INFO), read
     * in onPrepareDialog to start the fetch, and cleared once the result arrives or the fetch is
     * cancelled. It is saved as a Parcelable, so after recreation the fetch starts again.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running fetch, kept so the progress dialog's cancel and onDestroy can cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Tag data returned by the non-live fetch; the listener stores it here and showTrackInfoDialog
     * takes it and clears the field so a later fetch cannot reuse it.
     */
    private AudioItem trackInfoTags;
    /**
     * The uri of the last live stream whose status lookup came back empty; written from the task
     * listener, hence volatile, and compared by isNewFailure so that stream is not looked up
     * again.
     */
    volatile String lastBadHtml;
    /**
     * True when the resource arrays describe a playlist the manager has to expand; controls saving
     * in onStop and reloading in onRestart.
     */
    private boolean playlistIsExpandable;
    /**
     * When true, refreshAdapter or the service connection starts track 0; onCreate sets it false.
     */
    private boolean pendingAutoPlay;
    private boolean isRetainingInstance;
    private static final String REFRESH_ACTION_NEEDED = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATUS_TEXT = "StatusText";
    private static final String PENDING_REQUEST_CODE = "PendingRequestCode";
    private static final String PENDING_RINGTONE_TYPE = "PendingRingtoneType";
    private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * startProgressWhenReady records a refresh animation asked for before the menu existed;
     * onCreateOptionsMenu starts it. needRefreshAction decides whether the refresh item stays in
     * the menu.
     */
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is meant to be visible; OK or cancel clears it, and
     * onPrepareDialog does nothing while it is false.
     */
    boolean showingTrackInfo;
    /**
     * The activity's playlist. Manager broadcasts replace it, and the service connection swaps in
     * the service's own object when both describe the same playlist.
     */
    private Playlist playlist;
    /**
     * Views below are looked up lazily and cached; onStop drops trackTitleView and seekBar, and
     * playTrack drops trackTitleView so refreshPlayerUi writes the title afresh.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private int toolbarColor;
    private Audio589604.CacheSyncTask cacheSyncTask;
    private View trackInfoView;

    /**
     * Builds the share text for one item: the title, then artist, album and year in parentheses,
     * joined by commas with missing parts left out, then the uri for remote items. For title
     * "Song", artist "A", no album and year "1999" on a remote item this gives "Song (A, 1999) "
     * followed by the uri. With no title only the uri is used, and a null item gives an empty
     * string. The result is passed through the listening_to format string.
     */
    private String getListeningText(AudioItem audioItem) {
        String listeningTo = "";
        if (audioItem != null) {
            final String title = audioItem.title;
            if (title != null && title.length() > 0) {
                listeningTo = title;
                final String artist = audioItem.artist;
                final String album = audioItem.album;
                final String year = audioItem.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                if (hasArtist || hasAlbum || hasYear) {
                    listeningTo += " (";
                    if (hasArtist) {
                        listeningTo += artist;
                        if (hasAlbum) {
                            listeningTo += ", " + album;
                        }
                        if (hasYear) {
                            listeningTo += ", " + year;
                        }
                    } else if (hasAlbum) {
                        listeningTo += album;
                        if (hasYear) {
                            listeningTo += ", " + year;
                        }
                    } else if (hasYear) {
                        listeningTo += year;
                    }
                    listeningTo += ")";
                }
                // Only reached when a title exists, so the uri follows the title; the untitled
                // branch below already uses the uri by itself.
                if (audioItem.isRemote()) {
                    if (listeningTo.length() > 0) {
                        listeningTo += " ";
                    }
                    listeningTo += audioItem.uri;
                }
            } else {
                final String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    listeningTo = audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, listeningTo);
    }

    /**
     * Stores the request code and row first, because the rationale dialog and
     * onRequestPermissionsResult read them later. Three paths follow: show a rationale and ask,
     * ask at once, or, with the permission already held, start the ringtone service now and clear
     * the pending fields.
     */
    private void handleStoragePermission(int type, int item) {
        pendingPermissionRequest = type;
        pendingPermissionType = item;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // The platform wants an explanation first; the request is sent only after the user
            // confirms in the dialog.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio589604.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionRequest);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Refusing, or any button other than OK, drops the pending
                                        // request.
                                        pendingPermissionRequest = -1;
                                        pendingPermissionType = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionRequest = -1;
                                pendingPermissionType = -1;
                            }
                        }
                );
                return;
            }
            // The answer arrives in onRequestPermissionsResult with type as the request code; the
            // pending fields stay set so that method can find the row.
            ActivityCompat.requestPermissions(Audio589604.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            return;
        }
        // Permission already held: map the request code straight to its sound type.
        switch (type) {
            case REQUEST_SET_RINGTONE_PERMISSION:
                startSetRingtoneService(item, RINGTONE_TYPE_STANDARD);
                break;
            case REQUEST_SET_NOTIFICATION_SOUND_PERMISSION:
                startSetRingtoneService(item, RINGTONE_TYPE_NOTIFICATION);
                break;
            case REQUEST_SET_ALARM_SOUND_PERMISSION:
                startSetRingtoneService(item, RINGTONE_TYPE_ALARM);
                break;
            default:
                break;
        }
        // The request was handled synchronously, so nothing remains pending.
        pendingPermissionRequest = -1;
        pendingPermissionType = -1;
    }

    /**
     * Asks the playlist manager to load the saved JSON copy, accepting it only if it is no older
     * than maxAgeInMillis. The answer comes back as PLAYLIST_LOADED, which replaces the playlist,
     * or PLAYLIST_NOT_LOADED, which starts expandPlaylist.
     */
    private void loadPlaylist(long maxAgeInMillis) {
        Intent intent = new Intent("com.SylaTia.Audio589604.PlaylistManager.action.LOAD", null, Audio589604.this, Audio589604_PlaylistManager.class);
        intent.putExtra("com.SylaTia.PlaylistManager.extra.FILENAME", "Audio589604_playlist.json");
        intent.putExtra("com.SylaTia.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMillis);
        startService(intent);
    }

    /**
     * Called from the fetch task's listener; clears the pending fetch, takes the tag data and
     * posts the rest to mainHandler, so dialog and field work runs on the main thread after the
     * progress dialog is removed.
     */
    private void showTrackInfoDialog(final AudioItem item, final DownloadResult result) {
        pendingTrackInfoItem = null;
        trackInfoTask = null;
        // Read and cleared before posting, so the runnable uses this fetch's tags even if another
        // fetch starts later.
        final AudioItem tags = trackInfoTags;
        trackInfoTags = null;
        if (mainHandler == null) {
            return;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                removeDialog(DIALOG_GETTING_TRACK_INFO);
                String combinedShoutcast = "";
                // DownloadResult.empty() is the result for "no stream status"; only a real result
                // adds the song title and the listener lines.
                if (result != null && result != DownloadResult.empty()) {
                    String newLine = System.getProperty("line.separator");
                    // With a song title the dialog title becomes the item title, two line
                    // separators, then the song title; without one it is just the item title.
                    String shoutcast = result.getSongTitle();
                    if (shoutcast.length() > 0) {
                        trackInfoTitle = item.title + newLine + newLine + shoutcast;
                    } else {
                        trackInfoTitle = item.title;
                    }
                    // A non-zero status is shown as online and zero as offline; the listener,
                    // peak, maximum and bitrate lines follow, one per line.
                    String status = (result.status != 0) ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
                    combinedShoutcast = status + newLine +
                            getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + newLine +
                            getString(R.string.metadata_peak_listeners, result.peakListeners) + newLine +
                            getString(R.string.metadata_max_listeners, result.maxListeners) + newLine +
                            getString(R.string.metadata_bitrate, result.bitrate);
                } else {
                    trackInfoTitle = item.title;
                }
                trackInfoShoutcast = combinedShoutcast;
                // Artist, album and year come from the file tags, if any; empty values make
                // onPrepareDialog hide those sections.
                trackInfoArtist = (tags != null && tags.artist != null) ? tags.artist : "";
                trackInfoAlbum = (tags != null && tags.album != null) ? tags.album : "";
                trackInfoYear = (tags != null && tags.year != null) ? tags.year : "";
                trackInfoDescription = item.description;
                // Reset so a new dialog opens at the top; onPrepareDialog scrolls to this offset
                // after layout.
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                // showDialog creates the dialog through onCreateDialog the first time and runs
                // onPrepareDialog on every showing, which copies the fields above into it.
                showDialog(DIALOG_SHOW_TRACK_INFO);
                isNewFailure(item.uri);
            }
        });
    }

    // Playback methods
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        // Applies the mode to the activity's playlist and to the service's playlist, which may be
        // separate objects, updates the indicator, stores the mode under PLAYLIST_MODE for
        // loadShuffleMode and shows the toast if one is given.
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist audioServicePlaylist;
        if (audioService != null) {
            audioServicePlaylist = audioService.getPlaylist();
        } else {
            audioServicePlaylist = null;
        }
        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = mode;
            // The service's list is reshuffled only when its order differs from the activity list
            // just shuffled, or when there is no activity list, so the two lists keep one shuffled
            // order when they share it.
            if (mode == Playlist.ShuffleMode.SHUFFLE && ((playlist != null) ? !audioServicePlaylist.hasSameOrder(playlist) : true)) {
                audioServicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so getShuffleMode called right after sees the new
                // value.
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Sequential shows the plain shuffle icon in iconColor; shuffle keeps the drawable and tints
     * it with accentColor to mark it as on.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleIcon = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = iconColor;
                    break;
                case SHUFFLE:
                    color = accentColor;
                    break;
                default:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the repeat mode on the service and the activity's playlist, redraws the indicator,
     * persists the mode under REPEAT_MODE for loadRepeatMode, and shows the toast if one is given.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * ONE_TRACK shows the repeat-one drawable and ALL_TRACKS the plain repeat drawable, both in
     * accentColor; OFF shows the plain drawable in iconColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            int color;
            switch (mode) {
                case ONE_TRACK:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = accentColor;
                    break;
                case ALL_TRACKS:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = accentColor;
                    break;
                case OFF:
                default:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = iconColor;
                    repeatIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Both buttons share one click listener that tells them apart by the which argument; the
     * cancel listener covers dismissal by back or touching outside.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Shows exactly one of the two buttons: pause only when playing is reported and the service
     * holds this activity's playlist, play in every other case.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        isPlaying = (isPlaying && isCurrentPlaylistPlaying());
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * True only for a non-null uri that differs from lastBadHtml, so the stream whose lookup just
     * failed is not queried again.
     */
    private boolean isNewFailure(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Keeps the request code and row, then offers to open the system screen where the app may be
     * allowed to change settings. onActivityResult picks up the return under
     * REQUEST_MANAGE_WRITE_SETTINGS_PERMISSION and continues with the storage permission step.
     */
    private void handleWriteSettingsPermission(final int type, final int item) {
        pendingPermissionRequest = type;
        pendingPermissionType = item;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package uri tells the settings screen which app's switch to
                                // show.
                                intent.setData(Uri.parse("package:com.SylaTia"));
                                startActivityForResult(intent, REQUEST_MANAGE_WRITE_SETTINGS_PERMISSION);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Refusing ends the request, so nothing is left pending for
                                // onActivityResult.
                                pendingPermissionRequest = -1;
                                pendingPermissionType = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionType = -1;
                    }
                }
        );
    }

    /**
     * Reuses one Toast, so a new message replaces the text of the toast already showing instead of
     * queueing another one. Null or empty messages are ignored.
     */
    private void showToast(String toastMessage) {
        if (toastMessage != null && toastMessage.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(toastMessage);
                toast.show();
            }
        }
    }

    /**
     * Chooses accentColor, taken from the given colour or, for -1, from the primary colour of the
     * toolbar theme, and derives iconColor from the toolbar theme's secondary colour given that
     * accent. Transport buttons, title and times get the accent; shuffle and repeat indicators get
     * iconColor. onCreate calls it with -1 and onToolbarSwatchReady with the swatch's title text
     * colour.
     */
    private void applyThemeColors(int backgroundColor) {
        if (backgroundColor == -1) {
            int toolbarStyle = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarStyle != 0) {
                accentColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarStyle));
            }
        } else {
            accentColor = backgroundColor;
        }
        // iconColor starts as the accent and stays so when no toolbar theme attribute is found.
        iconColor = accentColor;
        final int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            iconColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, theme), accentColor);
        }
        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleText = (TextView) findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(accentColor);
        }
        TextView currentTimeText = (TextView) findViewById(R.id.time_current);
        if (currentTimeText != null) {
            currentTimeText.setTextColor(accentColor);
        }
        ImageView prevIcon = (ImageView) findViewById(R.id.prev);
        if (prevIcon != null) {
            prevIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextIcon = (ImageView) findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeText = (TextView) findViewById(R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setTextColor(accentColor);
        }
    }

    /**
     * Checks in order that external storage is mounted, that a playlist exists and that the index
     * gives an item, showing a long toast for each failure. Live streams cannot be set, and a
     * standard ringtone is refused on devices without phone service; otherwise SetRingtoneService
     * gets the item, the playlist folder and the sound type.
     */
    private void startSetRingtoneService(int index, int soundType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(index)) {
                    audioItem = playlist.getItem(index);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(soundType)), Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneService() && soundType == RINGTONE_TYPE_STANDARD) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.SylaTia.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.SylaTia.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.SylaTia.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTimeText(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    /**
     * Makes the tapped index current, hands the playlist to the service and sends the play action
     * with the index through startService, so playback goes on after the activity unbinds. Does
     * nothing if the adapter has no item there or the service is not connected yet.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        // The item is taken from the adapter, so an index the list does not show plays nothing.
        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem selected = null;
        if (playlistAdapter != null) {
            selected = (AudioItem) playlistAdapter.getItem(index);
        }
        if (selected != null) {
            if (audioService == null) {
                return;
            }
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            // retryCount is reset and auto-resume turned off before every user-started play, the
            // same way the other play paths here do.
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.SylaTia.extra.TRACK_INDEX", index);
            startService(intent);
            // Dropping the cached title view makes refreshPlayerUi, which rewrites the title when
            // the view is null, show the new track's text.
            trackTitleView = null;
            // audioService can still be set after onServiceDisconnected, so the binding is
            // requested again in that case.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlayerUi();
            }
        }
    }

    private void setCurrentTimeText(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * Returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_" + "event";
    }

    /**
     * Maps a RINGTONE_TYPE value to its user-facing label for the failure toasts.
     */
    private String getSoundTypeLabel(int soundType) {
        int stringId;
        switch (soundType) {
            case RINGTONE_TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;
            case RINGTONE_TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;
            case RINGTONE_TYPE_STANDARD:
                stringId = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(soundType));
        }
        return getString(stringId);
    }

    /**
     * statusText is updated even when the view is missing, so the instance state and the no_track
     * checks see the latest title.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Starts a rebuild of the playlist from the resource arrays: an empty playlist carrying name,
     * source, current modes and owner class is placed in the manager's static slot, and the intent
     * carries the resource ids for the tracks and asks for a save afterwards. PLAYLIST_EXPANDED or
     * an ERROR_EXPANDING status stops the refresh animation started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.SylaTia.Audio589604.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio589604_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.name = "Audio589604/playlist_25";
        playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = getRepeatMode();
        playlistExpander.ownerClassName = getClass().getName();
        Audio589604_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        intent.putExtra("com.SylaTia.PlaylistManager.extra.FILES_RES_ID", R.array.Audio589604_track_files);
        intent.putExtra("com.SylaTia.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio589604_track_titles);
        intent.putExtra("com.SylaTia.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio589604_track_descriptions);
        intent.putExtra("com.SylaTia.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio589604_track_types);
        intent.putExtra("com.SylaTia.PlaylistManager.extra.FILENAME", "Audio589604_playlist.json");
        intent.putExtra("com.SylaTia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use or points it at the current playlist, restores the scroll
     * position, then runs a pending auto-play. A pending index wins over pendingAutoPlay, and
     * either plays only when the service is stopped or paused on another playlist, so playback in
     * progress is not interrupted.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            // The activity serves as context, item click listener and context menu listener; the
            // cache service may still be null here, and cacheServiceConnection supplies it later.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio589604));
            ((PlaylistAdapter) recyclerView.getAdapter()).setCacheService(audioCacheService);
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        // Without a connected service both requests stay pending for onServiceConnected.
        if (playlist != null && audioService != null) {
            if (currentTrackIndex >= 0) {
                boolean isServicePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isServicePlaylist)) {
                    playTrack(currentTrackIndex);
                }
                // The index is consumed even when nothing was played, so a later refresh cannot
                // restart it.
                currentTrackIndex = -1;
            } else if (pendingAutoPlay) {
                boolean isServicePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isServicePlaylist)) {
                    playTrack(0);
                }
            } else {
                // Neither request pending; pendingAutoPlay is already false.
                return;
            }
            pendingAutoPlay = false;
        }
    }

    /**
     * A named preferences file holding PLAYLIST_MODE and REPEAT_MODE, separate from the activity
     * preferences used for the list position.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.SylaTia.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The stored mode wins; the playlist, then the service, then OFF are used only when
     * loadRepeatMode returns null, which happens only if no preferences object is returned. With
     * nothing stored the result is OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same order as getRepeatMode: the stored mode, then playlist, service and SEQUENTIAL; with
     * nothing stored the result is SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            // The default makes a missing key read as OFF, and a stored name that is not a
            // constant makes valueOf throw IllegalArgumentException.
            String modeName = preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeName);
        }
        return mode;
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            // A missing key reads as SEQUENTIAL, and an unknown stored name makes valueOf throw
            // IllegalArgumentException.
            String modeName = preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(modeName);
        }
        return mode;
    }

    /**
     * Scrolls to the row index saved by saveListPosition, row 0 if none was saved.
     */
    private void restoreListPosition() {
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Saves the first fully visible row, 0 when no row is fully visible, together with the
     * playlist's player state name and current index.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True when the service holds the same playlist as this activity, whether or not it is playing
     * right now.
     */
    private boolean isCurrentPlaylistPlaying() {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Before Android M apps may write system settings without asking, so the check is only made
     * from M on.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * A missing telephony manager is counted as phone service present, so only a reported phone
     * type of NONE blocks ringtones.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private static boolean isExternalStorageMounted() {
        final String status = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(status);
    }

    /**
     * Expands the refresh item's action view to show progress. Before the menu exists there is no
     * item, so the flag defers the start until onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        boolean deferProgress;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            deferProgress = false;
        } else {
            deferProgress = true;
        }
        startProgressWhenReady = deferProgress;
    }

    /**
     * Also clears the deferred start so a later menu creation does not show progress again.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Redraws the seek bar, times, title and play/pause buttons. When the service holds this
     * playlist the bar is enabled, filled from the service once prepared, and updated every second
     * by progressUpdater while playing; otherwise every control is reset to its idle state and the
     * list is redrawn.
     */
    private void refreshPlayerUi() {
        // Looked up again on each call because onStop drops the cached seek bar.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when the view was dropped, no title was recorded
                    // or it shows no_track, so an error message or other text set by the receivers
                    // stays.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getCurrentPosition();
                    String positionText;
                    // -1 means the service has no position, shown as 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        positionText = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        positionText = "0:00";
                    }
                    setCurrentTimeText(positionText);
                    int duration = audioService.getDuration();
                    setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    if (audioService.isPlaying()) {
                        // progressUpdater reposts itself every 1000 ms while the service keeps
                        // playing.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A user drag seeks only when the service still plays this playlist, but the
                // elapsed time text follows the thumb in either case.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isCurrentPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar bar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    // Hands the playlist to the service, keeping the service's current track when it already plays the same list.
    private void attachPlaylistToService(Playlist newPlaylist) {
        // When the service already holds a different playlist and newPlaylist is not the same
        // playlist, the method returns without handing over, so the service keeps playing its own
        // list.
        if (audioService != null && newPlaylist != null) {
            Playlist audioPlaylist = audioService.getPlaylist();
            if (audioPlaylist != null) {
                Playlist.sync();
                if (!audioPlaylist.matches(playlist)) {
                    if (!audioPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Finds the row of the service's current item in the new list: the service
                    // list's current index when it still points at that item, else a search by
                    // item and then by uri. For example, a track at index 3 of the old copy that
                    // now sits at index 5 makes 5 the current index.
                    int index = audioPlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(audioPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentAudioItem = audioService.getCurrentItem();
                        if (currentAudioItem != null) {
                            index = newPlaylist.indexOf(currentAudioItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentAudioItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index that is not found stays unset, leaving the new list's own current
                    // index.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes over the service's playback state, so rows can show what is
                // playing.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    /**
     * Keeps the seek bar and elapsed time in step with the service, once a second while it plays.
     * The chain ends when the service reference or seek bar is gone, which onStop and onDestroy
     * bring about, or when playback stops.
     */
    private final Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar != null) {
                int position = audioService.getCurrentPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * On connect, takes the service from the binder, redraws the player and starts blinking if it
     * is paused on this playlist. An empty service gets this playlist; a service holding the same
     * playlist lends its own object to the activity and adapter so both share one current index
     * and state. Pending auto-play then runs, and the indicators are redrawn from the stored
     * modes.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            refreshPlayerUi();
            if (audioService != null && isCurrentPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
                blinkTimer.start();
            }
            if (playlist != null && audioService != null) {
                Playlist currentPlaylist = audioService.getPlaylist();
                if (currentPlaylist == null || currentPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                } else if (playlist.isSamePlaylist(currentPlaylist)) {
                    playlist = currentPlaylist;
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                    PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (playlistAdapter != null) {
                        playlistAdapter.setPlaylist(currentPlaylist);
                    }
                }
                // Unlike refreshAdapter, this plays the pending track without checking whether the
                // service is already playing.
                if (currentTrackIndex >= 0) {
                    playTrack(currentTrackIndex);
                    currentTrackIndex = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * On connect, loads "audio_cache.dat" and then opens "Audio589604_cache.dat" in that order,
     * gives the adapter the service so rows can show download state, and starts a cache sync. On
     * disconnect the reference is dropped so the menu and sync paths fall back to intents or skip
     * their work.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceBound = true;
            audioCacheService.loadCache("audio_cache.dat");
            audioCacheService.openCache("Audio589604_cache.dat");
            if (recyclerView.getAdapter() != null) {
                ((PlaylistAdapter) recyclerView.getAdapter()).setCacheService(audioCacheService);
            }
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheServiceBound = false;
            audioCacheService = null;
            pendingCacheHelper = null;
        }
    };

    /**
     * Each tick toggles the elapsed-time view, making it blink while playback is paused; it is
     * started on the Paused state and stopBlinking stops it and leaves the view visible.
     */
    private BlinkController blinkTimer = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * The SAVE intent carries only the file name, so the playlist must be placed in the manager's
     * static slot before the intent is sent.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.SylaTia.Audio589604.PlaylistManager.action.SAVE", null, Audio589604.this, Audio589604_PlaylistManager.class);
        intent.putExtra("com.SylaTia.PlaylistManager.extra.FILENAME", "Audio589604_playlist.json");
        Audio589604_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void stopBlinking() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as a row no longer in the adapter, are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        String category = getEventName();
        String action = getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(GROUP_TRACK_INFO, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && hasPhoneService()) {
                menu.add(GROUP_RINGTONE, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(GROUP_NOTIFICATION_SOUND, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(GROUP_ALARM_SOUND, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(GROUP_SHARE, position, Menu.NONE, R.string.audio_context_menu_share);
            }
            // A remote file can be downloaded (and played), its running download cancelled and
            // its downloaded copy deleted.
            if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                // Without a bound cache service the state counts as NONE, which leads to the
                // download entries.
                CacheItem.CacheState cacheState = audioCacheService != null ? audioCacheService.getItem(audioItem.uri).state : CacheItem.CacheState.NONE;
                if (cacheState == CacheItem.CacheState.QUEUED || cacheState == CacheItem.CacheState.DOWNLOADING) {
                    menu.add(ID_CACHE_CANCEL, position, Menu.NONE, R.string.audio_context_menu_cancel_download);
                } else if (audioCacheService != null && audioCacheService.isDownloaded(audioItem.uri)) {
                    menu.add(ID_CACHE_DELETE, position, Menu.NONE, R.string.audio_context_menu_delete_download);
                } else {
                    menu.add(ID_CACHE_PLAY, position, Menu.NONE, R.string.audio_context_menu_download_and_play);
                    menu.add(ID_CACHE_DOWNLOAD, position, Menu.NONE, R.string.audio_context_menu_download);
                }
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio589604_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared checker with the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_MANAGE_WRITE_SETTINGS_PERMISSION) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingPermissionType != -1) {
                    handleStoragePermission(pendingPermissionRequest, pendingPermissionType);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingPermissionType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        int viewId = v.getId();
        if (viewId == R.id.play) {
            if (audioService == null) {
                return;
            }
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            // The play action gets the playlist's current index, or 0 when there is no playlist.
            int index = playlist != null ? playlist.getCurrentIndex() : 0;
            intent.putExtra("com.SylaTia.extra.TRACK_INDEX", index);
            intent.putExtra("com.SylaTia.extra.PLAYER_TYPE", 0);
            startService(intent);
            String category = getEventName();
            String action = getActivityTitleForAnalytics();
        } else if (viewId == R.id.pause) {
            if (audioService == null) {
                return;
            }
            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
            startService(intent);
        } else if (viewId == R.id.stop) {
            if (audioService == null) {
                return;
            }
            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(intent);
        } else if (viewId == R.id.prev) {
            if (isCurrentPlaylistPlaying()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.next) {
            if (isCurrentPlaylistPlaying()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.indicator_shuffle) {
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (viewId == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int pos = item.getItemId();
        // An item id of -1 is not one of the row entries built here, so the base class gets it.
        if (pos == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            case GROUP_TRACK_INFO:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(pos);
                    if (selectedItem != null) {
                        pendingTrackInfoItem = selectedItem;
                        // The fetch itself starts in onPrepareDialog, which reads
                        // pendingTrackInfoItem.
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            case GROUP_RINGTONE:
                if (ringtoneMenuEnabled) {
                    if (!canWriteSettings()) {
                        handleWriteSettingsPermission(REQUEST_SET_RINGTONE_PERMISSION, pos);
                    } else {
                        handleStoragePermission(REQUEST_SET_RINGTONE_PERMISSION, pos);
                    }
                }
                break;
            case GROUP_NOTIFICATION_SOUND:
                if (notificationMenuEnabled) {
                    if (!canWriteSettings()) {
                        handleWriteSettingsPermission(REQUEST_SET_NOTIFICATION_SOUND_PERMISSION, pos);
                    } else {
                        handleStoragePermission(REQUEST_SET_NOTIFICATION_SOUND_PERMISSION, pos);
                    }
                }
                break;
            case GROUP_ALARM_SOUND:
                if (alarmMenuEnabled) {
                    if (!canWriteSettings()) {
                        handleWriteSettingsPermission(REQUEST_SET_ALARM_SOUND_PERMISSION, pos);
                    } else {
                        handleStoragePermission(REQUEST_SET_ALARM_SOUND_PERMISSION, pos);
                    }
                }
                break;
            case GROUP_SHARE:
                if (shareMenuEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(pos);
                        if (selectedItem != null) {
                            String shareText = getListeningText(selectedItem);
                            if (shareText.length() == 0) {
                                // Falls back to the app name when the listening text comes out
                                // empty.
                                shareText = getString(R.string.listening_to, AppInfo.getAppName(this, defaultTheme));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            case ID_CACHE_PLAY:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(pos);
                    // Download-and-play builds a play intent for AudioService and wraps it in a
                    // PendingIntent that goes with the download request, either to the bound
                    // service or in the DOWNLOAD intent's AUTOPLAY_INTENT extra.
                    if (selectedItem != null && selectedItem.isRemote() && !selectedItem.type.isLiveStream()) {
                        // Each PendingIntent gets its own request code from IdGenerator.next();
                        // with flags 0, an existing PendingIntent with the same request code and
                        // an equal intent would be returned with its old extras, so distinct codes
                        // keep each request's extras.
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = selectedItem.title;
                        Intent playIntent = new Intent("com.SylaTia.audio.action.PLAY", null, Audio589604.this, AudioService.class);
                        playIntent.putExtra("com.SylaTia.extra.TRACK_INDEX", pos);
                        playIntent.putExtra("com.SylaTia.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.SylaTia.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.SylaTia.extra.PLAYLIST_MANAGER_PREFIX", Audio589604_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.SylaTia.extra.TITLE", title);
                        }
                        // The play intent also carries a PendingIntent for the manager's load of
                        // the playlist file, along with the manager's action prefix and playlist
                        // id.
                        Intent loadIntent = Audio589604_PlaylistManager.createLoadIntent(this, "Audio589604_playlist.json");
                        playIntent.putExtra("com.SylaTia.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(Audio589604.this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent pendingResult = PendingIntent.getService(Audio589604.this, requestCode, playIntent, 0);
                        if (pendingResult != null) {
                            if (audioCacheService != null) {
                                audioCacheService.download(selectedItem.uri, false, true, pendingResult);
                            } else {
                                Intent intent = new Intent("com.SylaTia.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.SylaTia.extra.FROM_URI", selectedItem.uri);
                                intent.putExtra("com.SylaTia.extra.AUTOPLAY", true);
                                intent.putExtra("com.SylaTia.extra.AUTOPLAY_INTENT", pendingResult);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(Audio589604.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case ID_CACHE_DOWNLOAD:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(pos);
                    if (selectedItem != null && selectedItem.isRemote() && !selectedItem.type.isLiveStream()) {
                        // Without a bound service the download is requested by intent, with
                        // AUTOPLAY false so nothing plays when it finishes.
                        if (audioCacheService == null) {
                            Intent intent = new Intent("com.SylaTia.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.SylaTia.extra.FROM_URI", selectedItem.uri);
                            intent.putExtra("com.SylaTia.extra.AUTOPLAY", false);
                            startService(intent);
                        } else {
                            audioCacheService.download(selectedItem.uri);
                        }
                    }
                }
                break;
            case ID_CACHE_CANCEL:
                // Cancelling needs the bound service; without it the choice does nothing.
                if (playlist != null && audioCacheService != null) {
                    AudioItem selectedItem = playlist.getItem(pos);
                    if (selectedItem != null) {
                        audioCacheService.cancelDownload(selectedItem.uri);
                    }
                }
                break;
            case ID_PLAY_ONLINE:
            case ID_PLAY_OFFLINE:
                playTrack(pos);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case ID_PAUSE:
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(pos)) {
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case ID_STOP:
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(pos)) {
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case ID_RESET:
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    // The playing row is also sought to 0 in the service; for any row the cache's
                    // saved position for its uri is set to 0 when the cache service is bound. The
                    // list is redrawn only if one of these happened.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(pos)) {
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setPosition(playlist.getUri(pos), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setPosition(playlist.getUri(pos), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case ID_CACHE_DELETE:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(pos);
                    if (selectedItem != null) {
                        // Deleting works like downloading: a direct call when bound, else a DELETE
                        // intent to the cache service.
                        if (audioCacheService == null) {
                            Intent intent = new Intent("com.SylaTia.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.SylaTia.extra.FROM_URI", selectedItem.uri);
                            startService(intent);
                        } else {
                            audioCacheService.delete(selectedItem.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio589604_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the id the inflated layout gives its root view instead of replacing it.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (defaultTheme == -1) {
            defaultTheme = AppInfo.getThemeId(this);
        }
        boolean trackInfoPending = false;
        if (savedInstanceState != null) {
            // A fetch that was running at save time also counts as pending, so the loader below
            // accepts no stale file.
            trackInfoPending = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            this.showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString(LAST_BAD_7_HTML);
            pendingTrackInfoItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            if (pendingTrackInfoItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(REFRESH_ACTION_NEEDED);
            playlistIsExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
            pendingPermissionRequest = savedInstanceState.getInt(PENDING_REQUEST_CODE, -1);
            pendingPermissionType = savedInstanceState.getInt(PENDING_RINGTONE_TYPE, -1);
        }
        Intent intent = getIntent();
        // The auto-play extra is only honoured on a fresh launch, so recreation does not restart
        // the track.
        if (intent != null && savedInstanceState == null) {
            currentTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            boolean isFromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        pendingAutoPlay = false;
        if (!Audio589604_PlaylistManager.isLoading(this)) {
            playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio589604_track_types, R.array.Audio589604_track_files);
            if (playlistIsExpandable) {
                needRefreshAction = true;
                long maxAge;
                // 86400000 ms is 24 hours; with a track info dialog showing or pending, 0 is
                // passed as the maximum age instead.
                if (!showingTrackInfo && !trackInfoPending) {
                    maxAge = 86400000L;
                } else {
                    maxAge = 0;
                }
                loadPlaylist(maxAge);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Audio589604/playlist_25";
                // A list that needs no expansion is built here from the four resource arrays and
                // shown at once.
                expander = expander.addTracks(this, R.array.Audio589604_track_files, R.array.Audio589604_track_titles,
                        R.array.Audio589604_track_descriptions, R.array.Audio589604_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                refreshAdapter();
            }
        } else {
            // The manager is still working: on a fresh launch the refresh flags are derived again,
            // and the animation resumes if an expansion is running.
            if (savedInstanceState == null) {
                playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio589604_track_types, R.array.Audio589604_track_files);
                needRefreshAction = playlistIsExpandable;
            }
            if (Audio589604_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // Makes the hardware volume keys control music volume while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        ProgressDialog progressDialog;
        switch (id) {
            case DIALOG_GETTING_TRACK_INFO:
                progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return progressDialog;
            case DIALOG_SHOW_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                Dialog trackInfoDialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface arg0) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                return trackInfoDialog;
        }
        return super.onCreateDialog(id);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            // refreshMenuItem is what startRefreshAnimation and stopRefreshAnimation act on.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        blinkTimer.stop();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean hasHandled = false;
        switch (item.getItemId()) {
            case R.id.share:
                hasHandled = true;
                String shareText = "";
                if (audioService != null && audioService.isPrepared()) {
                    String trackTitle = audioService.getNowPlayingText();
                    // The no_track placeholder is not shared as if it were a title.
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    shareText = getListeningText(audioItem);
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppInfo.getAppName(this, defaultTheme));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                hasHandled = true;
                break;
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                String category = getEventName();
                String action = getActivityTitleForAnalytics();
                hasHandled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                hasHandled = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    hasHandled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    hasHandled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    hasHandled = true;
                }
                break;
        }
        return hasHandled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        isRetainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_SHOW_TRACK_INFO) {
            // Nothing to fill if the dialog is being dismissed or its view was not built.
            if (!showingTrackInfo || trackInfoView == null) {
                return;
            }
            TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (textView != null) {
                String title = trackInfoTitle;
                if (title == null || title.length() <= 0) {
                    title = getString(R.string.track_has_no_title);
                }
                textView.setText(title);
            }
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                heading = trackInfoView.findViewById(R.id.artist_line);
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (textView != null) {
                    textView.setText(trackInfoArtist);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.artist_line);
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                View heading = trackInfoView.findViewById(R.id.album_heading);
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                heading = trackInfoView.findViewById(R.id.album_line);
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (textView != null) {
                    textView.setText(trackInfoAlbum);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                View heading = trackInfoView.findViewById(R.id.album_heading);
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.album_line);
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                View heading = trackInfoView.findViewById(R.id.year_heading);
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                heading = trackInfoView.findViewById(R.id.year_line);
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (textView != null) {
                    textView.setText(trackInfoYear);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                View heading = trackInfoView.findViewById(R.id.year_heading);
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.year_line);
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                View heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                heading = trackInfoView.findViewById(R.id.shoutcast_line);
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (textView != null) {
                    textView.setText(trackInfoShoutcast);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                View heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.shoutcast_line);
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                View heading = trackInfoView.findViewById(R.id.description_heading);
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                heading = trackInfoView.findViewById(R.id.description_line);
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (textView != null) {
                    textView.setText(trackInfoDescription);
                    textView.setVisibility(View.VISIBLE);
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // Posted so the saved offset is applied after the text has been laid out,
                        // when the scroll view can reach it.
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                View heading = trackInfoView.findViewById(R.id.description_heading);
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.description_line);
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
            return;
        }
        if (id == DIALOG_GETTING_TRACK_INFO) {
            final AudioItem item = pendingTrackInfoItem;
            if (item != null) {
                // A live stream is queried for its status through MetadataTask, unless its uri was
                // the last one that failed, in which case the dialog opens at once without status
                // lines.
                if (item.type.isLiveStream()) {
                    if (isNewFailure(item.uri)) {
                        pendingTrackInfoItem = item;
                        MetadataTask metadataTask = new MetadataTask(new StreamInfoTask.Listener() {
                            @Override
                            public void onStreamInfo(StreamInfoTask task, AudioItem tags, DownloadResult result) {
                                // A status page that could not be read comes back empty; its uri
                                // is kept so the same lookup is not repeated.
                                if (result == DownloadResult.empty()) {
                                    lastBadHtml = item.uri;
                                }
                                showTrackInfoDialog(item, result);
                            }
                        });
                        trackInfoTask = metadataTask;
                        metadataTask.execute(new String[]{item.uri});
                    } else {
                        showTrackInfoDialog(item, DownloadResult.empty());
                    }
                } else {
                    pendingTrackInfoItem = item;
                    final StreamInfoTask.Listener handler = new StreamInfoTask.Listener() {
                        @Override
                        public void onStreamInfo(StreamInfoTask task, AudioItem tags, DownloadResult result) {
                            trackInfoTags = tags;
                            showTrackInfoDialog(item, result);
                        }
                    };
                    // Other items get their tags from an asset descriptor or from the uri; a
                    // result is handed over through trackInfoTags.
                    if (item.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(handler);
                        trackInfoTask = assetInfoTask;
                        try {
                            String name = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // Asset names are relative to the playlist folder when one is set, so
                            // folder "tracks" and uri "a.mp3" open "tracks/a.mp3".
                            if (folder != null && !"".equals(folder)) {
                                name = folder + "/" + name;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(name);
                            assetInfoTask.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (mainHandler != null) {
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        showToast(item.uri);
                                    }
                                });
                            }
                        }
                    } else {
                        StreamInfoTask streamInfoTask = new StreamInfoTask(handler);
                        trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{item.uri});
                    }
                }
            } else {
                // Nothing to fetch, for example after a cancel; the removal is posted so it runs
                // after this prepare call returns.
                if (mainHandler != null) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu sub = item.getSubMenu();
            if (sub != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                int itemId = mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                item = sub.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu sub = item.getSubMenu();
            if (sub != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                }
                item = sub.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        int soundType = -1;
        switch (requestCode) {
            case REQUEST_SET_RINGTONE_PERMISSION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    soundType = RINGTONE_TYPE_STANDARD;
                }
                break;
            case REQUEST_SET_NOTIFICATION_SOUND_PERMISSION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    soundType = RINGTONE_TYPE_NOTIFICATION;
                }
                break;
            case REQUEST_SET_ALARM_SOUND_PERMISSION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    soundType = RINGTONE_TYPE_ALARM;
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        if (soundType != -1) {
            startSetRingtoneService(pendingPermissionType, soundType);
        }
        pendingPermissionRequest = -1;
        pendingPermissionType = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistIsExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio589604_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being kept across a configuration change; onPause clears the
        // mark.
        isRetainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackInfoItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO, pendingTrackInfoItem);
        }
        outState.putString(LAST_BAD_7_HTML, lastBadHtml);
        outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, startProgressWhenReady);
        outState.putBoolean(REFRESH_ACTION_NEEDED, needRefreshAction);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistIsExpandable);
        outState.putString(STATUS_TEXT, statusText);
        outState.putInt(PENDING_REQUEST_CODE, pendingPermissionRequest);
        outState.putInt(PENDING_RINGTONE_TYPE, pendingPermissionType);
    }

    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.SylaTia.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.SylaTia.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service if needed; onServiceConnected finishes the
            // setup asynchronously.
            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound && !cacheBindRequested) {
            cacheBindRequested = true;
            bindService(new Intent("com.SylaTia.AudioCache.action.START", null, this, AudioCacheService.class), cacheServiceConnection, BIND_AUTO_CREATE);
        }
        IntentFilter intentFilter;
        if (audioServiceReceiver == null) {
            intentFilter = new IntentFilter("com.SylaTia.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.SylaTia.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.SylaTia.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.SylaTia.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.SylaTia.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            intentFilter = new IntentFilter("com.SylaTia.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.SylaTia.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            intentFilter = new IntentFilter("com.SylaTia.Audio589604.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.SylaTia.Audio589604.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.SylaTia.Audio589604.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.SylaTia.Audio589604.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.SylaTia.Audio589604.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }
        if (audioCacheServiceReceiver == null) {
            intentFilter = new IntentFilter("com.SylaTia.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.SylaTia.AudioCache.broadcast.LOADED");
            intentFilter.addAction("com.SylaTia.AudioCache.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(audioCacheServiceReceiver, intentFilter);
        }
        refreshPlayerUi();
    }

    @Override
    public void onStop() {
        super.onStop();
        if (playlistIsExpandable && !Audio589604_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound || bindRequested) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheServiceBound || cacheBindRequested) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
            cacheBindRequested = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        if (audioCacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int color, int titleTextColor) {
        if (color != -1) {
            toolbarColor = color;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(titleTextColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    // Receiver classes
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isCurrentPlaylistPlaying()) {
                return;
            }
            if ("com.SylaTia.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.SylaTia.extra.STATE");
                int playerType = intent.getIntExtra("com.SylaTia.extra.PLAYER_TYPE", 0);
                // The state travels as an enum name; valueOf throws if the name is not a
                // PlaybackState constant.
                AudioService.PlaybackState audioState = AudioService.PlaybackState.valueOf(stateString);
                switch (audioState) {
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // On stop the title is blanked, but a no_track title is left as it is.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        // Paused makes the elapsed time blink until another state stops it.
                        blinkTimer.start();
                        break;
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        // Playing runs the full refresh, which also restarts the one-second
                        // progress updates.
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    default:
                        break;
                }
                // Every state change redraws the rows so each one shows its current state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.SylaTia.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.SylaTia.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.SylaTia.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.SylaTia.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.SylaTia.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.SylaTia.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.SylaTia.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    // Errors replace the title line rather than showing a toast.
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.SylaTia.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.SylaTia.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        /**
         * Rows show their track's download state, so every cache broadcast redraws the list. A
         * loaded cache is checked against the files on disk. An error shows its message, which
         * the service puts in ERROR_MESSAGE or, for a download, in FILE.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A freshly loaded cache starts a new sync, which replaces any running one.
            if ("com.SylaTia.AudioCache.broadcast.LOADED".equals(action)) {
                startCacheSync();
            } else if ("com.SylaTia.AudioCache.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.SylaTia.extra.ERROR_MESSAGE");
                showToast(errorMessage != null ? errorMessage : intent.getStringExtra("com.SylaTia.extra.FILE"));
            }
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Cancels a running cache sync and starts a new one over the current playlist.
     */
    private void startCacheSync() {
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
        }
        cacheSyncTask = new CacheSyncTask();
        // The task reads the playlist and both services through this reference, so it must be set
        // before execute. cancel(true) above only asks the old task to stop; it checks isCancelled
        // before each row.
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Handles the playlist manager's broadcasts: a loaded or expanded list replaces the
         * playlist field, a missing saved list starts an expansion, and an expansion error stops
         * the refresh animation.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.SylaTia.Audio589604.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean currentPlaylistIsPlaying = false;
                if (audioService != null) {
                    // Decided before the field is replaced: the service counts as on this list
                    // when it has no playlist or holds the same one as the old field.
                    currentPlaylistIsPlaying = audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist);
                }
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio589604_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    // The stored modes override whatever the loaded list carries, so the user's
                    // choice survives a reload.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    attachPlaylistToService(playlist);
                    // refreshAdapter may also start a pending auto-play, now that the list and
                    // service are paired.
                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Writes the list back with the modes just applied.
                    savePlaylist();
                    if (currentPlaylistIsPlaying) {
                        // attachPlaylistToService can return without handing over, so a service
                        // that was on the old list gets the new one here regardless.
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    refreshPlayerUi();
                    if (audioService != null && isCurrentPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        blinkTimer.start();
                    }
                }
            } else if ("com.SylaTia.Audio589604.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved copy, so the list is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("com.SylaTia.Audio589604.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean currentPlaylistIsPlaying = false;
                if (audioService != null) {
                    currentPlaylistIsPlaying = audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist);
                }
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Audio589604_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    attachPlaylistToService(playlist);
                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (currentPlaylistIsPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                // No save here: expandPlaylist already asked the manager to save after expanding.
                stopRefreshAnimation();
            } else if ("com.SylaTia.Audio589604.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.SylaTia.Audio589604.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.SylaTia.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // The status travels as an enum name; only ERROR_EXPANDING changes anything,
                    // by stopping the animation.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Checks cache entries of the playlist against the files on disk and the service's playback
     * state in the background, returning whether anything changed so onPostExecute redraws the
     * list only then.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio589604 activity;

        // This runs in a background thread
        @Override
        protected final Object doInBackground(Object[] args) {
            Playlist currentPlaylist = activity.playlist;
            boolean hasUI = currentPlaylist != null && activity.audioCacheService != null;
            // Without a playlist or a bound cache service there is nothing to check.
            if (!hasUI) {
                return false;
            }
            boolean hasChanged = false;
            boolean storageReadable = StorageState.isReadable();
            boolean storageWritable = StorageState.isWritable();
            if (activity.audioService != null) {
                boolean currentIsPlaying = currentPlaylist.isSamePlaylist(activity.audioService.getPlaylist());
                // When the service plays another list currentIsPlaying is false, so the playback
                // branch below never runs for any row of this list.
                AudioItem currentItem = currentIsPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
                int n = currentPlaylist.size();
                for (int i = 0; i < n && !isCancelled(); i++) {
                    AudioItem item = currentPlaylist.getItem(i);
                    if (item == null) {
                        continue;
                    }
                    String uri = item.uri;
                    boolean isCurrent = item.isSameAs(currentItem);
                    // check if item has a cache entry
                    if (activity.audioCacheService.contains(uri)) {
                        CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                        // A cached entry stays cached only while storage is readable with a non-empty file name
                        // whose file exists; otherwise it is unmarked.
                        if (cacheItem.downloaded) {
                            if (!(storageReadable && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getDirectory(), cacheItem.fileName).exists())) {
                                activity.audioCacheService.setDownloaded(uri, false);
                                hasChanged = true;
                            }
                        } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                            if (storageReadable && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getDirectory(), cacheItem.fileName).exists()) {
                                activity.audioCacheService.setDownloaded(uri, true);
                            } else {
                                activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                            }
                            hasChanged = true;
                        }
                        CacheItem.CacheState currentState = cacheItem.state;
                        // On writable storage, queued remote non-live items are queued again.
                        if (storageWritable && currentState == CacheItem.CacheState.QUEUED) {
                            if (item.isRemote() && !item.type.isLiveStream()) {
                                activity.audioCacheService.download(item.uri);
                            }
                        } else if (currentState == CacheItem.CacheState.PLAYING) {
                            // A PLAYING or STREAMING mark on a row the service is not playing from
                            // this list is turned into STOPPED.
                            if (!currentIsPlaying || !isCurrent) {
                                activity.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                hasChanged = true;
                            }
                        } else if (currentState == CacheItem.CacheState.STREAMING) {
                            if (!currentIsPlaying || !isCurrent) {
                                activity.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                hasChanged = true;
                            }
                        }
                    }
                    // check if item is playing and update its state as needed
                    if (currentIsPlaying && isCurrent) {
                        if (activity.audioService.isPlaying()) {
                            if (activity.audioService.isStreaming()) {
                                activity.audioCacheService.setState(uri, CacheItem.CacheState.STREAMING);
                            } else {
                                activity.audioCacheService.setState(uri, CacheItem.CacheState.PLAYING);
                            }
                            hasChanged = true;
                        } else if (activity.audioService.isPaused()) {
                            activity.audioCacheService.setState(uri, CacheItem.CacheState.PAUSED);
                            hasChanged = true;
                        }
                    }
                }
            } else {
                // With no audio service only the downloaded flags are checked; playback marks are
                // left as they are.
                int n = currentPlaylist.size();
                for (int i = 0; i < n && !isCancelled(); i++) {
                    AudioItem item = currentPlaylist.getItem(i);
                    if (item == null) {
                        continue;
                    }
                    String uri = item.uri;
                    // check if item has a cache entry
                    if (activity.audioCacheService.contains(uri)) {
                        CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                        if (cacheItem.downloaded) {
                            if (storageReadable && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getDirectory(), cacheItem.fileName).exists()) {
                                // A downloaded entry whose file still exists needs no change.
                                continue;
                            } else {
                                activity.audioCacheService.setDownloaded(uri, false);
                                hasChanged = true;
                            }
                        } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                            if (storageReadable && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getDirectory(), cacheItem.fileName).exists()) {
                                activity.audioCacheService.setDownloaded(uri, true);
                            } else {
                                activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                            }
                            hasChanged = true;
                        }
                    }
                }
            }
            return hasChanged;
        }

        // can use UI thread here
        @Override
        protected final void onPostExecute(Object ob) {
            boolean hasChanged = (Boolean) ob;
            // Redraws only when a still-running sync found changes and the list view exists.
            if (!isCancelled() && hasChanged && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
            // can use UI thread here
        }
    }
}
