/*
 * Owns one MediaPlayer and one Playlist and drives playback from action intents and from the
 * player's own callbacks. A command leads to playTrack, which resets the player, announces the new
 * track and starts preparing it; onPrepared starts playing, onCompletion moves on through the
 * playlist, and onError or a failed open goes to failed(). Every state change passes through
 * setState, which mirrors it into the playlist and broadcasts it. The static instance lets
 * playlist loads reach the running service without a binding.
 */
package com.bririlia.songandlrics.wahyudev;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays a playlist with MediaPlayer: bundled tracks from the playlist's audio folder in the
 * assets, remote items by streaming their uri. It answers the action intents that the
 * get*Action methods name, binds through ServiceBinder, and reports to the screen with the local
 * broadcasts that Audio490540 listens to.
 */
public class AudioService extends Service
    implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
    MediaPlayer.OnErrorListener {

    public enum State {
        Preparing,
        Playing,
        Paused,
        Stopped
    }

    private static final String ACTION_PREFIX = "com.bririlia.songandlrics.wahyudev.audio.action.";
    private static final String ACTION_PLAY = ACTION_PREFIX + "PLAY";
    private static final String ACTION_PAUSE = ACTION_PREFIX + "PAUSE";
    private static final String ACTION_STOP = ACTION_PREFIX + "STOP";
    private static final String ACTION_NEXT = ACTION_PREFIX + "NEXT";
    private static final String ACTION_PREVIOUS = ACTION_PREFIX + "PREVIOUS";

    /** The running service, which takes the playlists that the playlist manager loads or expands. */
    private static AudioService instance;

    /**
     * Tracks skipped in a row because they could not be played while the service played on by
     * itself. A track that starts resets it, and so does the screen with each playlist or command
     * it gives.
     */
    int skipCount;
    /**
     * True once the service has moved on to a following track by itself; an unplayable track is
     * then skipped instead of stopping playback. The screen clears it when the user picks a track.
     */
    private boolean autoPlay;
    /**
     * Null until a playlist is set; commands that need it return early or do nothing while it is
     * null.
     */
    private Playlist playlist;
    /**
     * Null when stopped; matched by equals to find the same track in a new playlist copy and to
     * decide whether play resumes.
     */
    private AudioItem currentItem;
    /**
     * The title, or the uri when the title is null or empty; the error message of a failing track
     * names it too.
     */
    private String nowPlayingText = "";
    private State state = State.Stopped;
    private MediaPlayer mediaPlayer;

    static void onPlaylistLoaded(Playlist loaded) {
        takePlaylist(loaded);
    }

    static void onPlaylistExpanded(Playlist expanded) {
        takePlaylist(expanded);
    }

    /** The running service takes a new copy of the playlist it plays, keeping the playing track. */
    private static void takePlaylist(Playlist newPlaylist) {
        AudioService service = instance;
        // Only a new copy of the playlist the service already plays is taken; another playlist, or
        // no running service, leaves playback alone.
        if (service != null && newPlaylist.isSamePlaylist(service.playlist)) {
            // indexOf relies on AudioItem.equals, so the cursor follows the playing track even
            // when its position in the new copy differs; if the track is gone, the copy keeps its
            // own cursor.
            int index = newPlaylist.items.indexOf(service.currentItem);
            if (index != -1) {
                newPlaylist.setCurrentIndex(index);
            }
            service.setPlaylist(newPlaylist);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
    }

    @Override
    public void onDestroy() {
        // Clears the static reference only when no newer instance has replaced it.
        if (instance == this) {
            instance = null;
        }
        mediaPlayer.release();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            play(intent.getIntExtra(Audio490540.EXTRA_TRACK_INDEX, -1));
        } else if (ACTION_PAUSE.equals(action)) {
            if (state == State.Playing) {
                mediaPlayer.pause();
                setState(State.Paused);
            }
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_NEXT.equals(action) && playlist != null) {
            moveTo(playlist.next(Playlist.AdvanceMode.MANUAL));
        } else if (ACTION_PREVIOUS.equals(action) && playlist != null) {
            moveTo(playlist.previous());
        }
        return START_NOT_STICKY;
    }

    /**
     * Plays the track at the index, or the first one for -1 (no cursor yet). The track already
     * prepared resumes instead of starting again.
     */
    private void play(int index) {
        if (playlist == null) {
            return;
        }
        if (index < 0) {
            index = 0;
        }
        AudioItem item = playlist.getItem(index);
        if (item == null) {
            return;
        }
        // Resuming: a paused track asked to play again goes on from its position without a new
        // prepare.
        if (isPrepared() && item.equals(currentItem)) {
            mediaPlayer.start();
            setState(State.Playing);
        } else {
            playTrack(index);
        }
    }

    /** Plays the index that next() or previous() gave; -1 (no such track) changes nothing. */
    private void moveTo(int index) {
        if (index != -1) {
            playTrack(index);
        }
    }

    private void playTrack(int index) {
        currentItem = playlist.getItem(index);
        // The cursor moves before the broadcasts go out, so the playlist already points at the new
        // track when the screen hears of it.
        playlist.setCurrentIndex(index);
        nowPlayingText = currentItem.title != null && currentItem.title.length() > 0
                         ? currentItem.title : currentItem.uri;
        // reset returns the player to its idle state, the only one in which setDataSource is
        // accepted.
        mediaPlayer.reset();
        broadcast(new Intent(Audio490540.BROADCAST_TRACK_CHANGED)
                      .putExtra(Audio490540.EXTRA_TRACK_INDEX, index));
        broadcast(new Intent(Audio490540.BROADCAST_NOW_PLAYING_TEXT_CHANGED)
                      .putExtra(Audio490540.EXTRA_NOW_PLAYING_TEXT, nowPlayingText));
        setState(State.Preparing);
        try {
            if (currentItem.isRemote()) {
                mediaPlayer.setDataSource(currentItem.uri);
            } else {
                // Asset tracks live under the playlist's folder: folder "audio" and uri "a.mp3"
                // open "audio/a.mp3"; openFd throws an IOException for an asset stored compressed,
                // which leads to failed().
                AssetFileDescriptor file =
                    getAssets().openFd(playlist.audioFolder + "/" + currentItem.uri);
                try {
                    mediaPlayer.setDataSource(file);
                } finally {
                    // The descriptor can be closed as soon as setDataSource returns, since the
                    // player keeps its own hold on the file.
                    file.close();
                }
            }
            // Preparation ends later in onPrepared or onError; until then the state stays
            // Preparing and position queries give -1.
            mediaPlayer.prepareAsync();
        } catch (IOException ex) {
            failed();
        }
    }

    /**
     * A track chosen by the user that cannot be played stops playback; while the service plays on
     * by itself it skips to the following track, until every track of the list failed in a row
     * or no track follows.
     * The error goes out after the state, so the screen is left showing its message.
     */
    private void failed() {
        // Built before playTrack changes nowPlayingText, so it names the track that failed.
        String message = getString(R.string.audio_error_cannot_play, nowPlayingText);
        int index;
        // Example with three tracks: the first skip makes skipCount 1, the second 2, and the third
        // failure reaches 3, which is not below 3, so playback stops. Without autoPlay,
        // short-circuiting leaves the count untouched.
        if (autoPlay && ++skipCount < playlist.size() &&
            (index = playlist.next(Playlist.AdvanceMode.AUTOMATIC)) != -1) {
            // Sent before the next track starts, so the screen gets the error first and then the
            // new track's updates.
            broadcastError(message);
            playTrack(index);
        } else {
            stop();
            broadcastError(message);
        }
    }

    private void advance() {
        int index = playlist.next(Playlist.AdvanceMode.AUTOMATIC);
        // -1 means nothing follows the finished track, which ends playback.
        if (index == -1) {
            stop();
        } else {
            playTrack(index);
        }
    }

    private void stop() {
        mediaPlayer.reset();
        currentItem = null;
        setState(State.Stopped);
        // stopSelf ends the service only once no client is bound, so a bound screen keeps it alive
        // in the Stopped state.
        stopSelf();
    }

    private void setState(State newState) {
        state = newState;
        if (playlist != null) {
            // Mirrored into the playlist, so anything holding the playlist object reads the same
            // state.
            playlist.playerState = newState;
        }
        broadcast(new Intent(Audio490540.BROADCAST_STATE_CHANGED)
                      .putExtra(Audio490540.EXTRA_STATE, newState.name()));
    }

    private void broadcastError(String message) {
        broadcast(new Intent(Audio490540.BROADCAST_ERROR)
                      .putExtra(Audio490540.EXTRA_ERROR_MESSAGE, message));
    }

    private void broadcast(Intent intent) {
        // With CATEGORY_DEFAULT added, a receiver's filter has to list that category to match.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    public void onPrepared(MediaPlayer player) {
        skipCount = 0;
        player.start();
        setState(State.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer player) {
        autoPlay = true;
        advance();
    }

    @Override
    public boolean onError(MediaPlayer player, int what, int extra) {
        failed();
        // Returning true marks the error handled; false would make the player call onCompletion
        // too, which would advance a second time.
        return true;
    }

    public State getState() {
        return state;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        if (playlist != null) {
            // The new playlist takes the service's current state, because setState only writes to
            // the playlist held at the time.
            playlist.playerState = state;
        }
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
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

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    /** The position in milliseconds, or -1 when no track is prepared. */
    public int getCurrentPosition() {
        // The guard keeps position and duration queries away from a player that is preparing or
        // reset.
        return isPrepared() ? mediaPlayer.getCurrentPosition() : -1;
    }

    /** The duration in milliseconds, or -1 when no track is prepared. */
    public int getDuration() {
        return isPrepared() ? mediaPlayer.getDuration() : -1;
    }

    public boolean isPlaying() {
        return state == State.Playing;
    }

    public boolean isPrepared() {
        return state == State.Playing || state == State.Paused;
    }

    public boolean isStopped() {
        return state == State.Stopped;
    }

    public boolean isPaused() {
        return state == State.Paused;
    }

    /** True while the track in hand is a remote one, played as a stream. */
    public boolean isStreaming() {
        return currentItem != null && currentItem.isRemote();
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    public void seekTo(int position) {
        // Seeking happens only on a prepared track; in any other state the call does nothing and
        // sends no broadcast.
        if (isPrepared()) {
            mediaPlayer.seekTo(position);
            broadcast(new Intent(Audio490540.BROADCAST_POSITION_CHANGED)
                          .putExtra(Audio490540.EXTRA_SEEK_POSITION, position));
        }
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        // Without a playlist the defaults apply: OFF here and SEQUENTIAL for the shuffle mode.
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }
}
