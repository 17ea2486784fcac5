package com.SylaTia;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * SKELETON (being written): the playback service.
 */
public class AudioService extends Service {
    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    public int retryCount;

    public static void onPlaylistLoaded(Playlist playlist) { }
    public static void onPlaylistExpanded(Playlist playlist) { }

    public Playlist getPlaylist() { return null; }
    public void setPlaylist(Playlist playlist) { }
    public AudioItem getCurrentItem() { return null; }
    public PlaybackState getState() { return PlaybackState.Stopped; }
    public boolean isPlaying() { return false; }
    public boolean isPaused() { return false; }
    public boolean isStopped() { return true; }
    public boolean isStreaming() { return false; }
    public boolean isPrepared() { return false; }
    public String getNowPlayingText() { return ""; }
    public int getCurrentPosition() { return -1; }
    public int getDuration() { return -1; }
    public void seekTo(int position) { }
    public void setAutoResume(boolean autoResume) { }
    public void setRepeatMode(Playlist.RepeatMode mode) { }
    public Playlist.RepeatMode getRepeatMode() { return Playlist.RepeatMode.OFF; }
    public Playlist.ShuffleMode getShuffleMode() { return Playlist.ShuffleMode.SEQUENTIAL; }
    public String getPlayAction() { return "com.SylaTia.audio.action.PLAY"; }
    public String getPauseAction() { return "com.SylaTia.audio.action.PAUSE"; }
    public String getStopAction() { return "com.SylaTia.audio.action.STOP"; }
    public String getNextAction() { return "com.SylaTia.audio.action.NEXT"; }
    public String getPreviousAction() { return "com.SylaTia.audio.action.PREVIOUS"; }

    @Override
    public IBinder onBind(Intent intent) { return new ServiceBinder<>(this); }
}
