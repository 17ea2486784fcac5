// The app's playback service: plays the current playlist's tracks on a MediaPlayer, tells the
// screens what it does through local broadcasts and shows a notification whose buttons drive it.
package com.SylaTia;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Started with the PLAY, PAUSE, STOP, NEXT and PREVIOUS actions (the screens and the notification)
 * and bound through ServiceBinder. A track is read from the playlist's asset folder, from its
 * downloaded copy in the download cache, or streamed from its http URL.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
        AudioManager.OnAudioFocusChangeListener {

    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    private static final String ACTION_PLAY = "com.SylaTia.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.SylaTia.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.SylaTia.audio.action.STOP";
    private static final String ACTION_NEXT = "com.SylaTia.audio.action.NEXT";
    private static final String ACTION_PREVIOUS = "com.SylaTia.audio.action.PREVIOUS";

    private static final String EXTRA_TRACK_INDEX = "com.SylaTia.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "com.SylaTia.extra.PLAYER_TYPE";
    private static final String EXTRA_PLAYLIST_ID = "com.SylaTia.extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.SylaTia.extra.PLAYLIST_LOAD_INTENT";

    private static final String CHANNEL_ID = "audio_playback";

    /** Errors of a stream that are retried before its track is given up. */
    private static final int MAX_RETRIES = 3;

    /** The running service, for the playlist managers that call in from their worker threads. */
    private static volatile AudioService instance;

    /** Errors retried on the current track; a screen resets it when it asks for a track. */
    public int retryCount;

    private LocalBroadcastManager localBroadcastManager;
    private NotificationManager notificationManager;
    private AudioManager audioManager;
    private MediaPlayer player;
    private Playlist playlist;
    private AudioItem currentItem;
    private PlaybackState state = PlaybackState.Stopped;
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    private boolean prepared;
    private boolean streaming;
    private boolean startWhenPrepared;
    /** Set when focus was lost for a while during playback: playing goes on when it comes back. */
    private boolean autoResume;
    private boolean foreground;
    private int playerType;
    /** A PLAY for a playlist that is being loaded first (a finished download's auto-play). */
    private String pendingPlaylistId;
    private int pendingTrackIndex = -1;
    private AudioCacheService audioCacheService;
    private boolean cacheBound;

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            if (service instanceof ServiceBinder) {
                audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            audioCacheService = null;
        }
    };

    /** A playlist manager loaded this playlist (called on its worker thread). */
    public static void onPlaylistLoaded(Playlist playlist) {
        post(playlist, true);
    }

    /** A playlist manager expanded this playlist (called on its worker thread). */
    public static void onPlaylistExpanded(Playlist playlist) {
        post(playlist, false);
    }

    private static void post(final Playlist playlist, final boolean loaded) {
        if (playlist != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    AudioService service = instance;
                    if (service != null) {
                        service.adoptPlaylist(playlist, loaded);
                    }
                }
            });
        }
    }

    /**
     * Keeps the service's playlist in step with a new copy of the same playlist: a copy that holds
     * the current track takes over, on that track and with the service's modes. (An expanding
     * manager passes the expanded playlist; one that lacks the current track is not taken.) A
     * loaded playlist that a pending PLAY waits for is taken and played from the PLAY's track, or
     * without one from its current track or else the first.
     */
    private void adoptPlaylist(Playlist newPlaylist, boolean loaded) {
        if (loaded && (pendingPlaylistId != null) && pendingPlaylistId.equals(newPlaylist.id)) {
            pendingPlaylistId = null;
            playlist = newPlaylist;
            retryCount = 0;
            open(newPlaylist.isValidIndex(pendingTrackIndex) ? pendingTrackIndex
                    : (newPlaylist.isValidIndex(newPlaylist.getCurrentIndex()) ? newPlaylist.getCurrentIndex() : 0));

        } else if ((playlist != null) && (playlist != newPlaylist) && playlist.isSamePlaylist(newPlaylist)
                && (currentItem != null)) {
            int index = newPlaylist.indexOf(currentItem);
            if (index == -1) {
                index = newPlaylist.indexOfUri(currentItem.uri);
            }
            if (!newPlaylist.isValidIndex(index)) {
                return;
            }
            newPlaylist.setCurrentIndex(index);
            newPlaylist.repeatMode = playlist.repeatMode;
            newPlaylist.shuffleMode = playlist.shuffleMode;
            newPlaylist.playerState = state;
            playlist = newPlaylist;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_playback_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setShowBadge(false);
            notificationManager.createNotificationChannel(channel);
        }
        // Downloaded copies of tracks are found through the download cache.
        cacheBound = bindService(new Intent("com.SylaTia.AudioCache.action.START", null, this, AudioCacheService.class),
                cacheConnection, Context.BIND_AUTO_CREATE);
        instance = this;
    }

    @Override
    public void onDestroy() {
        if (instance == this) {
            instance = null;
        }
        releasePlayer();
        audioManager.abandonAudioFocus(this);
        stopForeground(true);
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = (intent != null) ? intent.getAction() : null;
        if (intent != null) {
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        }

        if (ACTION_PLAY.equals(action)) {
            onPlay(intent);

        } else if (ACTION_PAUSE.equals(action)) {
            autoResume = false;
            pause();

        } else if (ACTION_STOP.equals(action)) {
            stop();

        } else if (ACTION_NEXT.equals(action)) {
            // At the end of the order with repeat off there is no next track: nothing changes.
            if ((playlist != null) && playlist.next(Playlist.AdvanceReason.MANUAL)) {
                retryCount = 0;
                open(playlist.getCurrentIndex());
            }

        } else if (ACTION_PREVIOUS.equals(action)) {
            if ((playlist != null) && (playlist.size() > 0)) {
                playlist.previous();
                retryCount = 0;
                open(playlist.getCurrentIndex());
            }
        }
        // START only gets the service going.
        return START_NOT_STICKY;
    }

    /**
     * PLAY with a track index plays that track (resuming it when it is the one paused); without an
     * index it resumes. A PLAY for another playlist than the one held waits for that playlist to
     * be loaded by its load intent.
     */
    private void onPlay(Intent intent) {
        final String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        final int trackIndex = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);

        if ((playlistId != null) && ((playlist == null) || !playlistId.equals(playlist.id))) {
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            if (loadIntent != null) {
                try {
                    pendingPlaylistId = playlistId;
                    pendingTrackIndex = trackIndex;
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    pendingPlaylistId = null;
                }
            }
            return;
        }
        pendingPlaylistId = null;

        if ((playlist == null) || (playlist.size() == 0)) {
            broadcastError(getString(R.string.error_no_playlist));

        } else if (!intent.hasExtra(EXTRA_TRACK_INDEX)) {
            resume();

        } else {
            final int index = playlist.isValidIndex(trackIndex) ? trackIndex : 0;
            if ((state != PlaybackState.Stopped) && AudioItem.areSame(playlist.getItem(index), currentItem)) {
                playlist.setCurrentIndex(index);
                resume();
            } else {
                open(index);
            }
        }
    }

    /** Opens a track of the playlist and starts it once prepared. */
    private void open(int index) {
        final Playlist openPlaylist = playlist;
        final AudioItem item = (openPlaylist != null) ? openPlaylist.getItem(index) : null;
        releasePlayer();
        if (item == null) {
            setState(PlaybackState.Stopped);
            return;
        }

        openPlaylist.setCurrentIndex(index);
        currentItem = item;
        startWhenPrepared = true;
        setState(PlaybackState.Preparing);
        broadcast(new Intent("com.SylaTia.broadcast.TRACK_CHANGED").putExtra(EXTRA_TRACK_INDEX, index));
        broadcast(new Intent("com.SylaTia.broadcast.NOW_PLAYING_TEXT_CHANGED")
                .putExtra("com.SylaTia.extra.NOW_PLAYING_TEXT", getNowPlayingText()));

        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            final String downloadedPath = getDownloadedPath(item);
            if (downloadedPath != null) {
                player.setDataSource(downloadedPath);
            } else if (item.isRemote()) {
                streaming = true;
                player.setDataSource(item.uri);
            } else if (item.isAsset()) {
                final String folder = openPlaylist.folder;
                AssetFileDescriptor fd = getAssets().openFd(((folder != null) && (folder.length() > 0)) ? folder + "/" + item.uri : item.uri);
                try {
                    player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                } finally {
                    fd.close();
                }
            } else {
                player.setDataSource(item.uri);
            }
            player.prepareAsync();
        } catch (IOException | IllegalArgumentException | IllegalStateException | SecurityException e) {
            fail();
        }
    }

    /** The downloaded copy of a track, when the cache holds one that is still on disk. */
    private String getDownloadedPath(AudioItem item) {
        final AudioCacheService cache = audioCacheService;
        if ((cache != null) && item.isCacheable() && cache.isDownloaded(item.uri)) {
            final String path = cache.getPath(item.uri);
            if ((path != null) && new File(path).exists()) {
                return path;
            }
        }
        return null;
    }

    /** The track cannot be played: playback stops and the screens get the error. */
    private void fail() {
        final String title = getNowPlayingText();
        releasePlayer();
        setState(PlaybackState.Stopped);
        broadcastError(getString(R.string.error_playing_track, title));
    }

    private void pause() {
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        } else if (state == PlaybackState.Preparing) {
            startWhenPrepared = false;
            setState(PlaybackState.Paused);
        }
    }

    private void resume() {
        if (state == PlaybackState.Paused) {
            if (prepared) {
                requestAudioFocus();
                player.start();
                setState(PlaybackState.Playing);
            } else {
                startWhenPrepared = true;
                setState(PlaybackState.Preparing);
            }
        } else if ((state == PlaybackState.Stopped) && (playlist != null) && (playlist.size() > 0)) {
            open(playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : 0);
        }
    }

    private void stop() {
        releasePlayer();
        autoResume = false;
        pendingPlaylistId = null;
        audioManager.abandonAudioFocus(this);
        setState(PlaybackState.Stopped);
        stopSelf();
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        prepared = false;
        streaming = false;
    }

    private void requestAudioFocus() {
        audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        if (mediaPlayer != player) {
            return;
        }
        prepared = true;
        if (startWhenPrepared) {
            requestAudioFocus();
            mediaPlayer.start();
            setState(PlaybackState.Playing);
        } else {
            setState(PlaybackState.Paused);
        }
    }

    /** At the end of a track the playlist names the next one (by its repeat and shuffle modes). */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        if (mediaPlayer != player) {
            return;
        }
        retryCount = 0;
        if ((playlist != null) && playlist.next(Playlist.AdvanceReason.COMPLETED)) {
            open(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    /** A stream that breaks is opened again a few times; any other error ends the track. */
    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        if (mediaPlayer == player) {
            if (streaming && (retryCount < MAX_RETRIES) && (playlist != null)) {
                retryCount++;
                open(playlist.getCurrentIndex());
            } else {
                fail();
            }
        }
        return true;
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                if (autoResume) {
                    autoResume = false;
                    resume();
                }
                break;

            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                if (state == PlaybackState.Playing) {
                    pause();
                    autoResume = true;
                }
                break;

            case AudioManager.AUDIOFOCUS_LOSS:
                autoResume = false;
                pause();
                break;

            default:
                break;
        }
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playerState = newState;
        }
        broadcast(new Intent("com.SylaTia.broadcast.STATE_CHANGED")
                .putExtra("com.SylaTia.extra.STATE", newState.name())
                .putExtra(EXTRA_PLAYER_TYPE, playerType));
        updateNotification();
    }

    private void broadcastError(String message) {
        broadcast(new Intent("com.SylaTia.broadcast.ERROR").putExtra("com.SylaTia.extra.ERROR_MESSAGE", message));
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        localBroadcastManager.sendBroadcast(intent);
    }

    /** While playing the service is in the foreground; paused, its notification can be swiped away. */
    private void updateNotification() {
        final int id = R.id.audio_playback_notification;
        if (state == PlaybackState.Stopped) {
            stopForeground(true);
            foreground = false;
            notificationManager.cancel(id);
        } else if (state == PlaybackState.Paused) {
            if (foreground) {
                stopForeground(false);
                foreground = false;
            }
            notificationManager.notify(id, buildNotification());
        } else {
            startForeground(id, buildNotification());
            foreground = true;
        }
    }

    private Notification buildNotification() {
        final boolean paused = (state == PlaybackState.Paused);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(paused ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play)
                .setContentTitle(getNowPlayingText())
                .setContentText((currentItem != null) ? currentItem.description : null)
                .setCategory(NotificationCompat.CATEGORY_TRANSPORT)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setOngoing(!paused)
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .addAction(android.R.drawable.ic_media_previous, getString(R.string.button_previous), serviceIntent(getPreviousAction()));
        if (paused) {
            builder.addAction(android.R.drawable.ic_media_play, getString(R.string.button_play), serviceIntent(getPlayAction()));
        } else {
            builder.addAction(android.R.drawable.ic_media_pause, getString(R.string.button_pause), serviceIntent(getPauseAction()));
        }
        builder.addAction(android.R.drawable.ic_media_next, getString(R.string.button_next), serviceIntent(getNextAction()))
                .addAction(android.R.drawable.ic_menu_close_clear_cancel, getString(R.string.menu_stop), serviceIntent(getStopAction()));

        final Intent launchIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (launchIntent != null) {
            builder.setContentIntent(PendingIntent.getActivity(this, 0, launchIntent, pendingIntentFlags()));
        }
        return builder.build();
    }

    private PendingIntent serviceIntent(String action) {
        return PendingIntent.getService(this, 0, new Intent(action, null, this, AudioService.class), pendingIntentFlags());
    }

    private static int pendingIntentFlags() {
        return PendingIntent.FLAG_UPDATE_CURRENT
                | ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? PendingIntent.FLAG_IMMUTABLE : 0);
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /** The track playing, paused, or played last. */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public PlaybackState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** True while the track comes from an http URL rather than a file or an asset. */
    public boolean isStreaming() {
        return streaming;
    }

    /** True once the track is ready: its position and duration are known. */
    public boolean isPrepared() {
        return prepared;
    }

    /** The title of the track playing or paused, or "" when stopped. */
    public String getNowPlayingText() {
        if ((currentItem == null) || (state == PlaybackState.Stopped)) {
            return "";
        }
        return ((currentItem.title != null) && (currentItem.title.length() > 0)) ? currentItem.title : currentItem.uri;
    }

    /** @return the position in milliseconds, or -1 when no track is prepared */
    public int getCurrentPosition() {
        return prepared ? player.getCurrentPosition() : -1;
    }

    /** @return the length in milliseconds, or -1 when no track is prepared or it has none */
    public int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    public void seekTo(int position) {
        if (prepared) {
            player.seekTo(position);
            broadcast(new Intent("com.SylaTia.broadcast.POSITION_CHANGED").putExtra("com.SylaTia.extra.SEEK_POSITION", position));
        }
    }

    public void setAutoResume(boolean autoResume) {
        this.autoResume = autoResume;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        repeatMode = mode;
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return (playlist != null) ? playlist.repeatMode : repeatMode;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return (playlist != null) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }
}
