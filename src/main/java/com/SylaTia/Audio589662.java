/*
 * Shows an audio playlist screen: tracks are listed in a RecyclerView, playback runs through a
 * bound AudioService, and downloads are tracked through a bound AudioCacheService. The playlist is
 * either loaded from a saved file, expanded from resource arrays by Audio589662_PlaylistManager,
 * or built in memory. Loaded and expanded results arrive as local broadcasts, and the activity
 * hands the list to the service when the service has none or plays a matching one. Transport
 * buttons, the seek bar and the shuffle and repeat settings, which are kept in shared preferences,
 * act on the service only while isPlayingPlaylist holds. Context menu entries start downloads,
 * open a track info dialog filled by background tasks, or set a track as a system sound after a
 * write-settings and storage permission round trip. Services are bound and receivers registered in
 * onStart, and all of them are released in onStop.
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
import android.media.RingtoneManager;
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

/**
 * The activity passes itself to PlaylistAdapter as the item click and context menu listener in
 * refreshList, and to each control button as the click listener in onCreate. All user input on
 * rows and controls therefore arrives through onItemClick, onCreateItemContextMenu and onClick.
 */
public class Audio589662 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * The refresh item, used to show and hide the refresh progress.
     */
    private MenuItem refreshMenuItem;

    /**
     * The app's playlist.
     */
    private Playlist playlist;

    /**
     * Color of the shuffle and repeat icons.
     */
    private int iconColor = -536870913;

    /**
     * Color of media icons.
     */
    private int accentColor = -536870913;

    /**
     * Toolbar color.
     */
    private int toolbarColor;

    /**
     * Dialog displayed while track info is being fetched.
     */
    private static final int DIALOG_GETTING_METADATA = 3;

    /**
     * Dialog displaying track info.
     */
    private static final int DIALOG_TRACK_INFO = 2;

    /**
     * The view displaying track info in the current dialog.
     */
    private View trackInfoView;

    /**
     * The audio service.
     */
    private AudioService audioService;

    /**
     * The audio cache service.
     */
    private AudioCacheService audioCacheService;

    /**
     * If true, the service is bound.
     */
    private boolean serviceBound = false;

    /**
     * If true, a bind request has be made.
     */
    private boolean bindRequested = false;

    /**
     * If true, the cache service is bound.
     */
    private boolean cacheBound;
    /**
     * Set as soon as a bind to the cache service is issued, before onServiceConnected runs. onStop
     * unbinds when either this flag or cacheBound is set, so a bind still pending at stop is
     * released too. onStart skips a second bind while the flag is set.
     */
    private boolean cacheBindRequested;

    /**
     * The receiver for messages from the audio service.
     */
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * The receiver for set ringtone result.
     */
    private SetRingtoneReceiver setRingtoneReceiver;

    /**
     * The playlist manager receiver.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * The receiver for messages from the audio cache service.
     */
    private AudioCacheServiceReceiver audioCacheServiceReceiver;

    /**
     * The local broadcast manager.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Keys for the instance state bundle, written in onSaveInstanceState and read back in
     * onCreate. A key must match on both sides, so renaming it in only one method loses that value
     * across recreation.
     */
    private static final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
    private static final String LAST_BAD7_HTML_KEY = "LastBad7Html";
    private static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
    private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
    private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
    protected static final String TRACK_INFO_SCROLL_Y_KEY = "TrackInfoScrollY";
    private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
    private static final String START_PROGRESS_WHEN_ACTION_READY_KEY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION_KEY = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE_KEY = "PlaylistIsExpandable";
    private static final String STATUS_TEXT_KEY = "StatusText";
    /**
     * Under PENDING_RINGTONE_TYPE_KEY both onSaveInstanceState and onCreate store
     * pendingTrackIndex. The request code goes under PENDING_REQUEST_CODE_KEY. Saving both lets a
     * permission flow finish after the activity was recreated while a system screen was open.
     */
    private static final String PENDING_REQUEST_CODE_KEY = "PendingRequestCode";
    private static final String PENDING_RINGTONE_TYPE_KEY = "PendingRingtoneType";

    /**
     * Intent extras read in onCreate, and only on a fresh start without saved state. AutoPlayTrack
     * gives a playlist index to start playing, with -1 meaning none.
     */
    private static final String AUTOPLAY_TRACK_INTENT_KEY = "AutoPlayTrack";
    private static final String FROM_NOTIFICATION_INTENT_KEY = "fromNotification";

    /**
     * Permission request codes for the sound types.
     */
    private static final int REQUEST_RINGTONE = 1;
    /**
     * These three values double as the runtime permission request codes passed to
     * ActivityCompat.requestPermissions and as the cases matched in onRequestPermissionsResult.
     * They must stay distinct from each other and from MANAGE_WRITE_SETTINGS_REQUEST (50), which
     * returns through onActivityResult instead.
     */
    private static final int REQUEST_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_ALARM_SOUND = 3;

    private boolean retainingConfig;
    /**
     * Remembers that showRefreshButton ran while refreshMenuItem was still null.
     * onCreateOptionsMenu checks this flag and expands the refresh item once it exists. The flag
     * is saved in the bundle, so the progress stays visible when the activity is recreated while
     * an expand is running.
     */
    private boolean startProgressWhenActionReady;

    /**
     * URL for which the metadata query is skipped.
     */
    volatile String lastFailedUrl;

    /**
     * The track list.
     */
    protected RecyclerView recyclerView;

    /**
     * The layoutManager, keeping track of the recycler's position and scrolling.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * Handle clicks on list items.
     *
     * @param position The position of the item clicked. Negative positions are ignored.
     */
    @Override
    public final void onItemClick(int position)
    {
        // A negative position, such as RecyclerView.NO_POSITION (-1), is dropped here, so
        // playTrack never sets an invalid current index.
        if (position < 0) return;

        // Play the selected track
        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Load context menu for the specified item.
     *
     * @param menu The menu.
     * @param position The position in the list of the item that requested the menu.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        // While the playlist is still loading (null), or when the position has gone stale after a
        // reload, no entries are added at all.
        if (this.playlist == null || !this.playlist.isValidIndex(position))
        {
            return;
        }

        AudioItem audioItem = this.playlist.getItem(position);
        if (audioItem != null)
        {
            menu.setHeaderTitle(audioItem.title);
            // Each entry uses its ContextMenuId as the group id and the list position as the item
            // id. onContextItemSelected reads them back the same way, so the argument order of
            // menu.add must not change.
            menu.add(ContextMenuId.TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
        }
        else
        {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // Show ringtone option if it is enabled and if there's a telephony service.
        if (this.ringtoneAllowed && hasTelephony())
        {
            // hasTelephony also returns true when no TelephonyManager is available. The option is
            // therefore hidden only on devices that report PHONE_TYPE_NONE.
            menu.add(ContextMenuId.SET_AS_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
        }

        // Show notification sound option if it is enabled.
        if (this.notificationAllowed)
        {
            menu.add(ContextMenuId.SET_AS_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
        }

        // Show alarm option if it is enabled.
        if (this.alarmAllowed)
        {
            menu.add(ContextMenuId.SET_AS_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
        }

        // Show share option if it is enabled.
        if (this.shareAllowed)
        {
            menu.add(ContextMenuId.SHARE, position, 0, R.string.audio_context_menu_share);
        }

        // A remote file can be downloaded (and played), its running download cancelled, and its
        // downloaded copy deleted.
        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream())
        {
            // With the cache service not bound yet, the state counts as NONE and the isDownloaded
            // test below is skipped. An unbound cache thus always yields the two download entries,
            // even for a track already on disk. QUEUED or DOWNLOADING offers cancel, and a
            // downloaded copy offers delete.
            CacheItem.CacheState state = (this.audioCacheService != null) ? this.audioCacheService.getItem(audioItem.uri).state : CacheItem.CacheState.NONE;
            if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING)
            {
                menu.add(ContextMenuId.CANCEL_DOWNLOAD, position, 0, R.string.audio_context_menu_cancel_download);
            }
            else if (this.audioCacheService != null && this.audioCacheService.isDownloaded(audioItem.uri))
            {
                menu.add(ContextMenuId.DELETE_FROM_CACHE, position, 0, R.string.audio_context_menu_delete_download);
            }
            else
            {
                menu.add(ContextMenuId.PLAY_AUDIO_TRACK, position, 0, R.string.audio_context_menu_download_and_play);
                menu.add(ContextMenuId.DOWNLOAD, position, 0, R.string.audio_context_menu_download);
            }
        }
    }

    /**
     * Starts one playlist row. The playlist's current index moves first, then the whole playlist
     * is handed to the service and the play action is sent with TRACK_INDEX. The item is read from
     * the adapter, so nothing is sent while the adapter is missing. With no bound service nothing
     * is sent either, although the current index has already moved.
     */
    private void playTrack(int position)
    {
        // Play the selected track
        if (this.playlist != null)
        {
            this.playlist.setCurrentIndex(position);
        }

        PlaylistAdapter p = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem item = (p != null) ? (AudioItem) p.getItem(position) : null;

        if (item != null && this.audioService != null)
        {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.retryCount = 0;
            this.audioService.setAutoResume(false);

            // The play command is sent as an intent through startService, using the action name
            // the service reports from getPlayAction. A started service keeps running after the
            // activity unbinds in onStop.
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.SylaTia.extra.TRACK_INDEX", position);
            startService(intent);

            // Clearing titleView makes the next updatePlaybackUi replace the title with the
            // service's now-playing text, because that method rewrites the title whenever
            // titleView is null. setTrackTitle then looks the view up again.
            this.titleView = null;
            // When the connection is not bound, a new bind is issued and the UI update is left to
            // onServiceConnected, which calls updatePlaybackUi itself.
            if (!this.serviceBound)
            {
                this.bindRequested = true;
                bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            updatePlaybackUi();
        }
    }

    /**
     * Rotation of the default display, captured in onCreate. It stays -1 until then.
     */
    private int displayRotation = -1;
    /**
     * Switches for the context menu entries and the share action. All start true. The ringtone,
     * notification, alarm and share switches are checked both when the context menu is built and
     * again when an entry is chosen.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean showShareAction = true;
    /**
     * Toggled by the blinker runnable. It decides whether the next tick shows (true) or hides
     * (false) the current time, so the first tick after start hides it.
     */
    private boolean blinking = false;
    /**
     * Last text passed to setTrackTitle. Several checks compare it with the no_track string to
     * tell whether a real title is shown, and it is saved in the bundle to refill the title after
     * recreation.
     */
    private String statusText;
    /**
     * Created while the activity is constructed on the main thread, so posted runnables run on the
     * UI thread. Task callbacks use it before touching dialogs and views.
     */
    private final Handler handler = new Handler();
    /**
     * At most one sync task is referenced. startCacheSync cancels the previous one before starting
     * another, and onStop cancels it.
     */
    private CacheSyncTask cacheSyncTask;
    private AdController adLoader;

    /**
     * The current theme.
     */
    int themeColor = -1;

    /**
     * Texts shown by the track info dialog. showTrackInfoDialog fills them, onPrepareDialog reads
     * them, and they are saved in the bundle so the dialog can be refilled after recreation. A
     * null or empty value hides that row.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched. It is set before the progress dialog is shown, read when
     * that dialog is prepared, and cleared by showTrackInfoDialog, by cancelling the progress
     * dialog, or in onDestroy.
     */
    AudioItem pendingItem;
    /**
     * True when the playlist is expandable. onCreateOptionsMenu keeps the refresh item only then,
     * and the flag is saved in the bundle.
     */
    private boolean refreshNeeded;
    /**
     * The permission request in progress: a REQUEST_* code and the chosen track index, both -1
     * when there is none. They carry the request across the write-settings screen and the runtime
     * permission dialog, and every exit path of that flow resets them to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private static boolean firstLaunch = true;
    /**
     * True while the track info dialog is meant to be on screen. It is set just before
     * showDialog(DIALOG_TRACK_INFO) and cleared by the OK button or by cancelling. onPrepareDialog
     * fills the dialog only while it is true.
     */
    boolean showingTrackInfo;

    /**
     * Track info task.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Tags delivered by a file or asset info task. The listener stores them just before calling
     * showTrackInfoDialog, which takes and clears them. A live stream lookup, which never stores
     * tags, finds null here.
     */
    private AudioItem trackInfoTags;

    /**
     * Builds the share text for one track. With a title, the album, artist and year that are
     * present follow in parentheses in that order, joined by commas, and a remote track's uri is
     * appended after a space. Without a title, the uri alone is used. Example: title Song, no
     * album, artist Band, year 1999 and remote uri radio/a.mp3 give Song (Band, 1999) radio/a.mp3.
     * The result is then formatted into the listening_to string. A null track, or one with neither
     * title nor uri, formats an empty text.
     */
    private String describeTrack(AudioItem track)
    {
        String text = "";

        if (track != null)
        {
            String title = track.title;
            if (title != null && title.length() > 0)
            {
                // Track title.
                String album = track.album;
                String artist = track.artist;
                String year = track.year;

                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveYear = year != null && year.length() > 0;

                // Only fields that are present are joined. For example, album only gives Song
                // (Album), and artist plus year gives Song (Band, 1999).
                if (haveAlbum || haveArtist || haveYear)
                {
                    title += " (";

                    if (haveAlbum)
                    {
                        title += album;
                        if (haveArtist)
                        {
                            title += ", " + artist;
                        }
                        if (haveYear)
                        {
                            title += ", " + year;
                        }
                    }
                    else if (haveArtist)
                    {
                        title += artist;
                        if (haveYear)
                        {
                            title += ", " + year;
                        }
                    }
                    else if (haveYear)
                    {
                        title += year;
                    }

                    title += ")";
                }

                // Append the URL.
                if (track.isRemote())
                {
                    if (title.length() > 0)
                    {
                        title += " ";
                    }

                    title += track.uri;
                }

                text = title;
            }
            else
            {
                // URL
                String url = track.uri;
                if (url != null && url.length() > 0)
                {
                    text = track.uri;
                }
            }
        }

        return getString(R.string.listening_to, text);
    }

    /**
     * Asks permission to write files.
     *
     * @param requestCode REQUEST_RINGTONE, REQUEST_NOTIFICATION_SOUND or REQUEST_ALARM_SOUND.
     * @param trackIndex The track index.
     */
    private void requestSoundPermission(int requestCode, int trackIndex)
    {
        // Save request code and track index.
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;

        // Storage write permission is the second gate after WRITE_SETTINGS. If it is already
        // granted, the sound is set at once and the pending state is cleared. Otherwise the
        // request code travels with the permission request, and onRequestPermissionsResult
        // finishes the job using pendingTrackIndex.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED)
        {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // The explanation dialog is shown when Android reports that a rationale should be
                // given. Only its OK button issues the request. Cancel, any other button, or
                // dismissing the dialog clears the pending request.
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The click handler runs later and reads the field
                                // pendingRequestCode, which still holds requestCode unless another
                                // request replaced it while the dialog was open.
                                ActivityCompat.requestPermissions(Audio589662.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialogInterface)
                    {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };

                showPermissionDialog(message, listener, cancelListener);
            }
            else
            {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
            }
        }
        else
        {
            // If we're here, permission granted. Set ringtone.
            switch (requestCode)
            {
                // Maps each request code to its RingtoneManager type. An unknown code sets nothing
                // but still clears the pending state below.
                case REQUEST_RINGTONE:
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_NOTIFICATION_SOUND:
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_ALARM_SOUND:
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            this.pendingRequestCode = -1;
            this.pendingTrackIndex = -1;
        }
    }

    /**
     * Updates the shuffle icon based on the specified mode.
     *
     * @param shuffleMode Shuffle mode.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
    {
        // For SHUFFLE only the tint changes, to the accent color, and the current drawable is
        // kept. SEQUENTIAL and any other mode reset the shuffle drawable and use the secondary
        // icon color, so the tint is what tells the two modes apart.
        ImageButton shuffleView = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null)
        {
            int color;
            switch (shuffleMode)
            {
                case SHUFFLE:
                    color = this.accentColor;
                    break;
                case SEQUENTIAL:
                    shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = this.iconColor;
                    break;
                default:
                    shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleView.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            shuffleView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Updates the repeat icon to show the specified repeat mode.
     *
     * @param repeatMode the repeat mode.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
    {
        // OFF and ALL_TRACKS share the repeat drawable and differ only in tint (iconColor vs
        // accentColor). ONE_TRACK swaps in the repeat-one drawable. The SRC_IN filter set after
        // the switch replaces the theme-primary filter set for ALL_TRACKS, because an ImageView
        // holds a single color filter.
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null)
        {
            int color;
            switch (repeatMode)
            {
                case ALL_TRACKS:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = this.accentColor;
                    break;
                case ONE_TRACK:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = this.accentColor;
                    break;
                case OFF:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = this.iconColor;
                    break;
                default:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            repeatView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by its which argument. The
     * cancel listener covers the back key and touches outside the dialog, where no button fires.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Shows either the play or the pause button.
     *
     * @param playing    If true, the track is playing.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        // Show either play or pause, not both.
        boolean isPlaying = playing && isPlayingPlaylist();

        // Play and pause occupy one slot, switched by visibility. Pause shows only when playing is
        // true and the service plays this activity's playlist, so playback of another playlist
        // still shows play here. Both views are looked up lazily and skipped when missing.
        if (this.playButton == null)
        {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }

        if (this.playButton != null)
        {
            if (isPlaying)
            {
                this.playButton.setVisibility(View.GONE);
            }
            else
            {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if (this.pauseButton == null)
        {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (this.pauseButton != null)
        {
            if (isPlaying)
            {
                this.pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * A null url counts as not new, so a live stream without a uri goes straight to the empty
     * result. Otherwise the lookup is skipped only for the single url stored in lastFailedUrl.
     */
    private boolean isNewUrl(String url)
    {
        return url != null && !url.equals(lastFailedUrl);
    }

    /**
     * Shows a message in a reused toast.
     *
     * @param message The toast message.
     */
    private Toast toast = null;

    /**
     * One Toast is created and reused, so a new message replaces the text of the existing toast
     * instead of creating another. Null or empty messages are ignored.
     */
    private void showToast(String message)
    {
        if (message == null || message.length() <= 0)
        {
            return;
        }

        // Create the toast once and reuse it.
        if (this.toast == null)
        {
            this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }

        // Set toast text
        if (this.toast != null)
        {
            this.toast.setText(message);
            this.toast.show();
        }
    }

    /**
     * Connection to the background service.
     */
    private ServiceConnection serviceConnection = new ServiceConnection()
    {
        // serviceReference.get() may yield null, so the checks below tolerate a null audioService.
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            // The binder is cast to ServiceBinder, and a binder of any other class makes the cast
            // throw ClassCastException. The service comes from its serviceReference and may be
            // null.
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            Audio589662.this.audioService = (AudioService) serviceBinder.serviceReference.get();
            Audio589662.this.serviceBound = true;

            // Update UI.
            updatePlaybackUi();

            // The receiver reacts only to state change broadcasts, so a pause already in effect
            // when the binding completes is picked up here and starts the blink.
            if (Audio589662.this.audioService != null && isPlayingPlaylist() && Audio589662.this.audioService.getState() == AudioService.PlaybackState.Paused)
            {
                if (Audio589662.this.blinker != null)
                {
                    Audio589662.this.blinker.start();
                }
            }

            // Get the service's playlist if it has one.
            if (Audio589662.this.playlist != null && Audio589662.this.audioService != null)
            {
                // A service with no playlist, or an empty one, is given this activity's list. When
                // isSamePlaylist reports the service's list equal to ours, the activity adopts the
                // service's instance and points the adapter at it, so current index and order live
                // in one shared object. A service playing some other list is left alone.
                Playlist sp = Audio589662.this.audioService.getPlaylist();
                if (sp == null || sp.size() == 0)
                {
                    // If the service has no playlist or its playlist is empty, share ours with it.
                    Audio589662.this.audioService.setPlaylist(Audio589662.this.playlist);
                    Audio589662.this.audioService.retryCount = 0;
                    Audio589662.this.audioService.setAutoResume(false);
                }
                else if (Audio589662.this.playlist.isSamePlaylist(sp))
                {
                    // If the playlists match, use the service's playlist.
                    Audio589662.this.playlist = sp;
                    Audio589662.this.audioService.retryCount = 0;
                    Audio589662.this.audioService.setAutoResume(false);

                    PlaylistAdapter p = (PlaylistAdapter) recyclerView.getAdapter();
                    if (p != null)
                    {
                        p.setPlaylist(sp);
                    }
                }

                // Intent-driven autoplay takes precedence over refreshPending, and both are
                // cleared, so a track starts once per activity creation. refreshList makes the
                // same decision when the playlist arrives after the service.
                if (Audio589662.this.autoPlayTrack >= 0)
                {
                    // Automatically start playing the track specified in the intent.
                    playTrack(Audio589662.this.autoPlayTrack);
                    Audio589662.this.autoPlayTrack = -1;
                    Audio589662.this.refreshPending = false;
                }
                else if (Audio589662.this.refreshPending)
                {
                    playTrack(0);
                    Audio589662.this.refreshPending = false;
                }
            }

            // Show the shuffle and repeat settings.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            // Only serviceBound is cleared here. bindRequested stays set, so onStop still calls
            // unbindService for this connection.
            Audio589662.this.serviceBound = false;
        }
    };

    /**
     * Connection to the cache service.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            Audio589662.this.audioCacheService = (AudioCacheService) serviceBinder.serviceReference.get();
            Audio589662.this.cacheBound = true;

            // The cache is first loaded from audio_cache.dat and then opened under CACHE_FILE_NAME
            // (Audio589662_cache.dat). The adapter is handed the service only after both calls,
            // and a sync then checks the recorded states against the files on disk.
            Audio589662.this.audioCacheService.loadCache("audio_cache.dat");
            Audio589662.this.audioCacheService.openCache(CACHE_FILE_NAME);

            // The rows show each track's download state, and the states are checked against the
            // files on disk.
            PlaylistAdapter p = (PlaylistAdapter) recyclerView.getAdapter();
            if (p != null)
            {
                p.setCacheService(Audio589662.this.audioCacheService);
            }
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            // Nulling the service makes the context actions fall back to sending intents to
            // AudioCacheService, as DELETE_FROM_CACHE and DOWNLOAD do when no service is bound.
            Audio589662.this.cacheBound = false;
            Audio589662.this.audioCacheService = null;
            Audio589662.this.adLoader = null;
        }
    };

    /**
     * Blinks the current time while playback is paused.
     */
    private BlinkController blinker = new BlinkController(new Runnable()
    {
        @Override
        public void run()
        {
            // BlinkController calls this runnable repeatedly between start and stop. Each call
            // flips the current time between visible and invisible. stopBlinking forces the view
            // visible again afterwards.
            if (currentTimeView != null)
            {
                if (blinking)
                {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else
                {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                blinking = !blinking;
            }
        }
    });

    /**
     * Updates the UI with playback info.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            // Refreshes the seek bar and elapsed time once, then reposts itself after 1000 ms
            // while the service is playing. This forms a once-per-second loop that ends by itself
            // when playback stops, when the service reference is null, or when onStop has cleared
            // seekBar.
            if (Audio589662.this.audioService == null)
            {
                return;
            }

            if (Audio589662.this.seekBar != null)
            {
                int seekPos = Audio589662.this.audioService.getCurrentPosition();
                // -1 from getCurrentPosition means no position is known. The bar is still given
                // -1, which a SeekBar clamps to its minimum, and the time shows 0:00.
                if (seekPos != -1)
                {
                    Audio589662.this.seekBar.setProgress(seekPos);
                    setCurrentTime(TimeFormatter.format(seekPos));
                }
                else
                {
                    Audio589662.this.seekBar.setProgress(seekPos);
                    setCurrentTime("0:00"); //$NON-NLS-1$
                }

                if (Audio589662.this.audioService.isPlaying())
                {
                    Audio589662.this.seekBar.postDelayed(Audio589662.this.progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Checks if current service playlist is the same as the activity active playlist.
     * Only then is the service using our playlist and can we interact with it.
     *
     * @return true if service is running the current playlist.
     */
    private boolean isPlayingPlaylist()
    {
        // Uses isSamePlaylist rather than identity, so a service list with equivalent content counts as
        // this playlist. The transport controls, the seek bar and AudioServiceReceiver all use
        // this check as their gate.
        Playlist sp = (this.audioService != null) ? this.audioService.getPlaylist() : null;
        // Returns false while no service is bound or no playlist exists yet, which makes
        // updatePlaybackUi reset the controls to their idle look.
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(sp);
    }

    /**
     * Gets the repeat mode. This is read from shared preferences
     * if present or the playlist if not.
     *
     * @return The repeat mode.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        // The preference comes first. loadSavedRepeatMode supplies OFF for an absent key, so the
        // playlist and service fallbacks below run only when getPrefs yields null.
        Playlist.RepeatMode mode = loadSavedRepeatMode();
        if (mode == null)
        {
            if (this.playlist != null)
            {
                mode = this.playlist.repeatMode;
            }
            else if (this.audioService != null)
            {
                mode = this.audioService.getRepeatMode();
            }
            else
            {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Gets the shuffle mode. This is read from shared preferences
     * if present or the playlist if not.
     *
     * @return The shuffle mode.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        // Same order as getRepeatMode. An absent key yields SEQUENTIAL from loadSavedShuffleMode,
        // so the fallbacks run only when no preferences object is returned.
        Playlist.ShuffleMode mode = loadSavedShuffleMode();
        if (mode == null)
        {
            if (this.playlist != null)
            {
                mode = this.playlist.shuffleMode;
            }
            else if (this.audioService != null)
            {
                mode = this.audioService.getShuffleMode();
            }
            else
            {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * If present, loads the repeat mode from shared preferences.
     *
     * @return The saved repeat mode or null.
     */
    private Playlist.RepeatMode loadSavedRepeatMode()
    {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            // A stored name that is not a RepeatMode constant makes valueOf throw
            // IllegalArgumentException. Within this class the key is written only by
            // setRepeatMode, from repeatMode.name().
            String data = prefs.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(data);
        }

        return mode;
    }

    /**
     * If present, loads the shuffle mode from shared preferences.
     *
     * @return The saved shuffle mode or null.
     */
    private Playlist.ShuffleMode loadSavedShuffleMode()
    {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            // valueOf throws IllegalArgumentException for an unknown name. Within this class the
            // key is written only by setShuffleMode, from shuffleMode.name().
            String data = prefs.getString(PREF_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(data);
        }

        return mode;
    }

    /**
     * If present, restores the list position from shared preferences.
     */
    private void restoreListPosition()
    {
        // Reads the activity-private preferences from getPreferences, not the PREFS_NAME file used
        // for the modes. Index 0 is used when nothing was saved. It only scrolls the list and
        // leaves the playlist's current track unchanged.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            int index = prefs.getInt(PREF_LIST_INDEX, 0);
            if (this.layoutManager != null)
            {
                this.layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Saves the current list position and most recent playlist state to
     * shared preferences.
     */
    private void saveListPosition()
    {
        // Stores the first fully visible row. When no row is fully visible (NO_POSITION, -1), 0 is
        // saved, so the list reopens at the top. Called from onPause and before a refresh, so
        // restoreListPosition can scroll back once refreshList runs.
        if (this.layoutManager != null)
        {
            int index = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION)
            {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt(PREF_LIST_INDEX, index);
                    if (this.playlist != null)
                    {
                        // The player state is stored by enum name and the current index as an int,
                        // both in the same activity-private file as the list index.
                        editor.putString(PREF_PLAYER_STATE, this.playlist.playerState.name());
                        editor.putInt(PREF_CURRENT_TRACK, this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Redraws the controls from the service's state. The seek bar is looked up on every call, and
     * nothing happens when it is missing. If the service is absent or plays another playlist, the
     * controls get an idle look and the list is redrawn. Otherwise the bar's maximum becomes the
     * duration, position and times are copied, the progress loop starts if the service is playing,
     * and a new seek listener is installed on every call.
     */
    private void updatePlaybackUi()
    {
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar == null)
        {
            return;
        }

        // If the service is not ready, disable controls and make play button icon play.
        if (this.audioService == null || !isPlayingPlaylist())
        {
            this.seekBar.setEnabled(false);
            this.seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00"); //$NON-NLS-1$
            setTotalTime("0:00"); //$NON-NLS-1$
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();
            RecyclerView.Adapter p = this.recyclerView.getAdapter();
            if (p != null)
            {
                p.notifyDataSetChanged();
            }

            return;
        }

        // Get and display current track if player active.
        this.seekBar.setEnabled(true);

        if (this.audioService.isPrepared())
        {
            this.seekBar.setMax(this.audioService.getDuration());

            // The title is replaced only when it is unknown or shows no_track, so a title set
            // earlier by a broadcast, such as an error message, is kept.
            if (this.titleView == null || this.statusText == null || this.statusText.equals(getString(R.string.no_track)))
            {
                setTrackTitle(this.audioService.getNowPlayingText());
            }

            // Update now playing track position/duration.
            int seekPos = this.audioService.getCurrentPosition();
            String currentTrackPos;
            if (seekPos != -1)
            {
                seekBar.setProgress(seekPos);
                currentTrackPos = TimeFormatter.format(seekPos);
            }
            else
            {
                this.seekBar.setProgress(0);
                currentTrackPos = "0:00";
            }
            setCurrentTime(currentTrackPos);

            int duration = this.audioService.getDuration();
            String total = (duration != -1) ? TimeFormatter.format(duration) : "0:00";
            setTotalTime(total);

            if (this.audioService.isPlaying())
            {
                int updateInterval = 1000;
                this.seekBar.postDelayed(this.progressUpdater, updateInterval);
            }
        }
        else
        {
            this.seekBar.setProgress(0);
        }

        this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
                // fromUser filters out the setProgress calls made by the updater and the
                // receivers, so only drags seek. The time text follows the thumb even when the
                // service plays another playlist and the seek itself is skipped.
                if (fromUser && Audio589662.this.audioService != null)
                {
                    // Only seek if the service is playing this playlist.
                    if (isPlayingPlaylist())
                    {
                        Audio589662.this.audioService.seekTo(progress);
                    }

                    setCurrentTime(TimeFormatter.format(progress));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar)
            {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar)
            {
            }
        });

        // Show either play or pause, not both.
        updatePlayPauseButtons(this.audioService.isPlaying());
    }

    /**
     * Views looked up lazily by the setters and by updatePlaybackUi. onStop clears titleView and
     * seekBar so they are found again on the next start.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;

    /**
     * Identity of this screen's playlist, used by both PlaylistExpander paths. The file names
     * derive from AUDIO_ID and become Audio589662_playlist.json and Audio589662_cache.dat.
     */
    private static final String PLAYLIST_ID = "Audio589662/playlist_18";
    private static final String AUDIO_ID = "Audio589662";
    private static final String PLAYLIST_FILE_NAME = AUDIO_ID + "_playlist.json";
    private static final String CACHE_FILE_NAME = AUDIO_ID + "_cache.dat";

    /**
     * The mode preferences live in the file named PREFS_NAME, which getSharedPreferences shares
     * with any code that opens the same name. The list position and player state go to
     * getPreferences instead.
     */
    private static final String PREFS_NAME = "com.SylaTia.AudioActivity";
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    private static final String PREF_LIST_INDEX = "listIndex";
    private static final String PREF_PLAYER_STATE = "playerState";
    private static final String PREF_CURRENT_TRACK = "currentTrack";

    /**
     * Built from AUDIO_ID, for example
     * "com.SylaTia.Audio589662.PlaylistManager.action.LOAD". The broadcast constants
     * below are the same values registered in onStart and compared in PlaylistManagerReceiver.
     */
    private static final String LOAD_ACTION = "com.SylaTia." + AUDIO_ID + ".PlaylistManager.action.LOAD";
    private static final String SAVE_ACTION = "com.SylaTia." + AUDIO_ID + ".PlaylistManager.action.SAVE";
    private static final String EXPAND_ACTION = "com.SylaTia." + AUDIO_ID + ".PlaylistManager.action.EXPAND";

    private static final String PLAYLIST_LOADED_ACTION = "com.SylaTia." + AUDIO_ID + ".PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED_ACTION = "com.SylaTia." + AUDIO_ID + ".PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_EXPANDED_ACTION = "com.SylaTia." + AUDIO_ID + ".PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_SAVED_ACTION = "com.SylaTia." + AUDIO_ID + ".PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ERROR_ACTION = "com.SylaTia." + AUDIO_ID + ".PlaylistManager.broadcast.ERROR";

    private static final String RINGTONE_SET_ACTION = "com.SylaTia.SetRingtoneService.RINGTONE_SET";
    private static final String RINGTONE_ERROR_ACTION = "com.SylaTia.SetRingtoneService.ERROR";

    /**
     * Extra names understood by the playlist manager and the ringtone service. They carry resource
     * array ids, the playlist file name, a maximum age in milliseconds, the save-after-expanding
     * flag and the ringtone type.
     */
    private static final String RESPONSE_STATUS = "com.SylaTia.PlaylistManager.extra.STATUS";
    private static final String FILES_RESOURCE_ID = "com.SylaTia.PlaylistManager.extra.FILES_RES_ID";
    private static final String TITLES_RESOURCE_ID = "com.SylaTia.PlaylistManager.extra.TITLES_RES_ID";
    private static final String DESCRIPTIONS_RESOURCE_ID = "com.SylaTia.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String TRACK_TYPES_RESOURCE_ID = "com.SylaTia.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String FILENAME_PARAM = "com.SylaTia.PlaylistManager.extra.FILENAME";
    private static final String MAX_AGE_MILLISECS = "com.SylaTia.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String DEFERRED_SAVE_INTENT = "com.SylaTia.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String RINGTONE_TYPE = "com.SylaTia.SetRingtoneService.RINGTONE_TYPE";

    private static final String MATERIAL = "material";

    /**
     * If true, the first track is played once the playlist and the service are ready.
     */
    private boolean refreshPending;

    /**
     * If true, the playlist is expanded and saved by the playlist manager.
     */
    private boolean playlistExpandable;

    /**
     * Track to play when the activity is created.
     */
    private int autoPlayTrack = -1;

    /**
     * One ParentChecker is shared by all instances. isParentReachable queries it with the MATERIAL
     * tag.
     */
    private static AndromoActivity.ParentChecker activityHelper = new AndromoActivity.ParentChecker();

    /**
     * Get event name for analytics.
     *
     * @return The event name.
     */
    private static String getEventName()
    {
        // Always yields audio_event.
        return "Audio".toLowerCase() + "_event"; //$NON-NLS-1$
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // On return from the system write-settings screen the result code is not used, and the
        // permission is checked directly. If it was granted, the flow moves on to the storage
        // permission step with the saved request code and track index. Otherwise the pending
        // request is dropped. Since both fields are saved in the bundle, this also works if the
        // activity was recreated while the settings screen was open.
        if (requestCode == MANAGE_WRITE_SETTINGS_REQUEST)
        {
            // Returning from the write settings screen; check if permission was granted.
            if (canWriteSettings())
            {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1)
                {
                    requestSoundPermission(pendingRequestCode, pendingTrackIndex);
                }
            }
            else
            {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View view)
    {
        if (view == null)
        {
            return;
        }

        // Views are matched by id, so one handler serves the play, pause, prev, next, shuffle and
        // repeat buttons registered in onCreate, plus any view with the stop id.
        int id = view.getId();
        if (id == R.id.play)
        {
            // Play always hands this activity's playlist to the service first, taking over
            // playback even if the service was playing another list. It resumes at the playlist's
            // current index, or 0 when there is no playlist.
            if (this.audioService != null)
            {
                this.audioService.setPlaylist(this.playlist);
                this.audioService.retryCount = 0;
                Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                intent.putExtra("com.SylaTia.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                intent.putExtra("com.SylaTia.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause)
        {
            if (this.audioService != null)
            {
                startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
            }
        }
        else if (id == R.id.stop)
        {
            if (this.audioService != null)
            {
                startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
            }
        }
        else if (id == R.id.prev)
        {
            // When the service plays this playlist, the service changes track itself. Otherwise
            // only the local current index moves and the list is redrawn, so the next play starts
            // from the new index without starting sound now.
            if (isPlayingPlaylist())
            {
                startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                return;
            }

            if (this.playlist != null)
            {
                this.playlist.previous();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else if (id == R.id.next)
        {
            if (isPlayingPlaylist())
            {
                startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                return;
            }

            if (this.playlist != null)
            {
                this.playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else if (id == R.id.indicator_shuffle)
        {
            // Toggle: SEQUENTIAL becomes SHUFFLE, and SHUFFLE or any other mode becomes
            // SEQUENTIAL. The mode is read from preferences, so the toggle continues from the last
            // saved value after a restart.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                return;
            }

            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
        else if (id == R.id.indicator_repeat)
        {
            // Cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast naming the
            // new mode. Any other value is left unchanged.
            switch (getRepeatMode())
            {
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
    public boolean onOptionsItemSelected(MenuItem item)
    {
        Playlist.RepeatMode repeatMode;
        Playlist.ShuffleMode shuffleMode;

        // consumed decides whether super also sees the item. It stays true for items fully handled
        // here. It is set false for the shuffle entries, for repeat entries when there is no
        // playlist, and for unknown ids, so super.onOptionsItemSelected runs for those.
        boolean consumed = true;
        switch (item.getItemId())
        {
        case R.id.refresh:
            // The list position is saved before expanding, so refreshList can scroll back through
            // restoreListPosition once the new playlist arrives.
            saveListPosition();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            break;

        case R.id.stop:
            if (this.audioService != null)
            {
                startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
            }

            break;

        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            break;

        case R.id.shuffle_mode_on:
            shuffleMode = Playlist.ShuffleMode.SHUFFLE;
            setShuffleMode(shuffleMode, null);
            consumed = false;
            break;

        case R.id.shuffle_mode_off:
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            setShuffleMode(shuffleMode, null);
            consumed = false;
            break;

        case R.id.repeat_mode_off:
            if (this.playlist != null)
            {
                repeatMode = Playlist.RepeatMode.OFF;
                setRepeatMode(repeatMode, null);
                break;
            }

            consumed = false;
            break;

        case R.id.repeat_mode_all:
            if (this.playlist != null)
            {
                repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                setRepeatMode(repeatMode, null);
                break;
            }

            consumed = false;
            break;

        case R.id.repeat_mode_single:
            if (this.playlist != null)
            {
                repeatMode = Playlist.RepeatMode.ONE_TRACK;
                setRepeatMode(repeatMode, null);
                break;
            }

            consumed = false;
            break;

        case R.id.share:
            // Create share intent for track currently playing/paused.
            String text = "";
            // Prefers what the service is playing, from whichever playlist it comes. The
            // now-playing text is used unless it is empty or the no_track placeholder, and a
            // remote item's uri follows after a space. Example: text Song and remote uri
            // radio/a.mp3 give the listening_to string for Song followed by radio/a.mp3. Without a
            // prepared service, the playlist's current track is described. With nothing at all,
            // the app name is shared.
            if (this.audioService != null && this.audioService.isPrepared())
            {
                String playingText = this.audioService.getNowPlayingText();
                if (playingText != null && playingText.length() > 0 && !playingText.equals(getString(R.string.no_track)))
                {
                    text = getString(R.string.listening_to, playingText);
                }

                AudioItem currentItem = this.audioService.getCurrentItem();
                if (currentItem != null && currentItem.isRemote())
                {
                    if (text.length() > 0)
                    {
                        text += " ";
                    }

                    text += currentItem.uri;
                }
            }
            else if (this.playlist != null && this.playlist.getCurrentIndex() != -1)
            {
                AudioItem currentItem = this.playlist.getCurrentItem();
                text = describeTrack(currentItem);
            }

            if (text.length() == 0)
            {
                text = getString(R.string.listening_to, AppInfo.getAppName(this, this.themeColor));
            }

            // Create intent.
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, text);
            startActivity(intent);
            break;

        default:
            consumed = false;
            break;
        }

        return consumed || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // Entries from onCreateItemContextMenu carry the playlist position as item id and the
        // action as group id, so the item id is read as a position. An id of -1 goes straight to
        // the base class.
        int position = item.getItemId();
        boolean consumed = true;
        Intent intent;

        if (position != -1)
        {
            switch (item.getGroupId())
            {
            case ContextMenuId.TRACK_INFO:
                if (this.playlist != null)
                {
                    AudioItem selectedItem = this.playlist.getItem(position);
                    if (selectedItem != null)
                    {
                        this.pendingItem = selectedItem;
                        // Only the item is stored here. The lookup itself starts when
                        // onPrepareDialog prepares the progress dialog.
                        showDialog(DIALOG_GETTING_METADATA);
                    }
                }

                break;

            case ContextMenuId.PLAY_TRACK:
            case ContextMenuId.RESUME_TRACK:
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                break;

            case ContextMenuId.PAUSE_TRACK:
                // Pause and stop act only on the row the service is currently playing from this
                // playlist. For any other row the choice does nothing.
                if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position))
                {
                    this.audioService.retryCount = 0;
                    this.audioService.setAutoResume(false);

                    intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    startService(intent);
                }

                break;

            case ContextMenuId.STOP_TRACK:
                if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position))
                {
                    this.audioService.retryCount = 0;
                    this.audioService.setAutoResume(false);

                    intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    startService(intent);
                }

                break;

            // Rewinding the playing row seeks to 0 and also zeroes its saved cache position. Any
            // other row only has its saved cache position reset, which needs a bound cache
            // service. The list is redrawn only when something changed.
            case ContextMenuId.REWIND_TRACK:
                if (this.audioService != null && this.playlist != null)
                {
                    boolean changed = false;

                    if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position))
                    {
                        this.audioService.retryCount = 0;
                        this.audioService.setAutoResume(false);
                        this.audioService.seekTo(0);

                        if (this.audioCacheService != null)
                        {
                            this.audioCacheService.setPosition(this.playlist.getUri(position), 0);
                        }

                        changed = true;
                    }
                    else if (this.audioCacheService != null)
                    {
                        this.audioCacheService.setPosition(this.playlist.getUri(position), 0);
                        changed = true;
                    }

                    if (changed)
                    {
                        RecyclerView.Adapter p = this.recyclerView.getAdapter();
                        if (p != null)
                        {
                            p.notifyDataSetChanged();
                        }
                    }
                }

                break;

            case ContextMenuId.CANCEL_DOWNLOAD:
                if (this.playlist != null && this.audioCacheService != null)
                {
                    AudioItem selectedItem = this.playlist.getItem(position);
                    if (selectedItem != null)
                    {
                        this.audioCacheService.cancelDownload(selectedItem.uri);
                    }
                }

                break;

            case ContextMenuId.DELETE_FROM_CACHE:
                if (this.playlist != null)
                {
                    AudioItem selectedItem = this.playlist.getItem(position);
                    if (selectedItem != null)
                    {
                        // Without a bound cache service the request is sent as an intent, so
                        // AudioCacheService handles it once started. When bound, the service
                        // method is called directly.
                        if (this.audioCacheService == null)
                        {
                            intent = new Intent("com.SylaTia.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.SylaTia.extra.FROM_URI", selectedItem.uri);
                            startService(intent);
                        }
                        else
                        {
                            this.audioCacheService.delete(selectedItem.uri);
                        }
                    }
                }

                break;

            case ContextMenuId.DOWNLOAD:
                if (this.playlist != null)
                {
                    AudioItem selectedItem = this.playlist.getItem(position);
                    // Only remote, cacheable, non-live items are downloaded, matching the
                    // condition under which onCreateItemContextMenu offered the entry.
                    if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.type.isLiveStream())
                    {
                        if (this.audioCacheService == null)
                        {
                            intent = new Intent("com.SylaTia.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.SylaTia.extra.FROM_URI", selectedItem.uri);
                            intent.putExtra("com.SylaTia.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                        else
                        {
                            this.audioCacheService.download(selectedItem.uri);
                        }
                    }
                }

                break;

            case ContextMenuId.PLAY_AUDIO_TRACK:
                if (this.playlist != null)
                {
                    AudioItem selectedItem = this.playlist.getItem(position);
                    if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.type.isLiveStream())
                    {
                        // Two separate IdGenerator ids are used: this one for the play
                        // PendingIntent and another for the playlist load PendingIntent.
                        // PendingIntent.getService with flags 0 returns an existing match, and
                        // intents that differ only in extras count as equal, so a shared request
                        // code would hand back an older intent carrying its old extras.
                        int requestCode = IdGenerator.next();

                        // Create intent to play track.
                        Playlist currentPlaylist = this.playlist;
                        String title = selectedItem.title;
                        // The play intent carries the track index, playlist id, manager action
                        // prefix and title, plus a nested PendingIntent that loads
                        // PLAYLIST_FILE_NAME. Playback can therefore be started from this intent
                        // alone, without this activity's fields.
                        Intent playIntent = new Intent("com.SylaTia.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.SylaTia.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.SylaTia.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null)
                        {
                            playIntent.putExtra("com.SylaTia.extra.PLAYLIST_ID", currentPlaylist.id);
                        }

                        playIntent.putExtra("com.SylaTia.extra.PLAYLIST_MANAGER_PREFIX", Audio589662_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty())
                        {
                            playIntent.putExtra("com.SylaTia.extra.TITLE", title);
                        }

                        // Create intent to load playlist if it is rebuilt.
                        intent = Audio589662_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE_NAME);
                        playIntent.putExtra("com.SylaTia.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), intent, 0));

                        // Create a pending intent for use by the download task.
                        PendingIntent playPendingIntent = PendingIntent.getService
                                (this, requestCode, playIntent, 0);

                        if (playPendingIntent != null)
                        {
                            // Both branches pass playPendingIntent: the bound path through
                            // download(), the unbound path through the AUTOPLAY_INTENT extra with
                            // AUTOPLAY set to true.
                            if (this.audioCacheService != null)
                            {
                                this.audioCacheService.download(selectedItem.uri, false, true, playPendingIntent);
                            }
                            else
                            {
                                intent = new Intent("com.SylaTia.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.SylaTia.extra.FROM_URI", selectedItem.uri);
                                intent.putExtra("com.SylaTia.extra.AUTOPLAY", true);
                                intent.putExtra("com.SylaTia.extra.AUTOPLAY_INTENT", playPendingIntent);
                                startService(intent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }

                break;

            case ContextMenuId.SET_AS_RINGTONE:
                // Each sound type follows the same two-step flow. WRITE_SETTINGS comes first, and
                // it is checked only from API level M (see canWriteSettings). Storage permission
                // follows in requestSoundPermission. At the end the request code picks the
                // RingtoneManager type.
                if (this.ringtoneAllowed)
                {
                    if (canWriteSettings())
                    {
                        requestSoundPermission(REQUEST_RINGTONE, position);
                    }
                    else
                    {
                        requestWriteSettingsPermission(REQUEST_RINGTONE, position);
                    }
                }

                break;

            case ContextMenuId.SET_AS_NOTIFICATION_SOUND:
                if (this.notificationAllowed)
                {
                    if (canWriteSettings())
                    {
                        requestSoundPermission(REQUEST_NOTIFICATION_SOUND, position);
                    }
                    else
                    {
                        requestWriteSettingsPermission(REQUEST_NOTIFICATION_SOUND, position);
                    }
                }

                break;

            case ContextMenuId.SET_AS_ALARM_SOUND:
                if (this.alarmAllowed)
                {
                    if (canWriteSettings())
                    {
                        requestSoundPermission(REQUEST_ALARM_SOUND, position);
                    }
                    else
                    {
                        requestWriteSettingsPermission(REQUEST_ALARM_SOUND, position);
                    }
                }

                break;

            case ContextMenuId.SHARE:
                if (this.shareAllowed)
                {
                    // Shares the chosen row's description rather than the playing track. A null
                    // playlist or a missing item shows an error toast, and no share activity is
                    // started.
                    String shareText = "";
                    intent = null;

                    // Get info on the item clicked.
                    if (this.playlist != null)
                    {
                        AudioItem selectedItem = this.playlist.getItem(position);
                        if (selectedItem != null)
                        {
                            shareText = describeTrack(selectedItem);
                            if (shareText.length() == 0)
                            {
                                shareText = getString(R.string.listening_to, AppInfo.getAppName(this, this.themeColor));
                            }

                            // Create intent.
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null)
                    {
                        startActivity(intent);
                    }
                }

                break;

            default:
                consumed = super.onContextItemSelected(item);
                break;
            }
        }
        else
        {
            consumed = super.onContextItemSelected(item);
        }

        return consumed;
    }

    /**
     * @param type RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM.
     * @return a label based on the specified type of ringtone.
     */
    private String getTypeLabel(int type)
    {
        // Any type other than the three RingtoneManager constants throws IllegalArgumentException.
        // setRingtone is called only with those three.
        int labelId = 0;
        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                labelId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                labelId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                labelId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(labelId);
    }

    /**
     * Sets the audio item at a position as a ringtone.
     *
     * @param position The position in the playlist of the track to set as ringtone.
     * @param type     RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM.
     */
    private void setRingtone(int position, int type)
    {
        // Checks, in this order: mounted external storage, a playlist, a valid index, a non-live
        // item, and telephony for TYPE_RINGTONE only. Each failure shows its own toast. On success
        // the item, the playlist folder and the type are handed to SetRingtoneService, whose
        // broadcast reaches SetRingtoneReceiver.
        if (isExternalStorageMounted())
        {
            if (this.playlist != null)
            {
                AudioItem selectedItem = this.playlist.isValidIndex(position) ? this.playlist.getItem(position) : null;
                if (selectedItem != null)
                {
                    // Can't set live streams.
                    if (selectedItem.type.isLiveStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(type)), Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Don't allow ringtone to be set on devices that can't make phone calls.
                    if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.SylaTia.SetRingtoneService.AUDIO_ITEM", selectedItem);
                    intent.putExtra("com.SylaTia.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra(RINGTONE_TYPE, type);
                    startService(intent);
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)), Toast.LENGTH_LONG).show();
        }
    }

    private void setTrackTitle(String title)
    {
        // statusText is updated even when the view is missing, so the bundle and the later
        // no_track checks still see the latest title.
        this.statusText = title;
        if (this.titleView == null)
        {
            this.titleView = (TextView) findViewById(R.id.track_title);
        }

        if (this.titleView != null)
        {
            this.titleView.setText(title);
        }
    }

    private void stopBlinking()
    {
        // Acts only once currentTimeView has been looked up. Forcing it VISIBLE undoes a blink
        // that stopped on the hidden phase.
        if (this.blinker != null && this.currentTimeView != null)
        {
            this.blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void setCurrentTime(String time)
    {
        if (this.currentTimeView == null)
        {
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (this.currentTimeView != null)
        {
            this.currentTimeView.setText(time);
        }
    }

    private void setTotalTime(String time)
    {
        if (this.totalTimeView == null)
        {
            this.totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (this.totalTimeView != null)
        {
            this.totalTimeView.setText(time);
        }
    }

    /**
     * Start a service to expand the playlist from resources.
     */
    private void expandPlaylist()
    {
        // Before the service starts, the manager receives a track-less PlaylistExpander result
        // through setCurrentPlaylist, carrying this list's id, source, modes and owner. The tracks
        // come from the four resource array ids in the extras. Completion arrives as
        // PLAYLIST_EXPANDED_ACTION, or as ERROR_ACTION with status ERROR_EXPANDING, and both hide
        // the refresh progress shown here.
        Intent playlistExpandIntent = new Intent(EXPAND_ACTION, null, getApplicationContext(), Audio589662_PlaylistManager.class);

        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.id = PLAYLIST_ID;
        playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = getRepeatMode();
        playlistExpander.ownerClassName = getClass().getName();
        Audio589662_PlaylistManager.setCurrentPlaylist(playlistExpander.build());

        // Set intent extras.
        playlistExpandIntent.putExtra(FILES_RESOURCE_ID, R.array.Audio589662_track_files);
        playlistExpandIntent.putExtra(TITLES_RESOURCE_ID, R.array.Audio589662_track_titles);
        playlistExpandIntent.putExtra(DESCRIPTIONS_RESOURCE_ID, R.array.Audio589662_track_descriptions);
        playlistExpandIntent.putExtra(TRACK_TYPES_RESOURCE_ID, R.array.Audio589662_track_types);
        playlistExpandIntent.putExtra(FILENAME_PARAM, PLAYLIST_FILE_NAME);
        // The save-after-expanding extra is set to true, and the playlist manager interprets it.
        playlistExpandIntent.putExtra(DEFERRED_SAVE_INTENT, true);

        startService(playlistExpandIntent);
        showRefreshButton();
    }

    /**
     * Build or rebuild list.
     */
    private void refreshList()
    {
        // Builds the adapter on the first call, passing this activity as context and as both
        // listeners. Later calls only swap the playlist, so the adapter's cache service and the
        // scroll state are kept.
        if (this.recyclerView == null)
        {
            return;
        }

        // Update the list adapter.
        if (this.recyclerView.getAdapter() == null)
        {
            // The adapter receives the cache service here too, which may still be null. The cache
            // connection hands it over again once bound.
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio589662));
            ((PlaylistAdapter) this.recyclerView.getAdapter()).setCacheService(this.audioCacheService);
        }
        else
        {
            PlaylistAdapter p = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (p != null)
            {
                p.setPlaylist(this.playlist);
            }
        }

        // Set saved scroll position.
        restoreListPosition();

        if (this.playlist == null)
        {
            return;
        }

        // Autoplay starts only if the service is stopped, or paused on a different playlist. A
        // service that is playing, or paused on this same playlist, keeps going, and the request
        // is discarded either way. With no service bound yet nothing is cleared, so
        // onServiceConnected handles the request later.
        boolean playIntentPlaylist;
        if (this.audioService != null)
        {
            if (this.autoPlayTrack >= 0)
            {
                playIntentPlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !playIntentPlaylist))
                {
                    playTrack(this.autoPlayTrack);
                }

                this.autoPlayTrack = -1;
            }
            else if (this.refreshPending)
            {
                playIntentPlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !playIntentPlaylist))
                {
                    playTrack(0);
                }
            }
            else
            {
                return;
            }

            this.refreshPending = false;
        }
    }

    /**
     * Hands the new playlist to the service, keeping the service's current track and state
     * when it plays a matching playlist.
     *
     * @param newPlaylist The new playlist.
     */
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // Hands newPlaylist to the service while keeping the service's current track. By the time
        // the receiver calls this, this.playlist already refers to newPlaylist. So
        // matches(this.playlist) is true only when the service already holds the new list,
        // and in that case the index copy is skipped. When the service holds a different instance
        // that does not match newPlaylist, the method returns without calling setPlaylist, and the
        // service keeps playing its own list. When the service has no playlist at all, newPlaylist
        // is handed over with no index or state copied.
        if (this.audioService == null || newPlaylist == null)
        {
            return;
        }

        Playlist servicePlaylist = this.audioService.getPlaylist();
        if (servicePlaylist != null)
        {
            Playlist.sync();

            if (!servicePlaylist.matches(this.playlist))
            {
                if (!servicePlaylist.isSamePlaylist(newPlaylist))
                {
                    return;
                }

                // Example: the service was on index 3 of its list, but the item at 3 no longer
                // equals its current item. The item is looked up in newPlaylist, found at 5, and 5
                // becomes the current index. If neither the item nor its uri is found, -1 fails
                // isValidIndex and the new list keeps its own index.
                int currentIndex = servicePlaylist.getCurrentIndex();
                if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), this.audioService.getCurrentItem()))
                {
                    AudioItem item = this.audioService.getCurrentItem();
                    if (item != null)
                    {
                        currentIndex = newPlaylist.indexOf(item);
                        if (currentIndex == -1)
                        {
                            // If the old item isn't in the new list, try to find one with the same URI.
                            currentIndex = newPlaylist.indexOfUri(item.uri);
                        }
                    }
                    else
                    {
                        currentIndex = -1;
                    }
                }

                if (newPlaylist.isValidIndex(currentIndex))
                {
                    newPlaylist.setCurrentIndex(currentIndex);
                }
            }

            // The service's playback state is copied in both remaining cases: the service list
            // matches this.playlist, or it is the same playlist by isSamePlaylist.
            newPlaylist.playerState = this.audioService.getState();
        }

        this.audioService.setPlaylist(newPlaylist);
        this.audioService.retryCount = 0;
    }

    /**
     * Save the current playlist.
     */
    private void savePlaylist()
    {
        // The playlist is handed over through the manager's setCurrentPlaylist rather than through
        // the intent. Only the file name travels as an extra.
        Intent playlistSaveIntent = new Intent(SAVE_ACTION, null, this, Audio589662_PlaylistManager.class);
        playlistSaveIntent.putExtra(FILENAME_PARAM, PLAYLIST_FILE_NAME);
        Audio589662_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(playlistSaveIntent);
    }

    /**
     * Getter for the audio shared preferences.
     *
     * @return The preferences.
     */
    private SharedPreferences getPrefs()
    {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return prefs;
    }

    private void showRefreshButton()
    {
        // Expanding the refresh item's action view shows the progress. Without a menu item yet,
        // the request is only recorded and applied in onCreateOptionsMenu.
        if (this.refreshMenuItem != null)
        {
            MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.startProgressWhenActionReady = false;
        }
        else
        {
            this.startProgressWhenActionReady = true;
        }
    }

    private void hideRefreshButton()
    {
        // The pending flag is cleared even when the item is missing, so a menu created afterwards
        // does not show progress for an expand that has already ended.
        if (this.refreshMenuItem != null)
        {
            MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }

        this.startProgressWhenActionReady = false;
    }

    /**
     * Checks whether the device can make phone calls.
     *
     * @return true if there is no telephony manager or the device has a phone type.
     */
    private boolean hasTelephony()
    {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted()
    {
        // Only MEDIA_MOUNTED counts. Storage mounted read-only fails this check, so setRingtone
        // refuses in that case.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Checks if a cached file exists.
     *
     * @param fileName The cached file name.
     * @return true if the cache service is connected and the file exists.
     */
    private boolean hasCachedFile(String fileName)
    {
        // Also called from the cache sync task's worker thread. It builds the path from the
        // service's directory and the file name and checks that the file exists, and a null or
        // empty name yields false.
        return this.audioCacheService != null && fileName != null && fileName.length() > 0 && new File(this.audioCacheService.getDirectory(), fileName).exists();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // onCreate runs in this order: base setup, controls stub, button listeners, list view,
        // saved state, intent extras, and then playlist loading. The order matters because
        // refreshList needs recyclerView and the restored fields.
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio589662_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated root's own id unchanged. If inflation returns null, the
            // stub is hidden.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();

            if (inflated == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        this.playButton = (ImageButton) findViewById(R.id.play);
        if (this.playButton != null)
        {
            this.playButton.setOnClickListener(this);
        }

        this.pauseButton = (ImageButton) findViewById(R.id.pause);
        if (this.pauseButton != null)
        {
            this.pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null)
        {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null)
        {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
        {
            repeatButton.setOnClickListener(this);
        }

        // Set view from list.
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Tells RecyclerView that adapter changes do not change its own size, so item updates do
        // not relayout the parent.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);

        // -1 marks the theme as not resolved yet.
        if (this.themeColor == -1)
        {
            this.themeColor = AppInfo.getThemeId(this);
        }

        // Read saved state.
        boolean restoringTrackInfo;
        if (savedInstanceState != null)
        {
            // restoringTrackInfo becomes true when the info dialog was showing or a lookup was
            // pending. It then chooses a zero maximum age for the saved playlist.
            restoringTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);
            this.showingTrackInfo = restoringTrackInfo;
            this.lastFailedUrl = savedInstanceState.getString(LAST_BAD7_HTML_KEY);
            this.pendingItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO_KEY);
            if (this.pendingItem != null)
            {
                restoringTrackInfo = true;
            }

            this.trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
            this.trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
            this.trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
            this.trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
            this.trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
            this.trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
            this.trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y_KEY, 0);

            // Provide some status until initial playlist loaded.
            this.statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
            if (this.statusText != null)
            {
                setTrackTitle(this.statusText);
            }

            this.startProgressWhenActionReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY_KEY);
            this.refreshNeeded = savedInstanceState.getBoolean(NEED_REFRESH_ACTION_KEY);
            this.playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE_KEY);
            this.pendingRequestCode = savedInstanceState.getInt(PENDING_REQUEST_CODE_KEY, -1);
            this.pendingTrackIndex = savedInstanceState.getInt(PENDING_RINGTONE_TYPE_KEY, -1);
        }
        else
        {
            restoringTrackInfo = false;
        }

        // Get intent params.
        Intent i = getIntent();
        // Intent extras are read only on a fresh start. After recreation autoPlayTrack stays -1,
        // so a rotation does not restart a track.
        if (i != null && savedInstanceState == null)
        {
            // Set track to autoPlay.
            this.autoPlayTrack = i.getIntExtra(AUTOPLAY_TRACK_INTENT_KEY, -1);
            i.getBooleanExtra(FROM_NOTIFICATION_INTENT_KEY, false);
        }

        this.refreshPending = false;
        // While the manager is already loading or expanding, no new request is sent. The result
        // broadcast reaches this instance through the receiver registered in onStart.
        if (!Audio589662_PlaylistManager.isLoadingOrExpanding(this))
        {
            this.playlistExpandable = Playlist.isExpandable
                    (this, R.array.Audio589662_track_types, R.array.Audio589662_track_files);
            // An expandable playlist is loaded asynchronously through the manager, and a failed
            // load falls back to expanding. Otherwise the tracks come straight from the resource
            // arrays and the list is built at once.
            if (this.playlistExpandable)
            {
                this.refreshNeeded = true;

                // Accept a saved playlist up to a day old unless track info is being restored.
                long maxAgeMillis = !this.showingTrackInfo && !restoringTrackInfo ? 24 * 3600 * 1000L : 0L;
                // 24 * 3600 * 1000 gives 86,400,000 ms. The playlist manager decides what a zero
                // age means.
                loadPlaylist(maxAgeMillis);
            }
            else
            {
                // If we're not expandable, just build the playlist in memory and use that.
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.id = PLAYLIST_ID;
                Playlist.PlaylistExpander resourceExpander = playlistExpander.addTracks
                        (
                            this,
                            R.array.Audio589662_track_files,
                            R.array.Audio589662_track_titles,
                            R.array.Audio589662_track_descriptions,
                            R.array.Audio589662_track_types
                        );
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.ownerClassName = getClass().getName();
                this.playlist = resourceExpander.build();
                refreshList();
            }
        }
        else
        {
            // With no bundle to supply these flags they are recomputed here. After recreation the
            // saved values are kept.
            if (savedInstanceState == null)
            {
                this.playlistExpandable = Playlist.isExpandable
                        (this, R.array.Audio589662_track_types, R.array.Audio589662_track_files);
                this.refreshNeeded = this.playlistExpandable;
            }

            // If expanding, show refresh progress.
            if (Audio589662_PlaylistManager.isExpanding(this))
            {
                showRefreshButton();
            }
        }

        // While this screen is in front, the hardware volume keys adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        final WindowManager windowService = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowService.getDefaultDisplay();
        if (display != null)
        {
            // The rotation is read from the default display of the window service and stays -1
            // when no display is returned.
            this.displayRotation = display.getRotation();
        }

        // Apply default toolbar colors.
        applyToolbarColors(-1);
    }

    @Override
    protected void onToolbarSwatchReady(int primarySwatch, int accentSwatch)
    {
        // Set toolbar color.
        if (primarySwatch != -1)
        {
            // -1 is treated as no primary swatch, and the controls container then keeps its
            // background.
            this.toolbarColor = primarySwatch;
            LinearLayout toolbarContainer = (LinearLayout) findViewById(R.id.music_controls);
            if (toolbarContainer != null)
            {
                toolbarContainer.setBackgroundColor(this.toolbarColor);
            }
        }

        applyToolbarColors(accentSwatch);
    }

    /**
     * Sets the color for all the player controls.
     */
    private void applyToolbarColors(int newAccentColor)
    {
        // Use the toolbar theme's color unless a color is given.
        if (newAccentColor == -1)
        {
            // When the toolbar theme attribute is unset (themeId 0), accentColor keeps its
            // previous value.
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0)
            {
                accentColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeId));
            }
        }
        else
        {
            accentColor = newAccentColor;
        }

        // iconColor starts as accentColor and is replaced by the theme's secondary color only when
        // a toolbar theme exists. Shuffle and repeat use iconColor, and the other controls use
        // accentColor.
        iconColor = accentColor;
        int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0)
        {
            iconColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeId), accentColor);
        }

        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null)
        {
            playView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null)
        {
            pauseView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleTextView = (TextView) findViewById(R.id.track_title);
        if (titleTextView != null)
        {
            titleTextView.setTextColor(this.accentColor);
        }

        TextView currentTimeTextView = (TextView) findViewById(R.id.time_current);
        if (currentTimeTextView != null)
        {
            currentTimeTextView.setTextColor(this.accentColor);
        }

        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null)
        {
            prevView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null)
        {
            nextView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null)
        {
            shuffleView.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null)
        {
            repeatView.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeTextView = (TextView) findViewById(R.id.time_total);
        if (totalTimeTextView != null)
        {
            totalTimeTextView.setTextColor(this.accentColor);
        }
    }

    /**
     * Set the shuffle mode in the playlists, the UI icon, and shared preferences.
     *
     * @param shuffleMode
     *        The new shuffle mode.
     * @param message
     *        A toast message to show the user. It will not be shown if it is null or empty.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
    {
        // The activity's list gets the mode first and is shuffled for SHUFFLE. The service's list
        // is shuffled only when the activity has no list or hasSameOrder reports a different order
        // from the activity's. With SEQUENTIAL neither list is reordered, and only the mode field
        // changes. The mode is then stored so getShuffleMode finds it.
        if (this.playlist != null)
        {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                this.playlist.shuffle();
            }
        }

        Playlist sp = null;
        if (this.audioService != null)
        {
            sp = this.audioService.getPlaylist();
        }

        if (sp != null)
        {
            sp.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                // Playlist not being shared.
                if (this.playlist != null ? !sp.hasSameOrder(this.playlist) : true)
                {
                    sp.shuffle();
                }
            }
        }

        updateShuffleIcon(shuffleMode);

        // Save shuffle mode in shared preferences.
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(PREF_PLAYLIST_MODE, shuffleMode.name());
                editor.commit();
            }
        }

        // Pop up a toast notifying the user of what change has been made.
        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * Set the repeat mode in the service (if running), the UI icon, and shared preferences.
     *
     * @param repeatMode
     *        The new repeat mode.
     * @param message
     *        A toast message to show the user. It will not be shown if it is null or empty.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        // The service gets the mode through its own setter and the activity's list through its
        // field. Both happen before the icon and the preference, so getRepeatMode and the icon
        // agree afterwards.
        if (this.audioService != null)
        {
            this.audioService.setRepeatMode(repeatMode);
        }

        if (this.playlist != null)
        {
            this.playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        // Save repeat mode in shared preferences.
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(PREF_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }

        // Pop up a toast notifying the user of what change has been made.
        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // With showShareAction set, the share item is pinned to the action bar with its icon.
        // Otherwise the item is removed from the menu.
        if (this.showShareAction)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // Keep the refresh item only when the playlist can be refreshed.
        if (this.refreshNeeded)
        {
            // Keeping the item reference lets showRefreshButton expand it later. A progress
            // request made before the menu existed is applied now.
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenActionReady)
            {
                showRefreshButton();
            }
        }
        else
        {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Set correct item to checked.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null)
        {
            SubMenu shuffleSubMenu = shuffleItem.getSubMenu();
            if (shuffleSubMenu != null)
            {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int id = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem item = shuffleSubMenu.findItem(id);
                if (item != null)
                {
                    item.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null)
        {
            SubMenu repeatSubMenu = repeatItem.getSubMenu();
            if (repeatSubMenu != null)
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (repeatMode)
                {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }

                MenuItem item = repeatSubMenu.findItem(id);
                if (item != null)
                {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // The grant is read from the first result only, since a single permission is requested,
        // and an empty result array counts as denied. The pending state is cleared for every
        // request code, including codes passed to super.
        switch (requestCode)
        {
            case REQUEST_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    @Override
    public void onStop()
    {
        super.onStop();

        // Save the playlist if it is not currently being saved or expanded.
        if (this.playlistExpandable && !Audio589662_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }

        // Cancel any cache syncing.
        if (this.cacheSyncTask != null)
        {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        // Both flags are checked so that a bind still pending at stop is undone too. onStart
        // rebinds because both flags are false afterwards.
        if (this.serviceBound || this.bindRequested)
        {
            unbindService(this.serviceConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }

        if (this.cacheBound || this.cacheBindRequested)
        {
            unbindService(this.cacheConnection);
            this.cacheBound = false;
            this.cacheBindRequested = false;
        }

        // Unregister service receiver.
        if (this.audioServiceReceiver != null)
        {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        // Unregister set ringtone receiver.
        if (this.setRingtoneReceiver != null)
        {
            this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }

        // Unregister playlist manager receiver.
        if (this.playlistManagerReceiver != null)
        {
            this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }

        // Unregister cache service receiver.
        if (this.audioCacheServiceReceiver != null)
        {
            this.localBroadcastManager.unregisterReceiver(this.audioCacheServiceReceiver);
            this.audioCacheServiceReceiver = null;
        }

        // Cleanup.
        this.titleView = null;
        this.seekBar = null;
        hideRefreshButton();
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        // An expand that finished while the activity was stopped (status EXPANDED) is run again,
        // because its broadcast may have arrived while the receiver was unregistered. A SAVED
        // playlist is reloaded with the one-day limit of 86,400,000 ms. A playlist that is not
        // expandable lives in memory and needs nothing here.
        if (this.playlistExpandable)
        {
            AdManager.refresh();
            PlaylistStatus status = Audio589662_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }

            if (status == PlaylistStatus.SAVED)
            {
                // Load the saved playlist if it is less than a day old.
                loadPlaylist(24 * 3600 * 1000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // The pending track is saved as a Parcelable, so onCreate can tell that a lookup was
        // running.
        if (this.pendingItem != null)
        {
            outState.putParcelable(GETTING_TRACK_INFO_KEY, this.pendingItem);
        }

        outState.putString(LAST_BAD7_HTML_KEY, this.lastFailedUrl);
        outState.putBoolean(SHOWING_TRACK_INFO_KEY, this.showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing. Otherwise no
        // offset is written, and onCreate falls back to 0.
        if (this.showingTrackInfo && this.trackInfoView != null)
        {
            View sv = this.trackInfoView.findViewById(R.id.scrollview);
            if (sv != null)
            {
                this.trackInfoScrollY = sv.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y_KEY, this.trackInfoScrollY);
            }
        }

        outState.putString(TRACK_INFO_TITLE_KEY, this.trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM_KEY, this.trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST_KEY, this.trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR_KEY, this.trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST_KEY, this.trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION_KEY, this.trackInfoDescription);
        outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY_KEY, this.startProgressWhenActionReady);
        outState.putBoolean(NEED_REFRESH_ACTION_KEY, this.refreshNeeded);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE_KEY, this.playlistExpandable);
        outState.putString(STATUS_TEXT_KEY, this.statusText);
        outState.putInt(PENDING_REQUEST_CODE_KEY, this.pendingRequestCode);
        outState.putInt(PENDING_RINGTONE_TYPE_KEY, this.pendingTrackIndex);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        this.retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onStart()
    {
        super.onStart();

        this.playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the service if not already bound.
        if (!this.serviceBound && !this.bindRequested)
        {
            this.bindRequested = true;

            Intent bindIntent = new Intent("com.SylaTia.audio.action.START", null, this, AudioService.class);
            bindIntent.putExtra("com.SylaTia.extra.PLAYER_TYPE", 0);
            bindService(bindIntent, this.serviceConnection, Context.BIND_AUTO_CREATE);
        }

        // Bind to the cache service if not already bound.
        if (!this.cacheBound && !this.cacheBindRequested)
        {
            this.cacheBindRequested = true;
            bindService(new Intent("com.SylaTia.AudioCache.action.START", null, this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Create service receiver.
        if (this.audioServiceReceiver == null)
        {
            // Listens for the service's five broadcast actions with CATEGORY_DEFAULT. Delivery
            // goes through LocalBroadcastManager, so only senders in this process reach the
            // receiver.
            IntentFilter iFilter = new IntentFilter("com.SylaTia.broadcast.STATE_CHANGED");
            iFilter.addAction("com.SylaTia.broadcast.NOW_PLAYING_TEXT_CHANGED");
            iFilter.addAction("com.SylaTia.broadcast.POSITION_CHANGED");
            iFilter.addAction("com.SylaTia.broadcast.TRACK_CHANGED");
            iFilter.addAction("com.SylaTia.broadcast.ERROR");
            iFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null)
            {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, iFilter);
            }
        }

        // Create receiver for set ringtone results.
        if (this.setRingtoneReceiver == null)
        {
            IntentFilter iFilter = new IntentFilter(RINGTONE_SET_ACTION);
            iFilter.addAction(RINGTONE_ERROR_ACTION);
            iFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null)
            {
                this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, iFilter);
            }
        }

        // Create the playlist manager receiver.
        if (this.playlistManagerReceiver == null)
        {
            // Registers for the manager's five result actions, built from AUDIO_ID so they match
            // the names the receiver compares against.
            IntentFilter iFilter = new IntentFilter(PLAYLIST_LOADED_ACTION);
            iFilter.addAction(PLAYLIST_NOT_LOADED_ACTION);
            iFilter.addAction(PLAYLIST_SAVED_ACTION);
            iFilter.addAction(PLAYLIST_EXPANDED_ACTION);
            iFilter.addAction(ERROR_ACTION);
            iFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null)
            {
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, iFilter);
            }
        }

        // Create the cache service receiver.
        if (this.audioCacheServiceReceiver == null)
        {
            IntentFilter iFilter = new IntentFilter("com.SylaTia.AudioCache.broadcast.STATUS_CHANGE");
            iFilter.addAction("com.SylaTia.AudioCache.broadcast.LOADED");
            iFilter.addAction("com.SylaTia.AudioCache.broadcast.ERROR");
            iFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            this.localBroadcastManager.registerReceiver(this.audioCacheServiceReceiver, iFilter);
        }

        // Update UI.
        updatePlaybackUi();
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onPause()
    {
        super.onPause();
        saveListPosition();
        this.retainingConfig = false;
    }

    @Override
    public void onDestroy()
    {
        // If the trackInfoTask is running, cancel it.
        if (this.trackInfoTask != null)
        {
            // The running info task is cancelled and the pending track dropped. audioService is
            // nulled and the blinker stopped, so later callbacks find no service and the time view
            // stops toggling.
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }

        this.pendingItem = null;
        this.audioService = null;
        this.blinker.stop();

        super.onDestroy();
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;

        // Managed dialogs: onCreateDialog runs once per id until removeDialog, and onPrepareDialog
        // runs on every showDialog. The progress dialog is always removed rather than only
        // dismissed, so the next lookup builds a new one.
        switch (id)
        {
            case DIALOG_TRACK_INFO:
            {
                // The inflated layout is kept in trackInfoView so onPrepareDialog and
                // onSaveInstanceState can reach its rows and its scroll view.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                Audio589662.this.showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                Audio589662.this.showingTrackInfo = false;
                            }
                        })
                        .create();
            }

            break;

            case DIALOG_GETTING_METADATA:
            {
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Cancelling the progress dialog, for example with the back key, cancels a
                        // running lookup, drops pendingItem and removes the dialog so it is
                        // rebuilt next time.
                        if (Audio589662.this.trackInfoTask != null)
                        {
                            Audio589662.this.trackInfoTask.cancel(true);
                            Audio589662.this.trackInfoTask = null;
                            Audio589662.this.pendingItem = null;
                            removeDialog(DIALOG_GETTING_METADATA);
                        }
                    }
                });
            }

            break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case DIALOG_TRACK_INFO:
            {
                // Fills the reused dialog from the trackInfo fields. Each row (artist, album,
                // year, shoutcast, description) is shown with its heading and separator line when
                // its text is non-empty, and hidden completely when it is empty, so no row keeps
                // text from a previous track. An empty title shows the track_has_no_title string.
                if (!this.showingTrackInfo || this.trackInfoView == null)
                {
                    break;
                }

                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null)
                {
                    String titleText = this.trackInfoTitle;
                    if (titleText == null || titleText.length() <= 0)
                    {
                        titleText = getString(R.string.track_has_no_title);
                    }

                    titleView.setText(titleText);
                }

                TextView artistView = null;
                View artistLabelView = null;
                View artistFillerView = trackInfoView.findViewById(R.id.artist_line);
                String artistText = this.trackInfoArtist;
                if (artistText != null && artistText.length() > 0)
                {
                    artistLabelView = this.trackInfoView.findViewById(R.id.artist_heading);
                    if (artistLabelView != null)
                    {
                        artistLabelView.setVisibility(View.VISIBLE);
                    }

                    if (artistFillerView != null)
                    {
                        artistFillerView.setVisibility(View.VISIBLE);
                    }

                    artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (artistView != null)
                    {
                        artistView.setText(artistText);
                        artistView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    artistLabelView = this.trackInfoView.findViewById(R.id.artist_heading);
                    if (artistLabelView != null)
                    {
                        artistLabelView.setVisibility(View.GONE);
                    }

                    if (artistFillerView != null)
                    {
                        artistFillerView.setVisibility(View.GONE);
                    }

                    artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (artistView != null)
                    {
                        artistView.setVisibility(View.GONE);
                    }
                }

                TextView albumView = null;
                View albumLabelView = null;
                View albumFillerView = trackInfoView.findViewById(R.id.album_line);
                String albumText = this.trackInfoAlbum;
                if (albumText != null && albumText.length() > 0)
                {
                    albumLabelView = this.trackInfoView.findViewById(R.id.album_heading);
                    if (albumLabelView != null)
                    {
                        albumLabelView.setVisibility(View.VISIBLE);
                    }

                    if (albumFillerView != null)
                    {
                        albumFillerView.setVisibility(View.VISIBLE);
                    }

                    albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (albumView != null)
                    {
                        albumView.setText(albumText);
                        albumView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    albumLabelView = this.trackInfoView.findViewById(R.id.album_heading);
                    if (albumLabelView != null)
                    {
                        albumLabelView.setVisibility(View.GONE);
                    }

                    if (albumFillerView != null)
                    {
                        albumFillerView.setVisibility(View.GONE);
                    }

                    albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (albumView != null)
                    {
                        albumView.setVisibility(View.GONE);
                    }
                }

                TextView yearView = null;
                View yearLabelView = null;
                View yearFillerView = trackInfoView.findViewById(R.id.year_line);
                String yearText = this.trackInfoYear;
                if (yearText != null && yearText.length() > 0)
                {
                    yearLabelView = this.trackInfoView.findViewById(R.id.year_heading);
                    if (yearLabelView != null)
                    {
                        yearLabelView.setVisibility(View.VISIBLE);
                    }

                    if (yearFillerView != null)
                    {
                        yearFillerView.setVisibility(View.VISIBLE);
                    }

                    yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (yearView != null)
                    {
                        yearView.setText(yearText);
                        yearView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    yearLabelView = this.trackInfoView.findViewById(R.id.year_heading);
                    if (yearLabelView != null)
                    {
                        yearLabelView.setVisibility(View.GONE);
                    }

                    if (yearFillerView != null)
                    {
                        yearFillerView.setVisibility(View.GONE);
                    }

                    yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (yearView != null)
                    {
                        yearView.setVisibility(View.GONE);
                    }
                }

                // The shoutcast row holds the status block built in showTrackInfoDialog. It is
                // empty whenever the lookup returned the empty result.
                TextView shoutcastView = null;
                View shoutcastLabelView = null;
                View shoutcastFillerView = trackInfoView.findViewById(R.id.shoutcast_line);
                String shoutcastText = this.trackInfoShoutcast;
                if (shoutcastText != null && shoutcastText.length() > 0)
                {
                    shoutcastLabelView = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                    if (shoutcastLabelView != null)
                    {
                        shoutcastLabelView.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastFillerView != null)
                    {
                        shoutcastFillerView.setVisibility(View.VISIBLE);
                    }

                    shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (shoutcastView != null)
                    {
                        shoutcastView.setText(shoutcastText);
                        shoutcastView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    shoutcastLabelView = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                    if (shoutcastLabelView != null)
                    {
                        shoutcastLabelView.setVisibility(View.GONE);
                    }

                    if (shoutcastFillerView != null)
                    {
                        shoutcastFillerView.setVisibility(View.GONE);
                    }

                    shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (shoutcastView != null)
                    {
                        shoutcastView.setVisibility(View.GONE);
                    }
                }

                TextView descriptionView = null;
                View descriptionLabelView = null;
                View descriptionFillerView = trackInfoView.findViewById(R.id.description_line);
                String descriptionText = this.trackInfoDescription;
                if (descriptionText != null && descriptionText.length() > 0)
                {
                    descriptionLabelView = this.trackInfoView.findViewById(R.id.description_heading);
                    if (descriptionLabelView != null)
                    {
                        descriptionLabelView.setVisibility(View.VISIBLE);
                    }

                    if (descriptionFillerView != null)
                    {
                        descriptionFillerView.setVisibility(View.VISIBLE);
                    }

                    descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (descriptionView != null)
                    {
                        descriptionView.setText(descriptionText);
                        descriptionView.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the dialog has been laid out,
                        // restoring trackInfoScrollY, which is 0 for a new track or the saved
                        // offset after recreation.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    scrollView.scrollTo(0, Audio589662.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    descriptionLabelView = this.trackInfoView.findViewById(R.id.description_heading);
                    if (descriptionLabelView != null)
                    {
                        descriptionLabelView.setVisibility(View.GONE);
                    }

                    if (descriptionFillerView != null)
                    {
                        descriptionFillerView.setVisibility(View.GONE);
                    }

                    descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (descriptionView != null)
                    {
                        descriptionView.setVisibility(View.GONE);
                    }
                }
            }

            break;

            case DIALOG_GETTING_METADATA:

                // Picks the lookup by track kind. Live streams use MetadataTask on the uri unless
                // it equals lastFailedUrl. Assets use AssetInfoTask on a file descriptor.
                // Everything else uses StreamInfoTask on the uri. Each path ends in
                // showTrackInfoDialog, and a missing pendingItem just removes the progress dialog.
                final AudioItem selectedTrack = this.pendingItem;
                if (selectedTrack != null)
                {
                    boolean isStreaming = selectedTrack.type.isLiveStream();
                    if (isStreaming)
                    {
                        // Skip the server query for the last failed URL.
                        if (isNewUrl(selectedTrack.uri))
                        {
                            this.pendingItem = selectedTrack;
                            StreamInfoTask.Listener listener =
                                    new StreamInfoTask.Listener()
                                    {
                                        @Override
                                        public void onStreamInfo(StreamInfoTask task, AudioItem tags, DownloadResult result)
                                        {
                                            Audio589662.this.showTrackInfoDialog(selectedTrack, result);
                                        }
                                    };
                            // The live stream listener stores no tags, so the artist, album and
                            // year rows stay hidden for streams.
                            MetadataTask task = new MetadataTask(listener);
                            this.trackInfoTask = task;
                            task.execute(selectedTrack.uri);
                        }
                        else
                        {
                            showTrackInfoDialog(selectedTrack, DownloadResult.empty());
                        }
                    }
                    else
                    {
                        this.pendingItem = selectedTrack;
                        StreamInfoTask.Listener listener = new StreamInfoTask.Listener()
                        {
                            @Override
                            public void onStreamInfo(StreamInfoTask task, AudioItem tags, DownloadResult result)
                            {
                                Audio589662.this.trackInfoTags = tags;
                                showTrackInfoDialog(selectedTrack, result);
                            }
                        };

                        if (selectedTrack.isAsset())
                        {
                            AssetInfoTask task = new AssetInfoTask(listener);
                            this.trackInfoTask = task;

                            try
                            {
                                String fileName = selectedTrack.uri;
                                String folder = (this.playlist != null) ? this.playlist.folder : null;
                                // Example: folder audio and uri a.mp3 give audio/a.mp3. A null or
                                // empty folder uses the uri alone.
                                String path = (folder != null && !"".equals(folder)) ? folder + "/" + fileName : fileName;

                                AssetFileDescriptor afd = getAssets().openFd(path);
                                task.execute(afd);
                            }
                            catch (IOException e)
                            {
                                e.printStackTrace();
                                this.trackInfoTask = null;
                                this.pendingItem = null;
                                if (this.handler != null)
                                {
                                    this.handler.post(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            showTrackInfoDialog(selectedTrack, DownloadResult.empty());
                                        }
                                    });
                                }
                            }
                        }
                        else
                        {
                            StreamInfoTask task = new StreamInfoTask(listener);
                            this.trackInfoTask = task;
                            task.execute(selectedTrack.uri);
                        }
                    }
                }
                else
                {
                    // The removal is posted, so it runs after showDialog has finished preparing
                    // and showing the progress dialog.
                    if (this.handler != null)
                    {
                        this.handler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                removeDialog(DIALOG_GETTING_METADATA);
                            }
                        });
                    }
                }

                break;

            default:
                break;
        }
    }

    /**
     * Show the track info dialog.
     *
     * @param item   The track.
     * @param result The stream metadata, or the empty result if there is none.
     */
    private void showTrackInfoDialog(final AudioItem item, final DownloadResult result)
    {
        // Can be called from a task callback. The fields are cleared at once, while all dialog and
        // view work is posted to the UI handler. The tags are copied into a local first because
        // the field is cleared here.
        this.trackInfoTask = null;
        this.pendingItem = null;
        final AudioItem tags = this.trackInfoTags;
        this.trackInfoTags = null;
        if (this.handler != null)
        {
            this.handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // Close the progress dialog.
                    removeDialog(DIALOG_GETTING_METADATA);
                    String eol = System.getProperty("line.separator");
                    // The empty result is compared by reference with DownloadResult.empty(). With
                    // a result, the title gets the current song after a blank line: item Radio and
                    // song Tune give Radio, two line separators, then Tune. An empty song title
                    // leaves the item title alone.
                    if (result != null && result != DownloadResult.empty())
                    {
                        Audio589662.this.trackInfoTitle = (result.getSongTitle().length() > 0) ? item.title + eol + eol + result.getSongTitle() : item.title;

                        // Shoutcast info.
                        String statusStr = Audio589662.this.getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        Audio589662.this.trackInfoShoutcast = statusStr + eol +
                                getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + eol +
                                getString(R.string.metadata_peak_listeners, result.peakListeners) + eol +
                                getString(R.string.metadata_max_listeners, result.maxListeners) + eol +
                                getString(R.string.metadata_bitrate, result.bitrate);
                    }
                    else
                    {
                        Audio589662.this.trackInfoTitle = item.title;
                        Audio589662.this.trackInfoShoutcast = "";
                    }

                    // Artist, album and year come from the file tags, if any; empty values make
                    // onPrepareDialog hide those rows.
                    Audio589662.this.trackInfoArtist = (tags != null && tags.artist != null) ? tags.artist : "";
                    Audio589662.this.trackInfoAlbum = (tags != null && tags.album != null) ? tags.album : "";
                    Audio589662.this.trackInfoYear = (tags != null && tags.year != null) ? tags.year : "";
                    Audio589662.this.trackInfoDescription = item.description;

                    // Data is ready; now show dialog.
                    Audio589662.this.trackInfoScrollY = 0;
                    Audio589662.this.showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    // A live stream that returned no metadata is remembered in lastFailedUrl, so
                    // the next info request for the same uri skips the query. Only one url is
                    // kept, so a different failing stream replaces it.
                    if (item.type.isLiveStream() && (result == null || result == DownloadResult.empty()))
                    {
                        Audio589662.this.lastFailedUrl = item.uri;
                    }
                }
            });
        }
    }

    /**
     * Checks if we can write settings.
     *
     * @return true if we can write settings.
     */
    private boolean canWriteSettings()
    {
        // Below API level M, settings are treated as writable and no system screen is involved.
        boolean writable = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            writable = Settings.System.canWrite(this);
        }

        return writable;
    }

    private static final int MANAGE_WRITE_SETTINGS_REQUEST = 50;

    /**
     * Asks permission to write settings.
     *
     * @param requestCode REQUEST_RINGTONE, REQUEST_NOTIFICATION_SOUND or REQUEST_ALARM_SOUND.
     * @param trackIndex The index of the selected track.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex)
    {
        // Save request code and track index.
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;

        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                    {
                        // Opens the system screen where the user grants this package
                        // write-settings access. The result returns to onActivityResult under
                        // MANAGE_WRITE_SETTINGS_REQUEST.
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.SylaTia"));
                        startActivityForResult(intent, MANAGE_WRITE_SETTINGS_REQUEST);
                        break;
                    }

                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialogInterface)
            {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };

        showPermissionDialog(message, listener, cancelListener);
    }

    /**
     * Receives the playlist manager's results for this activity's action names. It is registered
     * in onStart and unregistered in onStop, so onRestart asks the manager for its status to catch
     * results missed while stopped.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        /**
         * Handles the playlist manager results.
         *
         * @param context The broadcast context.
         * @param intent  The broadcast intent.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // sharing is computed against the old playlist, before this.playlist is replaced, so
            // it tells whether the service was using the list being replaced.
            if (PLAYLIST_LOADED_ACTION.equals(action))
            {
                // The service uses our playlist if it has none or its playlist matches ours.
                boolean sharing = Audio589662.this.audioService != null
                        && (Audio589662.this.audioService.getPlaylist() == null
                        || Audio589662.this.audioService.getPlaylist().isSamePlaylist(Audio589662.this.playlist));

                // Save current repeat and shuffle mode state.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio589662_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    Audio589662.this.playlist = newPlaylist;
                    Audio589662.this.playlist.repeatMode = repeatMode;
                    Audio589662.this.playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(Audio589662.this.playlist);

                    refreshList();

                    // Show the shuffle and repeat settings.
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // Only the loaded path writes the list back here. The expanded path below does
                    // not call savePlaylist.
                    savePlaylist();

                    if (sharing)
                    {
                        Audio589662.this.audioService.setPlaylist(Audio589662.this.playlist);
                        Audio589662.this.audioService.retryCount = 0;
                    }

                    updatePlaybackUi();
                    if (Audio589662.this.audioService != null && isPlayingPlaylist() && Audio589662.this.audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        if (Audio589662.this.blinker != null)
                        {
                            Audio589662.this.blinker.start();
                        }
                    }
                }

                return;
            }

            // A failed load falls back to expanding from the resource arrays.
            if (PLAYLIST_NOT_LOADED_ACTION.equals(action))
            {
                expandPlaylist();
                return;
            }

            if (PLAYLIST_EXPANDED_ACTION.equals(action))
            {
                // The service uses our playlist if it has none or its playlist matches ours.
                boolean sharing = Audio589662.this.audioService != null
                        && (Audio589662.this.audioService.getPlaylist() == null
                        || Audio589662.this.audioService.getPlaylist().isSamePlaylist(Audio589662.this.playlist));

                // Save current repeat and shuffle mode state.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio589662_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    Audio589662.this.playlist = newPlaylist;
                    Audio589662.this.playlist.repeatMode = repeatMode;
                    Audio589662.this.playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(Audio589662.this.playlist);

                    refreshList();

                    // Show the shuffle and repeat settings.
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (sharing)
                    {
                        Audio589662.this.audioService.setPlaylist(Audio589662.this.playlist);
                        Audio589662.this.audioService.retryCount = 0;
                    }
                }

                // Always hide refresh progress at end of expansion.
                hideRefreshButton();
                return;
            }

            // PLAYLIST_SAVED needs no handling. For ERROR, the status name is mapped back with
            // valueOf, which throws for an unknown name, and only ERROR_EXPANDING ends the refresh
            // progress.
            if (!PLAYLIST_SAVED_ACTION.equals(action) && ERROR_ACTION.equals(action))
            {
                String statusStr = intent.getStringExtra(RESPONSE_STATUS);
                if (statusStr != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status)
                    {
                        case ERROR_EXPANDING:
                            hideRefreshButton();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        /**
         * Receives the set ringtone result; no action is taken.
         *
         * @param context The broadcast context.
         * @param intent  The broadcast intent.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!RINGTONE_SET_ACTION.equals(action))
            {
                RINGTONE_ERROR_ACTION.equals(action);
            }
        }
    }

    /**
     * Keeps the controls in step with AudioService broadcasts. Every broadcast is dropped unless
     * the service plays this activity's playlist, so playback from another screen leaves these
     * controls unchanged.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        /**
         * Handles state messages like pause and resume in the UI.
         *
         * @param context The broadcast context.
         * @param intent  The broadcast intent.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!isPlayingPlaylist())
            {
                return;
            }

            if ("com.SylaTia.broadcast.STATE_CHANGED".equals(action))
            {
                String stateStr = intent.getStringExtra("com.SylaTia.extra.STATE");
                intent.getIntExtra("com.SylaTia.extra.PLAYER_TYPE", 0);

                // valueOf throws if the state extra is missing or is not a PlaybackState name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);
                switch (state)
                {
                case Paused:
                    updatePlayPauseButtons(false);
                    if (Audio589662.this.blinker != null)
                    {
                        Audio589662.this.blinker.start();
                    }

                    break;

                // Stopped resets the position and time, stops the blink, and blanks the title
                // unless it already shows no_track.
                case Stopped:
                    if (Audio589662.this.seekBar == null)
                    {
                        Audio589662.this.seekBar = (SeekBar) findViewById(R.id.seekbar);
                    }

                    if (Audio589662.this.seekBar != null)
                    {
                        Audio589662.this.seekBar.setProgress(0);
                    }

                    setCurrentTime("0:00"); //$NON-NLS-1$
                    updatePlayPauseButtons(false);
                    stopBlinking();

                    if (Audio589662.this.statusText != null && !Audio589662.this.statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle("");
                    }

                    break;

                // Preparing shows the pause button and the now-playing text immediately, with the
                // position at 0:00.
                case Preparing:
                    if (Audio589662.this.audioService != null)
                    {
                        setTrackTitle(Audio589662.this.audioService.getNowPlayingText());
                    }

                    updatePlayPauseButtons(true);
                    stopBlinking();
                    if (Audio589662.this.seekBar != null)
                    {
                        Audio589662.this.seekBar.setProgress(0);
                    }

                    setCurrentTime("0:00"); //$NON-NLS-1$
                    break;

                // Playing reruns updatePlaybackUi to pick up the new duration and start the
                // progress loop.
                case Playing:
                    updatePlaybackUi();
                    updatePlayPauseButtons(true);
                    stopBlinking();
                    break;

                default:
                    break;
                }

                // Always repaint now to ensure track states are current.
                RecyclerView.Adapter p = Audio589662.this.recyclerView.getAdapter();
                if (p != null)
                {
                    p.notifyDataSetChanged();
                }

                return;
            }

            // A position broadcast updates the bar only when it has already been looked up. It
            // does not start the progress loop.
            if ("com.SylaTia.broadcast.POSITION_CHANGED".equals(action))
            {
                if (Audio589662.this.seekBar != null)
                {
                    int seekPosition = intent.getIntExtra("com.SylaTia.extra.SEEK_POSITION", 0);
                    Audio589662.this.seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }

                return;
            }

            // Empty text shows the no_track string. While the service is stopped and a title is
            // shown, new text clears the title instead of replacing it.
            if ("com.SylaTia.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String titleText = intent.getStringExtra("com.SylaTia.extra.NOW_PLAYING_TEXT");
                if (titleText != null && titleText.length() != 0)
                {
                    // Clear the text if playback is stopped and a track title is shown.
                    if (Audio589662.this.audioService != null
                            && Audio589662.this.audioService.getState() == AudioService.PlaybackState.Stopped
                            && Audio589662.this.statusText != null
                            && !Audio589662.this.statusText.equals(getString(R.string.no_track)))
                    {
                        titleText = "";
                    }
                }
                else
                {
                    titleText = getString(R.string.no_track);
                }

                setTrackTitle(titleText);
                return;
            }

            // TRACK_CHANGED matches the filter but needs no action. Only ERROR shows its message
            // as the title.
            if (!"com.SylaTia.broadcast.TRACK_CHANGED".equals(action)
                    && "com.SylaTia.broadcast.ERROR".equals(action))
            {
                String errorStr = intent.getStringExtra("com.SylaTia.extra.ERROR_MESSAGE");
                if (errorStr != null)
                {
                    setTrackTitle(errorStr);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Each row shows its track's download state, so every broadcast redraws the list. A
            // loaded cache is checked against the files on disk. An error shows its message, which
            // the service puts in ERROR_MESSAGE or, for a download, in FILE.
            String action = intent.getAction();
            // A loaded cache starts a new sync. Status changes only redraw the rows.
            if ("com.SylaTia.AudioCache.broadcast.LOADED".equals(action))
            {
                startCacheSync();
            }
            else if ("com.SylaTia.AudioCache.broadcast.ERROR".equals(action))
            {
                String message = intent.getStringExtra("com.SylaTia.extra.ERROR_MESSAGE");
                showToast(message != null ? message : intent.getStringExtra("com.SylaTia.extra.FILE"));
            }

            RecyclerView.Adapter p = Audio589662.this.recyclerView.getAdapter();
            if (p != null)
            {
                p.notifyDataSetChanged();
            }
        }
    }

    /**
     * Cancels a running sync and starts a new one over the current playlist.
     */
    private void startCacheSync()
    {
        if (this.cacheSyncTask != null)
        {
            this.cacheSyncTask.cancel(true);
        }

        // owner is set before execute because doInBackground reaches the playlist and both
        // services through it.
        this.cacheSyncTask = new CacheSyncTask();
        this.cacheSyncTask.owner = this;
        this.cacheSyncTask.execute();
    }

    /**
     * Brings the cache states of the playlist items up to date.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
    {
        /**
         * The activity whose playlist and services are checked. It is set by startCacheSync and
         * used both on the worker thread and in onPostExecute.
         */
        Audio589662 owner;

        @Override
        protected Boolean doInBackground(Void... params)
        {
            boolean listChanged = false;

            // The playlist reference is captured once, so a list swapped in during the run does
            // not change the loop. The loop stops early once the task is cancelled.
            Playlist currentPlaylist = owner.playlist;
            if (currentPlaylist != null && owner.audioCacheService != null)
            {
                // Storage states are read once per run. Unreadable storage marks every downloaded
                // item as not downloaded.
                boolean storageReadable = StorageState.isReadable();
                boolean storageWritable = StorageState.isWritable();

                if (owner.audioService != null)
                {
                    boolean playingPlaylist = currentPlaylist.isSamePlaylist(owner.audioService.getPlaylist());
                    // Outside this playlist the service item is AudioItem.empty(). isServiceItem
                    // is only used together with playingPlaylist.
                    AudioItem serviceItem = playingPlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int listCount = currentPlaylist.size();
                    for (int i = 0; i < listCount && !isCancelled(); i++)
                    {
                        AudioItem item = currentPlaylist.getItem(i);
                        if (item != null)
                        {
                            String uri = item.uri;
                            boolean isServiceItem = item.isSameAs(serviceItem);
                            if (owner.audioCacheService.contains(uri))
                            {
                                CacheItem cacheItem = owner.audioCacheService.getItem(uri);
                                // The repair works both ways. The downloaded flag is dropped when
                                // its file is gone, and a DOWNLOADED state without the flag
                                // becomes downloaded if the file exists or falls back to NONE.
                                // Example: flag true but the file was deleted, so
                                // setDownloaded(uri, false) runs and the list is redrawn.
                                if (cacheItem.downloaded)
                                {
                                    if (!(storageReadable && owner.hasCachedFile(cacheItem.fileName)))
                                    {
                                        owner.audioCacheService.setDownloaded(uri, false);
                                        listChanged = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (storageReadable && owner.hasCachedFile(cacheItem.fileName))
                                    {
                                        owner.audioCacheService.setDownloaded(uri, true);
                                    }
                                    else
                                    {
                                        owner.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }

                                    listChanged = true;
                                }

                                // Start queued downloads if storage is writable.
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued downloads start only with writable storage and only for
                                // cacheable items that are not live streams. An item still marked
                                // PLAYING or STREAMING that is not the service's current one is
                                // set to STOPPED.
                                if (storageWritable && state == CacheItem.CacheState.QUEUED)
                                {
                                    if (item.isCacheable() && !item.type.isLiveStream())
                                    {
                                        owner.audioCacheService.download(item.uri);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!playingPlaylist || !isServiceItem))
                                {
                                    owner.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                    listChanged = true;
                                }
                            }

                            // Mirror the service's playback state on its current item.
                            if (playingPlaylist && isServiceItem)
                            {
                                // The current item's cache state mirrors the service: STREAMING or
                                // PLAYING while playing, PAUSED while paused. A stopped service
                                // leaves the state as it is.
                                if (owner.audioService.isPlaying())
                                {
                                    if (owner.audioService.isStreaming())
                                    {
                                        owner.audioCacheService.setState(uri, CacheItem.CacheState.STREAMING);
                                    }
                                    else
                                    {
                                        owner.audioCacheService.setState(uri, CacheItem.CacheState.PLAYING);
                                    }

                                    listChanged = true;
                                }
                                else if (owner.audioService.isPaused())
                                {
                                    owner.audioCacheService.setState(uri, CacheItem.CacheState.PAUSED);
                                    listChanged = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without a bound audio service only the file checks run. Queued downloads and
                    // playback states are left for a later sync.
                    int listCount = currentPlaylist.size();
                    for (int i = 0; i < listCount && !isCancelled(); i++)
                    {
                        AudioItem item = currentPlaylist.getItem(i);
                        if (item != null)
                        {
                            String uri = item.uri;
                            if (owner.audioCacheService.contains(uri))
                            {
                                CacheItem cacheItem = owner.audioCacheService.getItem(uri);
                                if (cacheItem.downloaded)
                                {
                                    if (!(storageReadable && owner.hasCachedFile(cacheItem.fileName)))
                                    {
                                        owner.audioCacheService.setDownloaded(uri, false);
                                        listChanged = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (storageReadable && owner.hasCachedFile(cacheItem.fileName))
                                    {
                                        owner.audioCacheService.setDownloaded(uri, true);
                                    }
                                    else
                                    {
                                        owner.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }

                                    listChanged = true;
                                }
                            }
                        }
                    }
                }
            }

            return listChanged;
        }

        @Override
        protected void onPostExecute(Boolean listChanged)
        {
            // Redraws only when something changed and the task was not cancelled. The repairs have
            // already been written to the cache service either way.
            if (!isCancelled() && listChanged && owner.recyclerView != null)
            {
                RecyclerView.Adapter p = owner.recyclerView.getAdapter();
                if (p != null)
                {
                    p.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled()
        {
        }
    }

    private void loadPlaylist(long maxAgeMillis)
    {
        // The result comes back as PLAYLIST_LOADED_ACTION or PLAYLIST_NOT_LOADED_ACTION.
        // maxAgeMillis is passed to the manager, which decides what age it accepts.
        Intent loadIntent = new Intent(LOAD_ACTION, null, this, Audio589662_PlaylistManager.class);
        loadIntent.putExtra(FILENAME_PARAM, PLAYLIST_FILE_NAME);
        loadIntent.putExtra(MAX_AGE_MILLISECS, maxAgeMillis);
        startService(loadIntent);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean isParentReachable()
    {
        return activityHelper.isReachable(this, MATERIAL);
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio589662_activity_title);
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * Values are context menu group ids, and the item id carries the position. This class adds
     * SET_AS_*, SHARE, TRACK_INFO and the download entries. All are handled in onContextItemSelected.
     */
    private class ContextMenuId
    {
        /**
         * Values must stay distinct, since onContextItemSelected switches on them as group ids.
         * They are unrelated to the REQUEST_* codes even where the numbers coincide.
         */
        static final int SET_AS_RINGTONE = 1;
        static final int SET_AS_NOTIFICATION_SOUND = 2;
        static final int SET_AS_ALARM_SOUND = 3;
        static final int SHARE = 4;
        static final int TRACK_INFO = 6;
        static final int PLAY_AUDIO_TRACK = 11;
        static final int DOWNLOAD = 12;
        static final int CANCEL_DOWNLOAD = 13;
        static final int PLAY_TRACK = 14;
        static final int RESUME_TRACK = 15;
        static final int PAUSE_TRACK = 16;
        static final int STOP_TRACK = 17;
        static final int REWIND_TRACK = 18;
        static final int DELETE_FROM_CACHE = 19;
    }
}
