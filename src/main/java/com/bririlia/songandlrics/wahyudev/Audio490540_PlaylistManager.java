/*
 * Runs playlist jobs started by LOAD, EXPAND, SAVE or CANCEL intents. onHandleIntent handles the
 * first three on the worker thread, while onStartCommand acts on CANCEL at once on the main
 * thread. LOAD reads a stored playlist into the static currentPlaylist; EXPAND builds a fuller
 * playlist from currentPlaylist plus string-array resources and may then save it; SAVE writes
 * currentPlaylist to a private file. Each outcome passes through setStatus before its broadcast,
 * and volatile fields carry the storage, expander and cancel flag between the two threads.
 */
package com.bririlia.songandlrics.wahyudev;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that loads, expands and saves playlists on its worker thread, one intent at a
 * time. Each status is also stored in SharedPreferences, so other components can query it through
 * getStatus. Results go out as local broadcasts named ACTION_PREFIX + "broadcast.*".
 */
public class Audio490540_PlaylistManager extends IntentService {

    /**
     * Prefix of the action and broadcast names. getPrefix hands it out so receivers can match the
     * broadcast.* actions; the extra keys below use a different prefix.
     */
    private static final String ACTION_PREFIX = "com.bririlia.songandlrics.wahyudev.Audio490540.PlaylistManager.";
    // intents for PlaylistManager:
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String EXTRA_FILENAME = "com.bririlia.songandlrics.wahyudev.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.bririlia.songandlrics.wahyudev.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private final static String EXTRA_FILES_RES_ID = "com.bririlia.songandlrics.wahyudev.PlaylistManager.extra.FILES_RES_ID";
    private final static String EXTRA_TITLES_RES_ID = "com.bririlia.songandlrics.wahyudev.PlaylistManager.extra.TITLES_RES_ID";
    private final static String EXTRA_DESCRIPTIONS_RES_ID = "com.bririlia.songandlrics.wahyudev.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private final static String EXTRA_TRACK_TYPES_RES_ID = "com.bririlia.songandlrics.wahyudev.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private final static String EXTRA_SAVE_AFTER_EXPANDING = "com.bririlia.songandlrics.wahyudev.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private final static String EXTRA_PLAYLIST_ID = "com.bririlia.songandlrics.wahyudev.PlaylistManager.extra.PLAYLIST_ID";
    private final static String EXTRA_STATUS = "com.bririlia.songandlrics.wahyudev.PlaylistManager.extra.STATUS";

    private static final String PREFS_NAME = "com.bririlia.songandlrics.wahyudev.Audio490540.PlaylistManager";
    private static final String PREFS_STATUS = "STATUS";

    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent runs on the worker thread, and both sides read or change them.
     */
    private volatile Playlist.Storage playlistFile;
    private volatile Playlist.Expander playlistExpander;
    /**
     * Holds the last status set by setStatus. broadcastError sends its name, so a status must be
     * set before each error broadcast.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * A max age of 0 makes loadPlaylist accept a stored playlist of any age. A LOAD intent without
     * this extra gets one day instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent result = new Intent(ACTION_LOAD, null, context, Audio490540_PlaylistManager.class);
        result.putExtra(EXTRA_FILENAME, filename);
        result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return result;
    }

    /**
     * Returns null when loading is cancelled, the storage fails, or the file is stale, missing or
     * unreadable. Age example: a playlist saved 30 minutes before now with a one-day max age is
     * FRESH. A timestamp later than now gives a negative age and counts as STALE unless the max
     * age is 0 or less.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist result = null;
        this.playlistFile = new Playlist.Storage();
        if (this.playlistFile != null) {
            try {
                // Taken before load() so the time spent reading is not counted into the age.
                long now = System.currentTimeMillis();
                this.playlistFile.load(this, filename);
                if (!this.playlistFile.isCancelled() &&
                    this.playlistFile.state != Playlist.Storage.State.FAILED) {
                    long age = now - this.playlistFile.timestamp;
                    if (maxAgeMillisecs <= 0 || (age >= 0 && age <= maxAgeMillisecs)) {
                        result = new Playlist(this.playlistFile, this);
                        // The status becomes FRESH and AudioService gets the playlist before
                        // onHandleIntent sets currentPlaylist and broadcasts PLAYLIST_LOADED.
                        setStatus(PlaylistStatus.FRESH);
                        // give the new playlist to the AudioService
                        AudioService.onPlaylistLoaded(result);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException ex) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * Reads the status from SharedPreferences rather than a service field, so it works from any
     * component and while the service is not running; it returns UNKNOWN if nothing was stored
     * yet. valueOf throws IllegalArgumentException for a stored name that is no PlaylistStatus
     * constant.
     */
    static PlaylistStatus getStatus(ContextWrapper wrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = wrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREFS_STATUS))
            result = PlaylistStatus.valueOf(
                prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
        return result;
    }

    public static String getPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Static, so it outlives service instances. LOAD, EXPAND and setPlaylist write it, EXPAND and
     * SAVE read it, and a failed job leaves it as it was.
     */
    static private Playlist currentPlaylist;

    static void setPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename ends with ERROR_SAVING and an error broadcast
     * before any file is opened. openFileOutput with MODE_PRIVATE writes into the app's private
     * storage and replaces an existing file of that name.
     */
    private void savePlaylist(Playlist toBeSaved,
                              String filename) {
        boolean fileNameIsOK = true;
        if (toBeSaved == null ||
            filename == null ||
            "".equals(filename)) {
            fileNameIsOK = false;
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
        if (!fileNameIsOK) {
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        this.playlistFile = new Playlist.Storage(toBeSaved);
        if (this.playlistFile == null) {
            return;
        }
        try {
            this.playlistFile.state = Playlist.Storage.State.RUNNING;
            DataOutputStream ostream = null;
            try {
                ostream = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, MODE_PRIVATE)));
                this.playlistFile.write(ostream);
                this.playlistFile.state = Playlist.Storage.State.FINISHED;
            } catch (IOException ex) {
                this.playlistFile.state = Playlist.Storage.State.FAILED;
                // Rethrown so the outer catch sets ERROR_SAVING and broadcasts. An IOException
                // from flush or close in the finally block also ends up there; close runs even
                // when flush throws.
                throw ex;
            }
            finally {
                if (ostream != null) {
                    try {
                        ostream.flush();
                    } finally {
                        ostream.close();
                    }
                }
            }
            // Reached only after the stream was flushed and closed without an exception, so
            // PLAYLIST_SAVED is sent only for a fully written file.
            setStatus(PlaylistStatus.SAVED);
            Intent msg = new Intent();
            msg.setAction(Audio490540_PlaylistManager.ACTION_PREFIX +
                          "broadcast.PLAYLIST_SAVED");
            msg.addCategory(Intent.CATEGORY_DEFAULT);
            msg.putExtra(EXTRA_FILENAME, filename);
            this.broadcaster.sendBroadcast(msg);
        } catch (IOException ex) {
            ex.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The field is updated first, then the preference with commit(), which writes synchronously.
     * Other components reading getStatus see the new value before any broadcast that follows.
     */
    private void setStatus(PlaylistStatus newStatus) {
        this.status = newStatus;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs == null)
            return;
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
            editor.putString(PREFS_STATUS, newStatus.name());
            editor.commit();
        }
    }

    /**
     * Carries the current status name, plus the filename or playlist id when not null, so
     * receivers can tell which failure happened and for which item.
     */
    private void broadcastError(String filename, String playlistID) {
        Intent msg = new Intent();
        msg.setAction(ACTION_PREFIX + "broadcast.ERROR");
        msg.addCategory(Intent.CATEGORY_DEFAULT);
        msg.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null)
            msg.putExtra(EXTRA_FILENAME, filename);
        if (playlistID != null)
            msg.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        this.broadcaster.sendBroadcast(msg);
    }

    static Playlist getPlaylist() {
        return currentPlaylist;
    }

    /**
     * Checks only the in-memory static playlist; the wrapper is not used.
     */
    static boolean hasPlaylist(ContextWrapper wrapper) {
        return currentPlaylist != null;
    }

    /**
     * EXPANDING counts as both loading and saving, so isBusy is also true during an expansion.
     */
    static boolean isBusy(ContextWrapper wrapper) {
        return isLoading(wrapper) || isSaving(wrapper);
    }

    static boolean isSaved(ContextWrapper wrapper) {
        return getStatus(wrapper) == PlaylistStatus.SAVED;
    }

    static boolean isExpanding(ContextWrapper wrapper) {
        return getStatus(wrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper wrapper) {
        PlaylistStatus result = getStatus(wrapper);
        return  (result == PlaylistStatus.LOADING) ||
                (result == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper wrapper) {
        PlaylistStatus result = getStatus(wrapper);
        return  (result == PlaylistStatus.SAVING) ||
                (result == PlaylistStatus.EXPANDING);
    }

    public Audio490540_PlaylistManager() {
        super("Audio490540_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here because onHandleIntent and savePlaylist send through it.
        // LocalBroadcastManager delivers only to receivers inside this app process.
        this.broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, the storage is left alone; otherwise a pending or running storage job is
        // marked CANCELLED. A pending or running expander is cancelled either way.
        if (this.status != PlaylistStatus.SAVING) {
            if (this.playlistFile != null && (
                this.playlistFile.state == Playlist.Storage.State.PENDING ||
                this.playlistFile.state == Playlist.Storage.State.RUNNING))
                this.playlistFile.state = Playlist.Storage.State.CANCELLED;
        }
        if (this.playlistExpander != null && (
            this.playlistExpander.state == Playlist.Expander.State.PENDING ||
            this.playlistExpander.state == Playlist.Expander.State.RUNNING))
            this.playlistExpander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            final long maxAge =
                    intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
            Playlist playlist;
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            } else {
                playlist = loadPlaylist(filename, maxAge);
                // Cancellation wins over any result. The service flag or a cancelled storage or
                // expander turns the outcome into CANCELLED_LOADING, replacing the status
                // loadPlaylist set.
                if (cancelled ||
                    (this.playlistFile != null && this.playlistFile.isCancelled()) ||
                    (this.playlistExpander != null && this.playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist != null) {
                    if (playlist != null) {
                        Intent msg = new Intent();
                        msg.setAction(Audio490540_PlaylistManager.ACTION_PREFIX +
                                      "broadcast.PLAYLIST_LOADED");
                        msg.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is set before the broadcast, so receivers calling
                        // getPlaylist get the new playlist.
                        currentPlaylist = playlist;
                        msg.putExtra(EXTRA_FILENAME, filename);
                        msg.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        this.broadcaster.sendBroadcast(msg);
                    }
                } else {
                    // The broadcast carries the status from loadPlaylist, such as STALE, NOT_FOUND
                    // or ERROR_LOADING, so the receiver can tell why nothing was loaded.
                    Intent msg = new Intent();
                    msg.setAction(Audio490540_PlaylistManager.ACTION_PREFIX +
                                  "broadcast.PLAYLIST_NOT_LOADED");
                    msg.addCategory(Intent.CATEGORY_DEFAULT);
                    msg.putExtra(EXTRA_STATUS, this.status.name());
                    msg.putExtra(EXTRA_FILENAME, filename);
                    this.broadcaster.sendBroadcast(msg);
                }
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // EXPAND works on whatever playlist the last LOAD or setPlaylist left in
            // currentPlaylist. Without one it ends in ERROR_EXPANDING.
            final Playlist partialPlaylist = currentPlaylist;
            final int filesResID =
                    intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesResID =
                    intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptionsResID =
                    intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesResID =
                    intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            final String filename =
                    intent.getStringExtra(EXTRA_FILENAME);
            // A null filename passes the empty-string test; savePlaylist then rejects it with
            // ERROR_SAVING after the expansion has been broadcast.
            final boolean isToBeSaved =
                    !"".equals(filename) &&
                    (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
            Playlist playlist = null;
            String playlistID = null;
            if (partialPlaylist != null) {
                playlistID = partialPlaylist.id;
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, partialPlaylist.id);
                } else if (partialPlaylist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        this.playlistExpander =
                                new Playlist.Expander(
                                    partialPlaylist.id,
                                    partialPlaylist.title);
                        if (this.playlistExpander != null) {
                            // All four resource-id extras are needed: the default 0 is no valid
                            // resource id, and getStringArray throws Resources.NotFoundException
                            // for it.
                            String[] filenames =
                                    resources.getStringArray(filesResID);
                            String[] titles =
                                    resources.getStringArray(titlesResID);
                            String[] descriptions =
                                    resources.getStringArray(descriptionsResID);
                            String[] trackTypes =
                                    resources.getStringArray(trackTypesResID);
                            // The expander takes the id and title in its constructor and these
                            // four fields here from the partial playlist; the resource arrays
                            // supply the tracks.
                            this.playlistExpander.description = partialPlaylist.description;
                            this.playlistExpander.artwork = partialPlaylist.artwork;
                            this.playlistExpander.author = partialPlaylist.author;
                            this.playlistExpander.source = partialPlaylist.source;
                            playlist = this.playlistExpander.addTracks(
                                    filenames,
                                    titles,
                                    descriptions,
                                    trackTypes
                            ).build();
                        }
                    }
                }
                // Cancellation is checked after build(), so a cancelled expansion reports
                // CANCELLED_EXPANDING even when a playlist was built.
                if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistID);
                } else if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // give the new playlist to the AudioService
                    AudioService.onPlaylistExpanded(playlist);
                    // AudioService gets the expanded playlist before currentPlaylist is replaced
                    // and PLAYLIST_EXPANDED is sent.
                    if (playlist != null) {
                        Intent msg = new Intent();
                        msg.setAction(Audio490540_PlaylistManager.ACTION_PREFIX +
                                      "broadcast.PLAYLIST_EXPANDED");
                        msg.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        msg.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        this.broadcaster.sendBroadcast(msg);
                    }
                    // Saving runs on the same worker thread after the expanded broadcast, so the
                    // status goes EXPANDED, then SAVING, then SAVED or ERROR_SAVING.
                    if (isToBeSaved) {
                        savePlaylist(playlist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistID);
                }
            } else {
                // With no partial playlist, playlistID is still null, so the error broadcast
                // carries no id.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistID);
            }
        } else if (ACTION_SAVE.equals(action)) {
            // SAVE writes currentPlaylist. With none, savePlaylist turns SAVING straight into
            // ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            savePlaylist(currentPlaylist,
                         intent.getStringExtra(EXTRA_FILENAME));
        }
    }

    /**
     * Runs on the main thread for every start request before the intent is queued, so CANCEL takes
     * effect while an earlier intent is still being handled. The CANCEL intent is still passed to
     * super and queued, but onHandleIntent has no branch for it.
     */
    @Override
    public int onStartCommand(Intent intent,
                              int flags,
                              int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                this.cancelled = true;
                if (this.playlistFile != null)
                    this.playlistFile.state =
                            Playlist.Storage.State.CANCELLED;
                if (this.playlistExpander != null)
                    this.playlistExpander.cancel();
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Set on the main thread by CANCEL and read on the worker thread by the LOAD and EXPAND
     * handling; SAVE does not check it.
     */
    private volatile boolean cancelled;

    private android.support.v4.content.LocalBroadcastManager broadcaster;
}
