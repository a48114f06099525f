/*
 * Runs a playlist screen whose playback happens in a separately bound player service. onStart
 * binds the player and cache services and registers three local broadcast receivers, and onStop
 * unbinds and unregisters them. The playlist comes from one of three sources: the playlist
 * manager's in-memory copy, a load or expansion by that manager service (answered through
 * PlaylistManagerReceiver), or a direct build from four parallel string-array resources. Shuffle
 * and repeat modes persist in a named preferences file and are copied into both the local playlist
 * and the service's playlist. Context-menu group ids route a row to ringtone setting, sharing, the
 * two track-info dialogs, or cache actions.
 */
package com.bririlia.songandlrics.wahyudev;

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
import android.content.res.Resources;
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
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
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
import java.util.ArrayList;

/**
 * The activity is its own click listener and its own adapter callback. The buttons wired in
 * onCreate and the PlaylistAdapter built in refreshPlaylistView all call back into this one
 * instance.
 */
public class Audio490540 extends AndromoActivity
  implements View.OnClickListener,
    PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackContextMenuListener {

  // ---------------------------- Constants ---------------------------

  private static final String PLAYLIST_FILENAME = "Audio490540_playlist.json";
  /**
   * Shared cache file that cacheConnection switches the cache service to. It is a non-empty
   * constant, so the switch-over block there runs on every connection.
   */
  private static final String CACHE_FILENAME = "audio_cache.dat";
  /**
   * Per-activity cache file that cacheConnection asks AudioCacheLoader to fold into
   * CACHE_FILENAME.
   */
  private static final String MERGE_FILENAME = "Audio490540_cache.dat";

  /**
   * Named preferences file holding the shuffle and repeat mode names. The list scroll index,
   * player state and current track go instead to the activity-private file returned by
   * getPreferences.
   */
  static final String PREFS_NAME =
    "com.bririlia.songandlrics.wahyudev.AudioActivity";
  static final String PREFS_REPEAT_MODE = "REPEAT_MODE";
  /**
   * The stored value is a ShuffleMode constant name that getShuffleMode reads back with valueOf.
   * Renaming an enum constant therefore makes an old stored value throw IllegalArgumentException.
   */
  static final String PREFS_SHUFFLE_MODE = "PLAYLIST_MODE";
  static final String PREFS_PLAYER_STATE = "playerState";
  static final String PREFS_CURRENT_TRACK = "currentTrack";
  static final String PREFS_LIST_INDEX = "listIndex";

  /**
   * Action and extra names shared with SetRingtoneService. setRingtone fills the three extras, and
   * SetRingtoneReceiver is registered for RINGTONE_SET and ERROR.
   */
  static final String RINGTONE_SET =
    "com.bririlia.songandlrics.wahyudev.SetRingtoneService.RINGTONE_SET";
  static final String ERROR =
    "com.bririlia.songandlrics.wahyudev.SetRingtoneService.ERROR";
  static final String EXTRA_AUDIO_FOLDER =
    "com.bririlia.songandlrics.wahyudev.SetRingtoneService.AUDIO_FOLDER";
  static final String EXTRA_AUDIO_ITEM =
    "com.bririlia.songandlrics.wahyudev.SetRingtoneService.AUDIO_ITEM";
  static final String EXTRA_RINGTONE_TYPE =
    "com.bririlia.songandlrics.wahyudev.SetRingtoneService.RINGTONE_TYPE";

  /**
   * Local broadcasts sent by the player service. onStart registers all five for
   * AudioServiceReceiver on one filter.
   */
  static final String BROADCAST_STATE_CHANGED =
    "com.bririlia.songandlrics.wahyudev.broadcast.STATE_CHANGED";
  static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED =
    "com.bririlia.songandlrics.wahyudev.broadcast.NOW_PLAYING_TEXT_CHANGED";
  static final String BROADCAST_POSITION_CHANGED =
    "com.bririlia.songandlrics.wahyudev.broadcast.POSITION_CHANGED";
  static final String BROADCAST_TRACK_CHANGED =
    "com.bririlia.songandlrics.wahyudev.broadcast.TRACK_CHANGED";
  static final String BROADCAST_ERROR =
    "com.bririlia.songandlrics.wahyudev.broadcast.ERROR";

  /**
   * Extra keys carried on intents to the player service and on its broadcasts. EXTRA_TRACK_INDEX
   * selects the track to play, and EXTRA_STATE, EXTRA_SEEK_POSITION, EXTRA_NOW_PLAYING_TEXT and
   * EXTRA_ERROR_MESSAGE are read from its broadcasts.
   */
  static final String EXTRA_PLAYLIST_ID =
    "com.bririlia.songandlrics.wahyudev.extra.PLAYLIST_ID";
  static final String EXTRA_PLAYER_TYPE =
    "com.bririlia.songandlrics.wahyudev.extra.PLAYER_TYPE";
  static final String EXTRA_TRACK_INDEX =
    "com.bririlia.songandlrics.wahyudev.extra.TRACK_INDEX";
  static final String EXTRA_SEEK_POSITION =
    "com.bririlia.songandlrics.wahyudev.extra.SEEK_POSITION";
  static final String EXTRA_NOW_PLAYING_TEXT =
    "com.bririlia.songandlrics.wahyudev.extra.NOW_PLAYING_TEXT";
  static final String EXTRA_PLAYLIST_PREFIX =
    "com.bririlia.songandlrics.wahyudev.extra.PLAYLIST_MANAGER_PREFIX";
  static final String EXTRA_PLAYLIST_LOAD_INTENT =
    "com.bririlia.songandlrics.wahyudev.extra.PLAYLIST_LOAD_INTENT";
  static final String EXTRA_STATE =
    "com.bririlia.songandlrics.wahyudev.extra.STATE";
  static final String EXTRA_ERROR_MESSAGE =
    "com.bririlia.songandlrics.wahyudev.extra.ERROR_MESSAGE";

  private static boolean defaultEnabled = true;
  /**
   * Static, so one checker serves every instance of this activity; isParentReachable queries it.
   */
  private static AndromoActivity.ParentChecker parentChecker =
    new AndromoActivity.ParentChecker();

  // ---------------------------- Instance Variables ---------------------------

  private int swatchColor;
  /**
   * Last text passed to setTrackTitle, kept even when the view is missing. Several places compare
   * it with the no_track string to decide whether the title may be replaced, and it is saved
   * across recreation.
   */
  private String statusText;
  /**
   * Set in onServiceConnected from the binder's serviceReference and cleared in onDestroy. Binding
   * completes asynchronously, so code that uses it checks for null first.
   */
  private AudioService audioService;
  private AudioServiceReceiver audioServiceReceiver;
  private boolean cacheServiceBound;
  private AudioCacheService audioCacheService;
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  private LocalBroadcastManager broadcastManager;
  /**
   * Started fresh each time the cache service connects and cancelled in onStop.
   */
  private CacheSyncTask cacheSyncTask;
  private View trackInfoView;
  /**
   * Scroll offset of the track-info dialog. onSaveInstanceState captures it, and onPrepareDialog
   * reapplies it once the description is shown.
   */
  int trackInfoScrollY;
  /**
   * Text fields shown in dialog 2. fillTrackInfo sets them, they survive recreation through the
   * saved bundle, and onPrepareDialog hides a section whose field is null or empty.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Item whose info is being fetched while progress dialog 3 is up. It is saved as a Parcelable,
   * so after recreation onCreate sees it and the fetch can start again.
   */
  AudioItem pendingTrackInfoItem;
  /**
   * The running info fetch. It is cancelled when the progress dialog is cancelled or the activity
   * is destroyed, and cleared by showTrackInfo when results arrive.
   */
  AsyncLoader trackInfoTask;
  /**
   * Compared by isDifferentFromLastBadHtml. A live stream whose uri equals this value skips the
   * Shoutcast fetch and gets empty info.
   */
  volatile String lastBadHtml;
  /**
   * True when the playlist manager loads or expands the playlist rather than onCreate building it.
   * It gates saving in onStop and refreshing in onRestart, and is kept across recreation.
   */
  private boolean playlistExpandable;
  private boolean autoPlayPending;
  private boolean configRetained;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  /**
   * Set from the menu only when needRefreshAction is true; otherwise it is null. While it is null,
   * startRefreshAnimation defers through startProgressWhenReady.
   */
  private MenuItem refreshMenuItem;
  /**
   * Remembers a refresh animation that was requested before the menu existed. onCreateOptionsMenu
   * replays it, and it is saved across recreation.
   */
  private boolean startProgressWhenReady;
  /**
   * Decides in onCreateOptionsMenu whether the refresh item stays in the menu. It is true only for
   * expandable playlists.
   */
  private boolean needRefreshAction;
  /**
   * True while dialog 2 should be on screen. The dialog's OK and cancel handlers clear it, and
   * onPrepareDialog fills the dialog only when it is set.
   */
  boolean showingTrackInfo;
  private Playlist playlist;
  private AudioCacheApi pendingCacheTask;
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView titleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  /**
   * -1 means not yet looked up. onCreate fills it from AppInfo, and both share paths use it to
   * name the app when there is no track text.
   */
  int appLabelId = -1;
  /**
   * Ringtone type waiting on a permission, or -1: 1 is ringtone, 2 notification and 3 alarm. It is
   * paired with pendingTrackIndex, and both go back to -1 when the flow completes, is declined or
   * is cancelled.
   */
  private int permissionRequestCode = -1;
  private int pendingTrackIndex = -1;
  private PlayerType playerType = PlayerType.STREAM;
  private Toast toast = null;
  /**
   * Both colors start at the same constant and are replaced by applyToolbarTheme. activeColor
   * tints the controls and indicators that are on; inactiveColor tints indicators that are off.
   */
  private int activeColor = -536870913;
  private int inactiveColor = -536870913;
  /**
   * serviceBound tracks a live player connection. serviceBindRequested keeps onStart and playTrack
   * from binding again while a bind is outstanding. onStop clears both when it unbinds a connected
   * service.
   */
  private boolean serviceBound = false;
  private boolean serviceBindRequested = false;
  /**
   * Feature switches for the row context menu. Each of these four is checked both when the menu is
   * built and again when an entry is chosen; shareMenuEnabled controls the toolbar share action
   * instead.
   */
  private boolean ringtoneEnabled = true;
  private boolean notificationEnabled = true;
  private boolean alarmEnabled = true;
  private boolean shareEnabled = true;
  private boolean shareMenuEnabled = true;
  /**
   * Flipped by blinkTimer on each run to swap the current-time view between visible and invisible
   * while playback is paused.
   */
  private boolean titleBlinkOn = false;
  /**
   * Created with the activity, so it posts to the thread that constructed it. Dialog changes from
   * the fetch callbacks and from onPrepareDialog are deferred through it.
   */
  private final Handler uiHandler = new Handler();
  private int lastRotation = -1;
  /**
   * Track index taken from the launching intent's AutoPlayTrack extra, or -1. Either
   * refreshPlaylistView or the player connection consumes it once and resets it to -1.
   */
  private int autoPlayTrack = -1;

  // ---------------------------- Connections ---------------------------

  private ServiceConnection playerConnection = new ServiceConnection() {

    // Stores the service and refreshes the controls, then reconciles playlists. If the service
    // holds a non-empty playlist that isSamePlaylist with the local one, the service's instance
    // replaces the local one. If the service holds a different non-empty list, it is left alone.
    // If the service has no list or an empty one, it receives the local list. A pending auto-play
    // runs only after that reconciliation.
    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
      // The binder exposes the service through serviceReference. If that yields null, the guarded
      // blocks below are skipped, though serviceBound is still set.
      audioService =
        (AudioService) ((ServiceBinder) service).serviceReference.get();
      serviceBound = true;
      bindPlayerControls();
      // Paused playback of this screen's playlist is shown by blinking the elapsed-time text.
      if (audioService != null && isServicePlayingPlaylist() &&
          audioService.getState() ==
            AudioService.State.Paused) {
        startTitleBlink();
      }
      if (playlist != null && audioService != null) {
        Playlist servicePlaylist =
          audioService.getPlaylist();
        if (servicePlaylist != null &&
            servicePlaylist.size() != 0) {
          if (playlist.isSamePlaylist(
            servicePlaylist)) {
            // After this assignment the activity and the service refer to one Playlist object, so
            // index and mode changes made here act on the service's list as well.
            playlist =
              servicePlaylist;
            // Clears the service's skip counter and turns off its auto-play before any track is
            // started from this screen.
            audioService.skipCount = 0;
            audioService.setAutoPlay(
              false);
            PlaylistAdapter adapter =
              (PlaylistAdapter)
                recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(servicePlaylist);
            }
          }
        } else {
          // The service had no playlist or an empty one, so it receives the local list.
          audioService.setPlaylist(
            playlist);
          audioService.skipCount = 0;
          audioService.setAutoPlay(
            false);
        }
        // An AutoPlayTrack index from the launching intent takes priority over the generic pending
        // flag. Each is cleared after use, so it plays only once.
        if (autoPlayTrack >= 0) {
          playTrack(autoPlayTrack);
          autoPlayTrack = -1;
          autoPlayPending = false;
        } else if (autoPlayPending) {
          playTrack(0);
          autoPlayPending = false;
        }
      }
      // The indicators are drawn from the stored preferences, not from the service's modes.
      updateShuffleIndicator(
        getShuffleMode());
      updateRepeatIndicator(
        getRepeatMode());
    }

    // Only clears the flag. audioService keeps its last reference until onDestroy.
    @Override
    public final void onServiceDisconnected(ComponentName name) {
      serviceBound = false;
    }
  };

  private ServiceConnection cacheConnection =
    new ServiceConnection() {
      // Points the cache service at CACHE_FILENAME, queues a one-time merge of this activity's own
      // file, and then starts a CacheSyncTask to reconcile the cache map with the playlist. A new
      // task is created on each connection because an AsyncTask instance can be executed only
      // once.
      @Override
      public final void onServiceConnected(ComponentName name, IBinder service) {
        audioCacheService =
          (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
        cacheServiceBound = true;

        // Switch the cache service over to the shared cache file
        if (CACHE_FILENAME.length() > 0) {
          // If a map is already held under a different non-empty name, that file is saved and
          // unloaded before the switch, so its entries are written out first. If the current name
          // is null or empty, the shared file is loaded directly with true as the second argument.
          // With no map at all, the file is loaded with false.
          if (audioCacheService.cacheMap != null) {
            if (!CACHE_FILENAME.equals(audioCacheService.currentFilename)) {
              if (audioCacheService.currentFilename == null ||
                  audioCacheService.currentFilename.length() <= 0) {
                audioCacheService.loadCache(CACHE_FILENAME, true);
              } else {
                audioCacheService.saveCache(audioCacheService.currentFilename);
                audioCacheService.unloadCache(audioCacheService.currentFilename);
                audioCacheService.loadCache(CACHE_FILENAME, false);
              }
            }
          } else {
            audioCacheService.loadCache(CACHE_FILENAME, false);
          }
        }

        // Merge this activity's own cache file into the shared one
        // This activity's own cache file is merged into the shared one only once. The merge is
        // skipped when it is already loaded or already the current file. The loader is told to
        // delete it after merging.
        if (MERGE_FILENAME.length() > 0 &&
            !AudioCacheService.hasCache(audioCacheService, MERGE_FILENAME) &&
            !MERGE_FILENAME.equals(audioCacheService.currentFilename)) {
          Intent serviceIntent =
            new Intent(audioCacheService, AudioCacheLoader.class);
          serviceIntent.putExtra(
            "com.example.songlyrics.extra.FILENAME",
            MERGE_FILENAME);
          serviceIntent.putExtra(
            "com.example.songlyrics.extra.MERGE_AND_DELETE",
            true);
          audioCacheService.startService(serviceIntent);
        }
        // The activity field gives the background pass access to the playlist, both services and
        // isCacheFileReady.
        cacheSyncTask = new CacheSyncTask();
        cacheSyncTask.activity = Audio490540.this;
        cacheSyncTask.execute();
      }

      // Drops the bound flag and any pending cache task; audioCacheService itself is left as it
      // was.
      @Override
      public final void onServiceDisconnected(ComponentName name) {
        cacheServiceBound = false;
        pendingCacheTask = null;
      }
    };

  /**
   * Wraps a runnable that flips currentTimeView between visible and invisible. startTitleBlink and
   * stopTitleBlink drive it through the runner's handler, runnable, delayMillis and running
   * fields.
   */
  private DelayedRunner blinkTimer =
    new DelayedRunner(
      new Runnable() {
        @Override
        public final void run() {
          // Before the flip, titleBlinkOn false hides the view on this run; the next run shows it
          // again.
          if (currentTimeView != null) {
            currentTimeView
              .setVisibility(
                (titleBlinkOn)
                  ? View.VISIBLE
                  : View.INVISIBLE);
            titleBlinkOn =
              !titleBlinkOn;
          }
        }
      });

  /**
   * Moves the seek bar and the elapsed-time text to the service's position, then reposts itself
   * after 1000 ms only while the service reports it is playing. Pausing or stopping therefore ends
   * the loop, and bindPlayerControls restarts it.
   */
  private Runnable progressUpdater =
    new Runnable() {
      @Override
      public final void run() {
        String positionString;
        if (audioService != null) {
          if (seekBar != null) {
            int position =
              audioService
                .getCurrentPosition();
            // -1 from getCurrentPosition means there is no position, so the text falls back to
            // 0:00.
            if (position !=
                -1) {
              seekBar.setProgress(
                position);
              positionString =
                TimeFormat.format(
                  position);
            } else {
              seekBar.setProgress(
                position);
              positionString =
                "0:00";
            }
            setCurrentTimeText(
              positionString);
            if (audioService
              .isPlaying()) {
              seekBar.postDelayed(
                progressUpdater,
                1000L);
            }
          }
        }
      }
    };

  // ---------------------------- Private methods ---------------------------

  private String buildNowPlayingText(AudioItem item) {
    // Builds the text placed into the listening_to string. The title comes first, followed by
    // whatever artist, album and year exist, in parentheses and separated by commas. A remote
    // item's uri is appended after a space. With no title the uri alone is used, and with neither
    // the argument is empty. For example, title Song, artist A, no album and year 1999 gives Song
    // (A, 1999).
    String text = "";
    if (item != null) {
      String title = item.title;
      if (title != null &&
          title.length() > 0) {
        boolean hasArtist =
          (item.artist != null &&
           item.artist.length() > 0);
        boolean hasAlbum =
          (item.album != null &&
           item.album.length() > 0);
        boolean hasYear =
          (item.year != null &&
           item.year.length() > 0);

        if (hasArtist || hasAlbum ||
            hasYear) {
          String details =
            title + " (";
          if (hasArtist) {
            details += item.artist;
            if (hasAlbum) {
              details +=
                ", " + item.album;
            }
            if (hasYear) {
              details +=
                ", " + item.year;
            }
          } else {
            // With no artist the album leads, so Song, album B, year 2001 gives Song (B, 2001); a
            // year alone gives Song (2001).
            if (hasAlbum) {
              details += item.album;
              if (hasYear) {
                details +=
                  ", " + item.year;
              }
            } else {
              if (hasYear) {
                details += item.year;
              }
            }
          }
          title = details + ")";
        }
        // For remote items the uri follows the decorated title after one space; local items show
        // only the title part.
        if (item.isRemote()) {
          text = (title.length() > 0 ? title + " " : title) + item.uri;
        } else {
          text = title;
        }
      } else if (item.uri != null &&
                 item.uri.length() > 0) {
        text = item.uri;
      }
    }
    return getString(
      R.string.listening_to, text);
  }

  /**
   * Final step of the ringtone flow. It records the request, asks for WRITE_EXTERNAL_STORAGE if
   * that permission is missing, and otherwise calls setRingtone at once. When it asks, the answer
   * arrives in onRequestPermissionsResult under the same type code 1, 2 or 3, so these codes must
   * match the switch there. When the system says a rationale is due, a confirm dialog comes first;
   * its negative and cancel paths drop the pending request.
   */
  private void
  requestStoragePermissionThenSet(
    int permissionRequestType,
    int trackIndex) {
    // Stored before anything else so the dialog's positive button and onRequestPermissionsResult
    // can read the type and the track after this method returns.
    permissionRequestCode =
      permissionRequestType;
    pendingTrackIndex =
      trackIndex;
    if (ContextCompat
          .checkSelfPermission(
            this,
            Manifest
              .permission
              .WRITE_EXTERNAL_STORAGE) !=
        PackageManager
          .PERMISSION_GRANTED) {
      if (ActivityCompat
            .shouldShowRequestPermissionRationale(
              this,
              Manifest
                .permission
                .WRITE_EXTERNAL_STORAGE)) {
        showConfirmDialog(
          getString(
            R.string
              .file_save_permission_request),
          new DialogInterface
            .OnClickListener() {
            @Override
            public final void onClick(
              DialogInterface dialog,
              int which) {
              switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                  // The ringtone type code doubles as the permission request code.
                  ActivityCompat
                    .requestPermissions(
                      Audio490540.this,
                      new String[]{
                        Manifest
                          .permission
                          .WRITE_EXTERNAL_STORAGE},
                      permissionRequestCode);
                  break;
                default:
                  Audio490540.this.permissionRequestCode =
                    -1;
                  Audio490540.this.pendingTrackIndex =
                    -1;
                  break;
              }
            }
          },
          new DialogInterface
            .OnCancelListener() {
            @Override
            public final void onCancel(
              DialogInterface dialog) {
              Audio490540.this.permissionRequestCode =
                -1;
              Audio490540.this.pendingTrackIndex =
                -1;
            }
          });
        return;
      }
      ActivityCompat
        .requestPermissions(
          this,
          new String[]{
            Manifest
              .permission
              .WRITE_EXTERNAL_STORAGE},
          permissionRequestType);
      return;
    }
    // The permission is already held, so the type code maps to a RingtoneManager type; an unknown
    // code does nothing.
    switch (permissionRequestType) {
      case 1:
        // Ringtone
        setRingtone(
          trackIndex,
          RingtoneManager
            .TYPE_RINGTONE);
        break;
      case 2:
        // Notification
        setRingtone(
          trackIndex,
          RingtoneManager
            .TYPE_NOTIFICATION);
        break;
      case 3:
        // Alarm
        setRingtone(
          trackIndex,
          RingtoneManager
            .TYPE_ALARM);
        break;
      default:
        break;
    }
    // The request finished synchronously, so the pending state is cleared here.
    permissionRequestCode = -1;
    pendingTrackIndex =
      -1;
  }

  /**
   * Asks the playlist manager service to load PLAYLIST_FILENAME, passing the maximum age in
   * milliseconds. The outcome comes back as a PlaylistManager broadcast: PLAYLIST_LOADED,
   * PLAYLIST_NOT_LOADED or ERROR.
   */
  private void loadPlaylistIfStale(
    long expirationTime) {
    Intent intent =
      new Intent(
        "com.bririlia.songandlrics.wahyudev.Audio490540.PlaylistManager.action.LOAD",
        null,
        this,
        Audio490540_PlaylistManager
          .class);
    intent.putExtra(
      "com.bririlia.songandlrics.wahyudev.PlaylistManager.extra.FILENAME",
      PLAYLIST_FILENAME);
    intent.putExtra(
      "com.bririlia.songandlrics.wahyudev.PlaylistManager.extra.MAX_AGE_MILLISECS",
      expirationTime);
    startService(intent);
  }

  /**
   * Fills the dialog fields from a TrackInfo. With real info (anything other than null or the
   * instance returned by TrackInfo.empty()), the title gains the stream title and the status block
   * lists online state, listeners, peak, maximum and bitrate on separate lines. Without it, only
   * the item's title and description remain. Artist, album and year are cleared on every call, so
   * those sections stay hidden.
   */
  private void fillTrackInfo(
    AudioItem item,
    TrackInfo trackInfo) {
    String shoutcast;
    if (trackInfo != null &&
        trackInfo !=
          TrackInfo
            .empty()) {
      String systemLineSeparator =
        System
          .getProperty(
            "line.separator");
      // A non-empty stream title is appended after a blank line. For example, item title Radio X
      // and stream title Live Show give Radio X, two line separators, then Live Show.
      trackInfoTitle =
        trackInfo.getStreamTitle()
                 .length() >
        0
          ? item.title +
          systemLineSeparator +
          systemLineSeparator +
          trackInfo
            .getStreamTitle()
          : item.title;
      // A status of 0 shows the offline string; any other value shows online. Each of the
      // following four lines fills one resource format with the listener or bitrate numbers.
      shoutcast =
        getString(
          trackInfo.status !=
            0
            ? R.string
            .metadata_status_online
            : R.string
            .metadata_status_offline)
          + systemLineSeparator +
          getString(
            R.string
              .metadata_current_listeners,
            trackInfo.currentListeners,
            trackInfo.uniqueListeners)
          + systemLineSeparator +
          getString(
            R.string
              .metadata_peak_listeners,
            trackInfo.peakListeners)
          + systemLineSeparator +
          getString(
            R.string
              .metadata_max_listeners,
            trackInfo.maxListeners)
          + systemLineSeparator +
          getString(
            R.string
              .metadata_bitrate,
            trackInfo.bitrate);
    } else {
      // No usable info, so the Shoutcast block is empty and onPrepareDialog hides that section.
      trackInfoTitle =
        item.title;
      shoutcast =
        "";
    }
    trackInfoShoutcast =
      shoutcast;
    trackInfoArtist =
      "";
    trackInfoAlbum =
      "";
    trackInfoYear =
      "";
    trackInfoDescription =
      item.description;
  }

  /**
   * Called from the fetch callbacks. It clears the task and the pending item, then posts the
   * dialog switch through uiHandler: the progress dialog 3 is removed and the info dialog 2 is
   * shown.
   */
  private void showTrackInfo(
    final AudioItem item,
    final TrackInfo trackInfo) {
    trackInfoTask =
      null;
    pendingTrackInfoItem =
      null;

    if (uiHandler != null) {
      uiHandler
        .post(
          new Runnable() {
            @Override
            public final void run() {
              // Fill in the info display and show the track info dialog
              removeDialog(3);
              fillTrackInfo(item, trackInfo);
              // The scroll resets to the top for fresh info. showingTrackInfo must be set before
              // showDialog, because onPrepareDialog fills dialog 2 only while it is true.
              trackInfoScrollY =
                0;

              showingTrackInfo =
                true;

              showDialog(2);

              isDifferentFromLastBadHtml(
                item.uri);
            }
          });
    }
  }

  /**
   * Static entry point for helper classes that hold an owner reference; it forwards to the
   * instance method.
   */
  static void showTrackInfo(
    Audio490540 owner, AudioItem item, TrackInfo trackInfo) {
    owner.showTrackInfo(item, trackInfo);
  }

  /** The track-info helper classes call these three; the screen shows no album art. */
  static void setOnPrepareListener(Audio490540 owner) {
  }

  static void getAlbumArtFile(Audio490540 owner) {
  }

  static void setupAlbumArtListener(Audio490540 owner) {
  }

  /**
   * Tints the shuffle button with activeColor for SHUFFLE and inactiveColor for SEQUENTIAL or any
   * other mode. The icon is reset only in the sequential and default cases.
   */
  private void
  updateShuffleIndicator(
    Playlist.ShuffleMode shuffleMode) {
    ImageButton shuffleButton =
      findViewById(
          R.id
            .indicator_shuffle);
    if (shuffleButton !=
        null) {
      int color;
      switch (shuffleMode) {
        case SEQUENTIAL:
          shuffleButton
            .setImageDrawable(
              getResources()
                .getDrawable(
                  R.drawable
                    .ic_shuffle_black_24dp));
          color = inactiveColor;
          break;
        case SHUFFLE:
          color = activeColor;
          break;
        default:
          shuffleButton
            .setImageDrawable(
              getResources()
                .getDrawable(
                  R.drawable
                    .ic_shuffle_black_24dp));
          shuffleButton
            .setColorFilter(
              inactiveColor,
              PorterDuff
                .Mode
                .SRC_IN);
          return;
      }
      shuffleButton
        .setColorFilter(
          color,
          PorterDuff
            .Mode
            .SRC_IN);
    }
  }

  /**
   * Applies a shuffle mode to the local playlist and to the service's playlist, then updates the
   * indicator, stores the mode name and shows a toast when a message is given. When switching to
   * SHUFFLE, the service reuses the local shuffle order if the sizes match or its item list is
   * null or empty, so both lists follow one order; otherwise it shuffles on its own.
   */
  private void setShuffleMode(
    Playlist.ShuffleMode shuffleMode,
    String toastMessage) {
    if (playlist != null) {
      playlist.shuffleMode = shuffleMode;
      if (shuffleMode ==
          Playlist.ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
    }
    Playlist servicePlaylist =
      audioService != null
        ? audioService
        .getPlaylist()
        : null;
    if (servicePlaylist !=
        null) {
      servicePlaylist.shuffleMode =
        shuffleMode;
      if (shuffleMode ==
          Playlist.ShuffleMode.SHUFFLE) {
        boolean copied = false;
        if (playlist !=
              null) {
          // For example, a local order of 12 entries and a service list of 12 items copies the
          // order, while a service list of 10 items is reshuffled separately.
          if (playlist.shuffleOrder !=
                null &&
              (servicePlaylist
                 .items ==
                 null ||
               servicePlaylist
                 .items
                 .size() ==
                 0 ||
               playlist.shuffleOrder
                 .size() ==
                 servicePlaylist
                   .items
                   .size())) {
            servicePlaylist.shuffleOrder =
              new ArrayList<>(
                playlist.shuffleOrder);
            copied = true;
          }
        }
        if (!copied) {
          servicePlaylist.shuffle();
        }
      }
    }
    updateShuffleIndicator(
      shuffleMode);

    SharedPreferences prefs =
      getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor =
        prefs.edit();
      if (editor != null) {
        editor.putString(
          PREFS_SHUFFLE_MODE,
          shuffleMode.name());
        // commit writes synchronously, so an immediate getShuffleMode reads the new value.
        editor.commit();
      }
    }
    if (toastMessage != null &&
        toastMessage.length() > 0) {
      showToast(toastMessage);
    }
  }

  /**
   * OFF shows the plain repeat icon in inactiveColor, ONE_TRACK the repeat-one icon in
   * activeColor, and ALL_TRACKS the plain icon in activeColor. Any other value gets the plain icon
   * in inactiveColor.
   */
  private void
  updateRepeatIndicator(
    Playlist.RepeatMode repeatMode) {
    ImageView repeatButton =
      findViewById(
          R.id
            .indicator_repeat);
    if (repeatButton !=
        null) {
      int color;
      switch (repeatMode) {
        case OFF:
          repeatButton
            .setImageDrawable(
              getResources()
                .getDrawable(
                  R.drawable
                    .ic_repeat_black_24dp));
          color = inactiveColor;
          break;
        case ONE_TRACK:
          repeatButton
            .setImageDrawable(
              getResources()
                .getDrawable(
                  R.drawable
                    .ic_repeat_one_black_24dp));
          color = activeColor;
          break;
        case ALL_TRACKS:
          repeatButton
            .setImageDrawable(
              getResources()
                .getDrawable(
                  R.drawable
                    .ic_repeat_black_24dp));
          repeatButton
            .setColorFilter(
              ThemeUtils
                .getColor(
                  this,
                  R.attr
                    .colorPrimary));
          color = activeColor;
          break;
        default:
          repeatButton
            .setImageDrawable(
              getResources()
                .getDrawable(
                  R.drawable
                    .ic_repeat_black_24dp));
          repeatButton
            .setColorFilter(
              inactiveColor,
              PorterDuff
                .Mode
                .SRC_IN);
          return;
      }
      repeatButton
        .setColorFilter(
          color,
          PorterDuff
            .Mode
            .SRC_IN);
    }
  }

  /**
   * Unlike shuffle, the service is told through its own setRepeatMode call rather than by editing
   * its playlist. The local playlist, the indicator and the stored preference follow, and a toast
   * appears only for a non-empty message.
   */
  private void setRepeatMode(
    Playlist.RepeatMode repeatMode,
    String toastMessage) {
    if (audioService != null) {
      audioService.setRepeatMode(
        repeatMode);
    }
    if (playlist != null) {
      playlist.repeatMode = repeatMode;
    }
    updateRepeatIndicator(
      repeatMode);

    SharedPreferences prefs =
      getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor =
        prefs.edit();
      if (editor != null) {
        editor.putString(
          PREFS_REPEAT_MODE,
          repeatMode.name());
        editor.commit();
      }
    }
    if (toastMessage != null &&
        toastMessage.length() > 0) {
      showToast(toastMessage);
    }
  }

  /**
   * One click listener serves both buttons, so callers branch on BUTTON_POSITIVE. Dismissing the
   * dialog by cancelling goes to cancelListener instead.
   */
  private void showConfirmDialog(
    String message,
    DialogInterface.OnClickListener clickListener,
    DialogInterface.OnCancelListener cancelListener) {
    new android.support.v7.app.AlertDialog.Builder(this)
      .setMessage(message)
      .setPositiveButton(android.R.string.ok, clickListener)
      .setNegativeButton(android.R.string.cancel, clickListener)
      .setOnCancelListener(cancelListener)
      .create()
      .show();
  }

  /**
   * Shows one of play and pause and hides the other. Playing counts only when the service is
   * playing this screen's playlist, so when another playlist plays, the play button still shows
   * here.
   */
  private void
  updatePlayPauseButtons(
    boolean isPlaying) {
    isPlaying =
      (isPlaying &&
       isServicePlayingPlaylist());
    if (playButton == null) {
      playButton =
        findViewById(
            R.id.play);
    }
    if (playButton != null) {
      if (isPlaying) {
        playButton
          .setVisibility(
            View.GONE);
      } else {
        playButton
          .setVisibility(
            View.VISIBLE);
      }
    }
    if (pauseButton == null) {
      pauseButton =
        findViewById(
            R.id.pause);
    }
    if (pauseButton != null) {
      if (isPlaying) {
        pauseButton
          .setVisibility(
            View.VISIBLE);
      } else {
        pauseButton
          .setVisibility(
            View.GONE);
      }
    }
  }

  /**
   * True only when the cache service is bound, the name is non-empty and a file exists at the
   * service's cache path for it. CacheSyncTask calls this from its background thread.
   */
  private boolean isCacheFileReady(String fileName) {
    return audioCacheService != null &&
           fileName != null &&
           fileName.length() > 0 &&
           new File(audioCacheService.getCacheFilePath(fileName)).exists();
  }

  /**
   * A null url returns false, so onPrepareDialog takes the no-fetch path for it.
   */
  private boolean isDifferentFromLastBadHtml(
    String htmlUrl) {
    return (htmlUrl !=
            null &&
            !htmlUrl.equals(
              lastBadHtml));
  }

  /**
   * First step when WRITE_SETTINGS is not granted. It stores the request and, on OK, opens the
   * system write-settings screen for this package with request code 50. onActivityResult then
   * continues with the storage step if the grant was given.
   */
  private void requestWriteSettingsPermission(
    int permissionRequestCode,
    int pendingTrackIndex) {
    this.permissionRequestCode =
      permissionRequestCode;
    this.pendingTrackIndex =
      pendingTrackIndex;
    showConfirmDialog(getString(
      R.string.write_settings_permission_request),
      new DialogInterface
        .OnClickListener() {
        @Override
        public final void onClick(
          DialogInterface dialog,
          int which) {
          switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
              Intent
                permissionIntent =
                new Intent(
                  Settings.ACTION_MANAGE_WRITE_SETTINGS);
              // The package uri points the settings screen at this application.
              permissionIntent
                .setData(
                  Uri.parse(
                    "package:com.bririlia.songandlrics.wahyudev"));
              startActivityForResult(
                permissionIntent,
                50);
              break;
            default:
              Audio490540.this.permissionRequestCode =
                -1;
              Audio490540.this.pendingTrackIndex =
                -1;
              break;
          }
        }
      },
      new DialogInterface
        .OnCancelListener() {
        @Override
        public final void onCancel(
          DialogInterface dialog) {
          Audio490540.this.permissionRequestCode =
            -1;
          Audio490540.this.pendingTrackIndex =
            -1;
        }
      });
  }

  // Hands the new playlist to the player service, keeping its current track
  private void syncServicePlaylist(Playlist newPlaylist) {
    // When the service's playlist differs field by field from the local one but is the same
    // logical playlist as newPlaylist, the service's current track is carried over. The old index
    // is kept if that slot still holds the service's current item; otherwise the item is found by
    // equality, then by uri ignoring case. A different logical playlist returns early and leaves
    // the service untouched.
    if (audioService != null &&
        newPlaylist != null) {
      Playlist oldPlaylist =
        audioService.getPlaylist();
      if (oldPlaylist != null) {
        Playlist.getComparator();
        Playlist current = playlist;
        boolean same = true;
        // The only callers pass the playlist field itself, so this comparison asks whether the
        // service already holds an identical or field-equal copy.
        if (current != oldPlaylist) {
          if (current != null) {
            if (!EqualityUtils.areEqual(oldPlaylist.name, current.name)
                || !EqualityUtils.areEqual(oldPlaylist.id, current.id)
                || !EqualityUtils.areEqual(oldPlaylist.type, current.type)
                || !EqualityUtils.areEqual(oldPlaylist.audioFolder, current.audioFolder)
                || !EqualityUtils.areEqual(oldPlaylist.shuffleMode, current.shuffleMode)
                || !EqualityUtils.areEqual(oldPlaylist.loadState, current.loadState)
                || !EqualityUtils.areEqual(oldPlaylist.repeatMode, current.repeatMode)
                || !EqualityUtils.areEqual(oldPlaylist.timestamp, current.timestamp)
                || !EqualityUtils.areEqual(oldPlaylist.items, current.items)
                || !EqualityUtils.areEqual(oldPlaylist.shuffleOrder, current.shuffleOrder)) {
              same = false;
            }
          } else {
            same = false;
          }
        }
        if (!same) {
          if (!oldPlaylist.isSamePlaylist(
              newPlaylist)) {
            return;
          }
          int currentTrack =
            oldPlaylist
              .getCurrentIndex();
          if (currentTrack == -1
              || !AudioItem
                .isSame(
                  oldPlaylist
                    .getItem(
                      currentTrack),
                  audioService
                    .getCurrentItem())) {
            AudioItem item =
              audioService
                .getCurrentItem();
            // Example: the old list holds Y at index 3 while X plays. The scan then looks X up in
            // the new list and uses its index there, or -1 if it is absent.
            currentTrack = -1;
            if (item != null) {
              if (newPlaylist.items != null) {
                for (int index = 0, count = newPlaylist.items.size();
                     index < count; index++) {
                  if (item.equals(newPlaylist.items.get(index))) {
                    currentTrack = index;
                    break;
                  }
                }
              }
              // Fallback match on the uri alone, ignoring case, for items that differ in other
              // fields.
              if (currentTrack == -1) {
                String uri = item.uri;
                if (newPlaylist.items != null && uri != null) {
                  for (int index = 0, count = newPlaylist.items.size();
                       index < count; index++) {
                    if (uri.equalsIgnoreCase(newPlaylist.items.get(index).uri)) {
                      currentTrack = index;
                      break;
                    }
                  }
                }
              }
            }
          }
          // An index of -1 or out of range leaves the new playlist's own current index as it was.
          if (newPlaylist
            .isValidIndex(currentTrack)) {
            newPlaylist.setCurrentIndex(
              currentTrack);
          }
        }
        // Copies the live player state onto the list handed over, so a later savePlaybackState
        // stores the service's state.
        newPlaylist.playerState =
          audioService
            .getState();
      }
      audioService
        .setPlaylist(newPlaylist);
      audioService.skipCount =
        0;
    }
  }

  /**
   * Reuses a single Toast and replaces its text for each message; null or empty messages are
   * ignored.
   */
  private void showToast(
    String message) {
    if (message != null &&
        message.length() > 0) {
      if (toast == null) {
        toast =
          Toast.makeText(this,
            "",
            Toast.LENGTH_SHORT);
      }
      if (toast != null) {
        toast.setText(message);
        toast.show();
      }
    }
  }

  /**
   * Chooses the control colors. A textColor of -1 takes the text color from the toolbar theme
   * style, and any other value is used as given. The inactive color is derived from the active one
   * when a toolbar style exists; otherwise the two are equal. Transport icons and time texts are
   * then tinted active and the shuffle and repeat indicators inactive, until the next indicator
   * update redraws them.
   */
  private void
  applyToolbarTheme(
    int textColor) {
    if (textColor == -1) {
      int toolbarStyleId =
        ThemeUtils
          .getResourceId(
            this,
            R.attr
              .toolbar_theme);
      if (toolbarStyleId !=
          0) {
        activeColor =
          ThemeUtils
            .getTextColor(
              ThemeUtils
                .obtainStyle(
                  this,
                  toolbarStyleId));
      }
    } else {
      activeColor = textColor;
    }
    inactiveColor =
      activeColor;
    int toolbarStyleId =
      ThemeUtils
        .getResourceId(this,
          R.attr.toolbar_theme);
    if (toolbarStyleId != 0) {
      inactiveColor =
        ThemeUtils
          .getInactiveColor(
            ThemeUtils
              .obtainStyle(this,
                toolbarStyleId),
            activeColor);
    }

    ImageView playIcon =
      findViewById(
          R.id.play);
    if (playIcon != null) {
      playIcon
        .setColorFilter(
          activeColor,
          PorterDuff
            .Mode
            .SRC_IN);
    }
    ImageView pauseIcon =
      findViewById(
          R.id.pause);
    if (pauseIcon !=
        null) {
      pauseIcon
        .setColorFilter(
          activeColor,
          PorterDuff
            .Mode
            .SRC_IN);
    }
    TextView trackTitle =
      findViewById(
          R.id.track_title);
    if (trackTitle !=
        null) {
      trackTitle
        .setTextColor(
          activeColor);
    }
    // This local has the same name as the field; the field itself is filled lazily by
    // setCurrentTimeText.
    TextView currentTimeView =
      findViewById(
          R.id.time_current);
    if (currentTimeView !=
        null) {
      currentTimeView
        .setTextColor(
          activeColor);
    }
    ImageView prevIcon =
      findViewById(
          R.id.prev);
    if (prevIcon != null) {
      prevIcon
        .setColorFilter(
          activeColor,
          PorterDuff
            .Mode
            .SRC_IN);
    }
    ImageView nextIcon =
      findViewById(
          R.id.next);
    if (nextIcon != null) {
      nextIcon
        .setColorFilter(
          activeColor,
          PorterDuff
            .Mode
            .SRC_IN);
    }
    ImageView shuffleIcon =
      findViewById(
          R.id
            .indicator_shuffle);
    if (shuffleIcon != null) {
      shuffleIcon
        .setColorFilter(
          inactiveColor,
          PorterDuff.Mode
                  .SRC_IN);
    }
    ImageView repeatIcon =
      findViewById(
          R.id
            .indicator_repeat);
    if (repeatIcon !=
        null) {
      repeatIcon
        .setColorFilter(
          inactiveColor,
          PorterDuff
            .Mode
            .SRC_IN);
    }
    TextView totalTimeView =
      findViewById(
          R.id.time_total);
    if (totalTimeView != null) {
      totalTimeView.setTextColor(
        activeColor);
    }
  }

  /**
   * Checks each precondition before handing off to SetRingtoneService: external storage mounted, a
   * playlist loaded, a valid index, an item that is not a live stream, and telephony when a
   * ringtone is requested. Each failure shows a long toast. On success the service receives the
   * item, the playlist's audio folder and the RingtoneManager type, and it answers with a
   * RINGTONE_SET or ERROR broadcast.
   */
  private void setRingtone(
    int position,
    int ringtoneType) {
    if (Environment.MEDIA_MOUNTED.equals(
      Environment.getExternalStorageState()
    )) {
      if (playlist != null) {
        AudioItem item =
          playlist
            .isValidIndex(
              position)
          ? playlist
          .getItem(
            position)
          : null;
        if (item != null) {
          if (item.type.isLiveStream()) {
            Toast.makeText(this,
              getString(
                R.string
                  .unable_to_set_live_stream,
                getRingtoneTypeName(
                  ringtoneType)),
              Toast.LENGTH_LONG)
              .show();
          } else {
            // Devices without telephony can still set notification and alarm sounds; only the
            // ringtone type is refused.
            if (!hasTelephony() &&
                ringtoneType ==
                  RingtoneManager
                    .TYPE_RINGTONE) {
              Toast.makeText(this,
                R.string
                  .unable_to_set_ringtone_on_wifi,
                Toast.LENGTH_LONG)
                .show();
            } else {
              Intent intent =
                new Intent(
                  this,
                  SetRingtoneService.class);
              intent.putExtra(
                EXTRA_AUDIO_ITEM,
                item);
              intent.putExtra(
                EXTRA_AUDIO_FOLDER,
                playlist.audioFolder);
              intent.putExtra(
                EXTRA_RINGTONE_TYPE,
                ringtoneType);
              startService(
                intent);
            }
          }
        } else {
          Toast
            .makeText(
              this,
              R.string
                .error_could_not_get_selected_item,
              Toast
                .LENGTH_LONG)
            .show();
        }
      } else {
        Toast.makeText(this,
          R.string
            .error_no_playlist,
          Toast.LENGTH_LONG)
          .show();
      }
    } else {
      Toast
        .makeText(
          this,
          getString(
            R.string
              .unable_to_set_no_external_storage,
            getRingtoneTypeName(
              ringtoneType)),
          Toast
            .LENGTH_LONG)
        .show();
    }
  }

  /**
   * Looks the view up on first use and caches it; it does nothing if the layout has no such view.
   */
  private void setTotalTimeText(
    String text) {
    if (totalTimeView == null) {
      totalTimeView =
        findViewById(
            R.id.time_total);
    }
    if (totalTimeView != null) {
      totalTimeView.setText(text);
    }
  }

  /**
   * Sets the local current index, then hands the playlist to the service and starts its play
   * action with that index. The item check reads the adapter's playlist, so nothing starts if the
   * adapter is missing or has no item at that position. If the service is not bound yet, the same
   * intent is used to bind; otherwise the controls refresh at once.
   */
  private void playTrack(int position) {
    if (playlist != null) {
      playlist.setCurrentIndex(
        position);
    }
    AudioItem item = null;
    PlaylistAdapter adapter =
      (PlaylistAdapter)
        recyclerView.getAdapter();
    if (adapter != null) {
      if (adapter.playlist != null) {
        item = adapter.playlist
          .getItem(position);
      }
    }
    if (item != null &&
        audioService != null) {
      audioService.setPlaylist(
        playlist);
      audioService.skipCount = 0;
      audioService.setAutoPlay(
        false);
      Intent playIntent =
        new Intent(
          audioService.getPlayAction(),
          null,
          this,
          audioService
            .getClass());
      playIntent.putExtra(
        EXTRA_TRACK_INDEX,
        position);
      startService(playIntent);
      // With titleView null, bindPlayerControls replaces the title with the service's now-playing
      // text once the track is prepared.
      titleView =
        null;
      if (!serviceBound) {
        serviceBindRequested =
          true;
        bindService(playIntent,
          playerConnection,
          BIND_AUTO_CREATE);
      } else {
        bindPlayerControls();
      }
    }
  }

  private void setCurrentTimeText(
    String text) {

    if (currentTimeView == null) {
      currentTimeView =
        findViewById(
            R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView
        .setText(text);
    }
  }

  /**
   * Throws IllegalArgumentException for any type other than the three RingtoneManager types
   * handled, so every caller must pass one of them.
   */
  private String
  getRingtoneTypeName(
    int ringtoneType) {
    int stringId = 0;
    switch (ringtoneType) {
      case RingtoneManager.TYPE_RINGTONE:
        stringId =
          R.string.ringtone;
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        stringId =
          R.string
            .notification_sound;
        break;
      case RingtoneManager.TYPE_ALARM:
        stringId =
          R.string.alarm_sound;
        break;
      default:
        throw new IllegalArgumentException(
          "Invalid type: "
            + ringtoneType);
    }
    return getString(stringId);
  }

  /**
   * statusText is updated even when the view is missing, so later no_track comparisons and saved
   * state still see the new text.
   */
  private void setTrackTitle(
    String titleString) {
    statusText =
      titleString;
    if (titleView == null) {
      titleView =
        findViewById(
            R.id.track_title);
    }
    if (titleView != null) {
      titleView.setText(
        titleString);
    }
  }

  /**
   * Publishes a new playlist, carrying only name, type, modes and id, to the manager through its
   * static setPlaylist. It then asks the EXPAND action to fill that playlist from the four track
   * arrays and save it to PLAYLIST_FILENAME. The refresh animation starts now; PLAYLIST_EXPANDED,
   * or an ERROR broadcast with status ERROR_EXPANDING, stops it.
   */
  private void expandPlaylist() {

    Intent intent =
      new Intent(
        "com.bririlia.songandlrics.wahyudev.Audio490540.PlaylistManager.action.EXPAND",
        null,
        getApplicationContext(),
        Audio490540_PlaylistManager
          .class);
    Playlist.Builder builder =
      new Playlist
        .Builder(
        this);
    // Same name and id as the playlist that onCreate builds directly.
    builder.name =
      "Audio490540/playlist_924777_714959_490540";
    builder.type =
      Playlist.Type.AUTOMATIC;
    builder.shuffleMode =
      getShuffleMode();
    builder.repeatMode =
      getRepeatMode();
    builder.id =
      this.getClass()
        .getName();
    Audio490540_PlaylistManager
      .setPlaylist(
        builder.build());
    intent.putExtra(
      "com.bririlia.songandlrics.wahyudev.PlaylistManager.extra.FILES_RES_ID",
      R.array
        .Audio490540_track_files);
    intent.putExtra(
      "com.bririlia.songandlrics.wahyudev.PlaylistManager.extra.TITLES_RES_ID",
      R.array
        .Audio490540_track_titles);
    intent.putExtra(
      "com.bririlia.songandlrics.wahyudev.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
      R.array
        .Audio490540_track_descriptions);
    intent.putExtra(
      "com.bririlia.songandlrics.wahyudev.PlaylistManager.extra.TRACK_TYPES_RES_ID",
      R.array
        .Audio490540_track_types);
    intent.putExtra(
      "com.bririlia.songandlrics.wahyudev.PlaylistManager.extra.FILENAME",
      PLAYLIST_FILENAME);
    intent.putExtra(
      "com.bririlia.songandlrics.wahyudev.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
      true);

    startService(intent);
    startRefreshAnimation();
  }

  /**
   * Creates the adapter on first use and otherwise swaps its playlist, restores the saved scroll
   * position, and then honors a pending auto-play. Auto-play starts only when the service is
   * stopped, or paused on a different playlist, so a paused session of this same list is not
   * replaced. The AutoPlayTrack index is consumed even when it does not play.
   */
  private void refreshPlaylistView() {
    if (recyclerView == null) {
      return;
    }
    if (recyclerView
          .getAdapter() == null) {
      recyclerView.setAdapter(
        new PlaylistAdapter(
          this, this, this,
          playlist));
    } else {
      PlaylistAdapter adapter =
        (PlaylistAdapter)
          recyclerView
            .getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(
          playlist);
      }
    }
    // Restore the scroll position
    SharedPreferences preferences =
      getPreferences(MODE_PRIVATE);
    if (preferences != null) {
      // Reads the index that savePlaybackState wrote to the activity-private preferences, or 0
      // when none was written.
      int listIndex =
        preferences.getInt(
          PREFS_LIST_INDEX,
          0);
      if (layoutManager != null) {
        layoutManager
          .scrollToPosition(
            listIndex);
      }
    }

    if (playlist != null &&
        audioService != null) {
      if (autoPlayTrack >= 0) {
        boolean sameList =
          playlist.isSamePlaylist(
            audioService
              .getPlaylist());
        if (audioService.isStopped() ||
            (audioService.isPaused() &&
             !sameList)) {
          playTrack(autoPlayTrack);
        }
        autoPlayTrack = -1;
      } else if (autoPlayPending) {
        boolean sameList =
          playlist.isSamePlaylist(
            audioService
              .getPlaylist());
        if (audioService.isStopped() ||
            (audioService.isPaused() &&
             !sameList)) {
          playTrack(0);
        }
      } else {
        return;
      }
      autoPlayPending = false;
    }
  }

  private SharedPreferences
  getPrefs() {
    return getSharedPreferences(
      PREFS_NAME, MODE_PRIVATE);
  }

  /**
   * A stored or default name always produces a mode, because valueOf either returns a constant or
   * throws. The later fallbacks to the playlist and the service apply only when the preferences
   * object is null.
   */
  private Playlist.RepeatMode getRepeatMode() {
    // Get repeat mode preference, or the default of OFF
    Playlist.RepeatMode repeatMode =
      null;
    SharedPreferences prefs =
      getPrefs();
    if (prefs != null) {
      repeatMode =
        Playlist.RepeatMode.valueOf(
          prefs.getString(
            PREFS_REPEAT_MODE,
            Playlist.RepeatMode.OFF
              .name()));
    }
    if (repeatMode == null) {
      if (playlist != null) {
        repeatMode = playlist.repeatMode;
      } else if (audioService !=
                 null) {
        repeatMode =
          audioService.getRepeatMode();
      } else {
        repeatMode =
          Playlist.RepeatMode.OFF;
      }
    }
    return repeatMode;
  }

  /**
   * Same lookup as getRepeatMode, defaulting to SEQUENTIAL. The shuffle button in onClick toggles
   * from this stored value, not from the playlist's field.
   */
  private Playlist.ShuffleMode getShuffleMode() {
    Playlist.ShuffleMode shuffleMode =
      null;
    SharedPreferences prefs =
      getPrefs();
    if (prefs != null) {
      shuffleMode =
        Playlist.ShuffleMode.valueOf(
          prefs.getString(
            PREFS_SHUFFLE_MODE,
            Playlist.ShuffleMode
              .SEQUENTIAL
              .name()));
    }
    if (shuffleMode == null) {
      if (playlist != null) {
        shuffleMode =
          playlist.shuffleMode;
      } else if (audioService !=
                 null) {
        shuffleMode =
          audioService.getShuffleMode();
      } else {
        shuffleMode =
          Playlist.ShuffleMode
            .SEQUENTIAL;
      }
    }
    return shuffleMode;
  }

  /**
   * Writes the first fully visible row (0 if none), plus the playlist's player state and current
   * index, to the activity-private preferences. Nothing is saved when there is no layout manager.
   * Runs from onPause and before a manual refresh, so refreshPlaylistView can scroll back to the
   * row.
   */
  private void savePlaybackState() {
    if (layoutManager != null) {
      int firstVisibleItemPosition =
        layoutManager
          .findFirstCompletelyVisibleItemPosition();
      if (firstVisibleItemPosition ==
          -1) {
        firstVisibleItemPosition = 0;
      }
      SharedPreferences preferences =
        getPreferences(MODE_PRIVATE);
      if (preferences != null) {
        SharedPreferences.Editor editor =
          preferences.edit();
        if (editor != null) {
          editor.putInt(
            PREFS_LIST_INDEX,
            firstVisibleItemPosition);
          if (playlist != null) {
            editor.putString(
              PREFS_PLAYER_STATE,
              playlist.playerState
                .name());
            editor.putInt(
              PREFS_CURRENT_TRACK,
              playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  /**
   * True only when a bound service's playlist isSamePlaylist with the local one. The transport,
   * seek and receiver code act on the service only while this holds.
   */
  private boolean isServicePlayingPlaylist() {
    return (audioService != null &&
            playlist != null &&
            playlist.isSamePlaylist(
              audioService.getPlaylist()));
  }

  /**
   * Android 6.0 (M) and later need an explicit WRITE_SETTINGS grant; earlier versions are treated
   * as allowed.
   */
  private boolean canWriteSettings() {
    boolean canWrite = true;
    if (Build.VERSION.SDK_INT >=
        Build.VERSION_CODES.M) {
      canWrite = Settings.System
                   .canWrite(
                     this);
    }
    return canWrite;
  }

  /**
   * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE reports no phone.
   */
  private boolean hasTelephony() {
    TelephonyManager telephonyManager =
      (TelephonyManager)
        getSystemService(
          Context
            .TELEPHONY_SERVICE);

    return (telephonyManager ==
            null ||
            telephonyManager
              .getPhoneType() !=
              TelephonyManager
                .PHONE_TYPE_NONE);
  }

  /**
   * Expands the refresh action view if the menu item exists. Otherwise it records the request in
   * startProgressWhenReady for onCreateOptionsMenu to replay.
   */
  private void
  startRefreshAnimation() {
    boolean animationNeedsStart;
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat
        .expandActionView(
          refreshMenuItem);
      animationNeedsStart =
        false;
    } else {
      animationNeedsStart =
        true;
    }
    startProgressWhenReady =
      animationNeedsStart;
  }

  /**
   * The pending flag is cleared even when there is no menu item.
   */
  private void
  stopRefreshAnimation() {
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat
        .collapseActionView(
          refreshMenuItem);
    }
    startProgressWhenReady =
      false;
  }

  /**
   * Looks up the seek bar again and syncs the controls with the service. When the service plays
   * this playlist, seeking is enabled; once the track is prepared, the method sets the bar's
   * maximum to the duration, fills the title and both times, and restarts the progress loop if
   * playing. Otherwise the controls reset to a disabled bar, 0:00 times and the no_track title,
   * blinking stops and the list redraws. If the layout has no seek bar, nothing happens.
   */
  private void bindPlayerControls() {
    seekBar =
      findViewById(
        R.id.seekbar);
    if (seekBar != null) {
      if (audioService != null &&
          (isServicePlayingPlaylist())) {
        seekBar.setEnabled(true);
        if (audioService.isPrepared()) {
          seekBar.setMax(
            audioService.getDuration());
          // The title is replaced only when the view was reset, no text has been set, or it still
          // shows no_track; an error or other text already shown stays.
          if (titleView == null ||
              statusText == null ||
              statusText.equals(
                getString(
                  R.string.no_track))) {
            setTrackTitle(audioService
                            .getNowPlayingText());
          }
          int position =
            audioService.getCurrentPosition();
          if (position != -1) {
            seekBar.setProgress(
              position);
            setCurrentTimeText(
              TimeFormat.format(
                position));
          } else {
            seekBar.setProgress(0);
            setCurrentTimeText(
              "0:00");
          }
          int totalTime =
            audioService.getDuration();
          if (totalTime != -1) {
            setTotalTimeText(
              TimeFormat.format(
                totalTime));
          } else {
            setTotalTimeText(
              "0:00");
          }
          if (audioService.isPlaying()) {
            seekBar.postDelayed(
              progressUpdater,
              1000L);
          }
        } else {
          seekBar.setProgress(0);
        }
        seekBar.setOnSeekBarChangeListener(
          new SeekBar
            .OnSeekBarChangeListener() {
            @Override
            public final void onProgressChanged(
              SeekBar seekBar,
              int progress,
              boolean fromUser) {
              // Only user drags seek, since progress set from code fires this listener with
              // fromUser false. The time text follows the drag even while another playlist is
              // playing, but no seek is sent then.
              if (fromUser &&
                  audioService !=
                    null) {
                if (isServicePlayingPlaylist()) {
                  audioService
                    .seekTo(
                      progress);
                }
                setCurrentTimeText(
                  TimeFormat.format(
                    progress));
              }
            }

            @Override
            public final void onStartTrackingTouch(
              SeekBar seekBar) {
            }

            @Override
            public final void onStopTrackingTouch(
              SeekBar seekBar) {
            }
          });

        updatePlayPauseButtons(
          audioService.isPlaying());
      } else {
        seekBar.setEnabled(false);
        seekBar.setProgress(0);
        updatePlayPauseButtons(false);
        setCurrentTimeText("0:00");
        setTotalTimeText("0:00");
        setTrackTitle(getString(
          R.string.no_track));
        stopTitleBlink();
        RecyclerView.Adapter adapter =
          recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }

  /**
   * Publishes the current playlist to the manager statically, then starts its SAVE action for
   * PLAYLIST_FILENAME. The resulting PLAYLIST_SAVED broadcast has no handler in this class.
   */
  private void savePlaylist() {
    // Save the playlist to storage
    Intent saveIntent =
      new Intent(
        "com.bririlia.songandlrics.wahyudev.Audio490540.PlaylistManager.action.SAVE",
        null, this,
        Audio490540_PlaylistManager
          .class);
    saveIntent.putExtra(
      "com.bririlia.songandlrics.wahyudev.PlaylistManager.extra.FILENAME",
      PLAYLIST_FILENAME);

    Audio490540_PlaylistManager
      .setPlaylist(playlist);

    startService(saveIntent);
  }

  /**
   * Posts the blink runnable and marks the timer running; calls made while it is already running
   * post nothing more.
   */
  private void startTitleBlink() {
    if (blinkTimer != null) {
      if (!blinkTimer.running) {
        blinkTimer.handler.postDelayed(blinkTimer.runnable, blinkTimer.delayMillis);
        blinkTimer.running = true;
      }
    }
  }

  /**
   * Stopping also forces the time view visible, so blinking cannot leave it hidden. Without
   * currentTimeView the timer is not stopped.
   */
  private void stopTitleBlink() {
    if (blinkTimer != null &&
        currentTimeView != null) {
      blinkTimer.handler.removeCallbacks(blinkTimer.runnable);
      blinkTimer.running = false;
      currentTimeView
        .setVisibility(
          View.VISIBLE);
    }
  }

  // ---------------------------- Overrides ---------------------------

  @Override
  public final void onTrackClick(int position) {
    // RecyclerView uses -1 for no position; any negative position is ignored and anything else
    // goes straight to playTrack.
    if (position < 0) {
      return;
    }
    playTrack(position);
  }

  /**
   * Builds the long-press menu for one row. Each entry uses its group id as the action code (6
   * info, 1 ringtone, 2 notification, 3 alarm, 4 share) and the row position as its item id, and
   * onContextItemSelected decodes both. A null item gets only a generic header and no info entry,
   * and the ringtone entry appears only on devices with telephony.
   */
  @Override
  public final void onCreateTrackContextMenu(
    ContextMenu contextMenu,
    int position) {
    if (playlist == null ||
        !playlist.isValidIndex(position)) {
      return;
    }
    AudioItem item =
      playlist.getItem(position);
    if (item == null) {
      contextMenu.setHeaderTitle(
        R.string
          .audio_context_menu_title);
    } else {
      contextMenu
        .setHeaderTitle(
          item.title);
      contextMenu.add(
        6,
        position,
        0,
        R.string
          .audio_context_menu_track_info);
    }

    if (ringtoneEnabled &&
        hasTelephony()) {
      contextMenu.add(1,
        position, 0,
        R.string
          .audio_context_menu_ringtone);
    }
    if (notificationEnabled) {
      contextMenu.add(2,
        position, 0,
        R.string
          .audio_context_menu_notification_sound);
    }
    if (alarmEnabled) {
      contextMenu.add(3,
        position, 0,
        R.string
          .audio_context_menu_alarm_sound);
    }
    if (shareEnabled) {
      contextMenu.add(4,
        position, 0,
        R.string
          .audio_context_menu_share);
    }
  }

  @Override
  protected String
  getActivityTitleForAnalytics() {
    return getString(
      R.string
        .Audio490540_activity_title);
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
  public String[]
  getParentClassNamesArray() {
    return getResources()
             .getStringArray(
               R.array
                 .activity_000_classes);
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected boolean
  isParentReachable() {
    return parentChecker
             .isReachable(
               this,
               "material");
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  /**
   * Request code 50 comes from the write-settings screen opened by requestWriteSettingsPermission.
   * If the grant is now present and a request is pending, the flow moves on to the storage
   * permission; otherwise the pending request is dropped.
   */
  @Override
  protected void onActivityResult(
    int requestCode, int resultCode,
    Intent data) {
    if (requestCode == 50) {
      if (canWriteSettings()) {
        // Resume the
        // permission request
        if (permissionRequestCode != -1 &&
            pendingTrackIndex != -1) {
          requestStoragePermissionThenSet(
            permissionRequestCode,
            pendingTrackIndex);
        }
      } else {
        this.permissionRequestCode =
          -1;
        this.pendingTrackIndex = -1;
      }
    }
    super.onActivityResult(requestCode,
      resultCode, data);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  /**
   * Dispatches the control buttons by view id. Play hands the playlist to the service and starts
   * its current index, or 0 with no playlist; pause and stop send the service's actions. Previous
   * and next go to the service only when it plays this playlist; otherwise they move the local
   * selection and redraw the list. Shuffle toggles between its two modes, and repeat cycles OFF,
   * ONE_TRACK, ALL_TRACKS and back to OFF.
   */
  @Override
  public void onClick(View v) {
    if (v != null) {
      if (v.getId() ==
        R.id.play) {
        // Play does nothing until the service has connected.
        if (audioService != null) {
          audioService.setPlaylist(
            playlist);
          audioService.skipCount = 0;
          Intent startIntent =
            new Intent(audioService
                         .getPlayAction(),
              null,
              this,
              audioService
                .getClass());
          startIntent.putExtra(
            EXTRA_TRACK_INDEX,
            (playlist != null)
              ? playlist.getCurrentIndex()
              : 0);
          startIntent.putExtra(
            EXTRA_PLAYER_TYPE,
            0);
          startService(
            startIntent);
        }
      } else if (v.getId() ==
        R.id.pause) {
        if (audioService != null) {
          Intent pauseIntent =
            new Intent(
              audioService
                .getPauseAction(),
              null,
              this,
              audioService
                .getClass());
          startService(
            pauseIntent);
        }
      } else if (v.getId() ==
        R.id.stop) {
        if (audioService != null) {
          Intent stopIntent =
            new Intent(
              audioService
                .getStopAction(),
              null,
              this,
              audioService
                .getClass());
          startService(
            stopIntent);
        }
      } else if (v.getId() ==
        R.id.prev) {
        if (isServicePlayingPlaylist()) {
          Intent intent =
            new Intent(
              audioService
                .getPreviousAction(),
              null,
              this,
              audioService
                .getClass());
          startService(
            intent);
        } else {
          if (playlist != null) {
            playlist
              .previous();
            // Notify change
            RecyclerView.Adapter
              adapter =
              recyclerView
                .getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          } else {
            Toast
              .makeText(this,
                R.string
                  .error_no_playlist,
                Toast
                  .LENGTH_LONG)
              .show();
          }
        }
      } else if (v.getId() ==
        R.id.next) {
        if (isServicePlayingPlaylist()) {
          Intent intent =
            new Intent(
              audioService
                .getNextAction(),
              null,
              this,
              audioService
                .getClass());
          startService(
            intent);
        } else {
          if (playlist != null) {
            playlist
              .next(
                Playlist.AdvanceMode
                  .MANUAL);
            RecyclerView.Adapter
              adapter =
              recyclerView
                .getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          } else {
            Toast
              .makeText(this,
                R.string
                  .error_no_playlist,
                Toast
                  .LENGTH_LONG)
              .show();
          }
        }
      } else
        if (v.getId() ==
          R.id.indicator_shuffle) {
          // The toggle reads the stored preference, so it stays correct even if the playlist has
          // not loaded yet.
          if (getShuffleMode() ==
            Playlist.ShuffleMode
              .SEQUENTIAL) {
            setShuffleMode(
              Playlist.ShuffleMode
                .SHUFFLE,
              getString(
                R.string
                  .audio_shuffle_is_on));
          } else {
            setShuffleMode(
              Playlist.ShuffleMode
                .SEQUENTIAL,
              getString(
                R.string
                  .audio_shuffle_is_off));
          }
        } else if (v.getId() ==
          R.id.indicator_repeat) {
          Playlist.RepeatMode repeatMode =
            getRepeatMode();
          switch (repeatMode) {
            case OFF:
              setRepeatMode(
                Playlist.RepeatMode
                  .ONE_TRACK,
                getString(
                  R.string
                    .repeating_current_song));
              break;
            case ONE_TRACK:
              setRepeatMode(
                Playlist.RepeatMode
                  .ALL_TRACKS,
                getString(
                  R.string
                    .repeating_all_songs));
              break;
            case ALL_TRACKS:
              setRepeatMode(
                Playlist.RepeatMode
                  .OFF,
                getString(
                  R.string
                    .repeat_is_off));
              break;
            default:
              break;
          }
        }
    }
  }

  /**
   * The item id carries the row position and the group id carries the action. Groups 1 to 3 start
   * the ringtone flow, 4 shares the row's text, 6 opens the track-info progress dialog, and 11 to
   * 19 act on playback and the cache. A disabled feature breaks out of the switch and reaches the
   * final return true, so the selection is still consumed.
   */
  @Override
  public boolean onContextItemSelected(
    MenuItem item) {
    int position =
      item.getItemId();
    if (position == -1) {
      return super
               .onContextItemSelected(
                 item);
    }
    switch (item.getGroupId()) {
      case 1: {
        if (!ringtoneEnabled) {
          break;
        }
        // WRITE_SETTINGS is checked before storage, so a missing grant goes through the settings
        // screen and comes back through onActivityResult.
        if (canWriteSettings()) {
          requestStoragePermissionThenSet(1, position);
        } else {
          requestWriteSettingsPermission(
            1, position);
        }
        return true;
      }
      case 2: {
        if (!notificationEnabled) {
          break;
        }
        if (canWriteSettings()) {
          requestStoragePermissionThenSet(
            2, position);
        } else {
          requestWriteSettingsPermission(
            2, position);
        }
        return true;
      }
      case 3:
        if (!alarmEnabled) {
          break;
        }
        if (canWriteSettings()) {
          requestStoragePermissionThenSet(
            3, position);
        } else {
          requestWriteSettingsPermission(
            3, position);
        }
        return true;
      case 4: {
        Intent sendIntent = null;
        if (!shareEnabled) {
          break;
        }
        if (playlist != null) {
          AudioItem playlistItem =
            playlist
              .getItem(position);
          if (playlistItem !=
              null) {
            String nowPlaying =
              buildNowPlayingText(
                playlistItem);

            // If the built text is empty, the share text names the app instead.
            if (nowPlaying.length() ==
                0) {
              nowPlaying =
                getString(
                  R.string
                    .listening_to,
                  AppInfo.getLabel(
                    this,
                    appLabelId));
            }

            sendIntent =
              new Intent(
                Intent.ACTION_SEND);
            sendIntent.setType(
              "text/plain");
            sendIntent
              .putExtra(
                Intent
                  .EXTRA_TEXT,
                nowPlaying);
          } else {
            Toast
              .makeText(
                this,
                R.string
                  .error_could_not_get_selected_item,
                Toast
                  .LENGTH_LONG)
              .show();
          }
        } else {
          Toast
            .makeText(
              this,
              R.string
                .error_no_playlist,
              Toast
                .LENGTH_LONG)
            .show();
        }
        if (sendIntent != null) {
          startActivity(
            sendIntent);
        }
        return true;
      }
      // Only records the item and shows progress dialog 3; onPrepareDialog for that dialog starts
      // the actual fetch.
      case 6: {
        if (playlist != null) {
          AudioItem playlistItem =
            playlist
              .getItem(position);
          if (playlistItem !=
              null) {
            playlistItem.type.isLiveStream();
            pendingTrackInfoItem =
              playlistItem;
            showDialog(3);
          }
        }
        return true;
      }
      // Download and play. Builds a play intent carrying this index, the player type, the playlist
      // id and prefix, the title and a PendingIntent that reloads the playlist file. That intent
      // is wrapped in its own PendingIntent and handed to the cache download as the auto-play
      // intent. Without a bound cache service, the same request goes out as a DOWNLOAD intent.
      case 11: {
        if (playlist != null) {
          AudioItem playlistItem =
            playlist
              .getItem(position);
          if (playlistItem != null &&
              playlistItem
                .isDownloadable() &&
              !playlistItem
                .type.isLiveStream()) {
            // Request codes come from IdGenerator. The system treats PendingIntents with the same
            // request code and an equal intent as one, so distinct codes keep them apart.
            int intentCode =
              IdGenerator.next();
            String title =
              playlistItem.title;
            Intent playIntent =
              new Intent(
                "com.bririlia.songandlrics.wahyudev.audio.action.PLAY",
                null, this,
                AudioService.class);
            playIntent.putExtra(
              EXTRA_TRACK_INDEX,
              position);
            playIntent.putExtra(
              EXTRA_PLAYER_TYPE,
              0);
            if (playlist !=
                null) {
              playIntent.putExtra(
                EXTRA_PLAYLIST_ID,
                playlist.id);
            }
            playIntent.putExtra(
              EXTRA_PLAYLIST_PREFIX,
              Audio490540_PlaylistManager
                .getPrefix());
            if (title !=
                null &&
                !(title
                    .isEmpty())) {
              playIntent.putExtra(
                "com.bririlia.songandlrics.wahyudev.extra.TITLE",
                title);
            }
            Intent loadPlaylistIntent =
              Audio490540_PlaylistManager
                .createLoadIntent(
                  this,
                  PLAYLIST_FILENAME);
            playIntent.putExtra(
              EXTRA_PLAYLIST_LOAD_INTENT,
              PendingIntent
                .getService(
                  this,
                  IdGenerator
                    .next(),
                  loadPlaylistIntent,
                  0));
            PendingIntent
              pendingIntent =
              PendingIntent
                .getService(
                  this,
                  intentCode,
                  playIntent,
                  0);
            if (pendingIntent ==
                null) {
              Toast
                .makeText(
                  this,
                  R.string
                    .error_unable_to_start_audio_service,
                  Toast
                    .LENGTH_LONG)
                .show();
              return true;
            }
            if (audioCacheService != null) {
              audioCacheService.download(
                playlistItem.uri,
                false,
                true,
                pendingIntent);
            } else {
              Intent downloadIntent =
                new Intent(
                  "com.example.songlyrics.AudioCache.action.DOWNLOAD",
                  null,
                  getApplicationContext(),
                  AudioCacheService
                    .class);
              downloadIntent.putExtra(
                "com.example.songlyrics.extra.FROM_URI",
                playlistItem.uri);
              downloadIntent.putExtra(
                "com.example.songlyrics.extra.AUTOPLAY",
                true);
              downloadIntent.putExtra(
                "com.example.songlyrics.extra.AUTOPLAY_INTENT",
                pendingIntent);
              startService(
                downloadIntent);
            }
          }
        }
        return true;
      }
      // Queues a download without playing it; live streams and items that are not downloadable are
      // skipped.
      case 12: {
        if (playlist != null) {
          AudioItem playlistItem =
            playlist
              .getItem(position);
          if (playlistItem !=
              null &&
              playlistItem.isDownloadable() &&
              !playlistItem.type
                .isLiveStream()) {
            if (audioCacheService != null) {
              audioCacheService.queueDownload(
                playlistItem.uri);
            } else {
              Intent cacheItemIntent =
                new Intent(
                  "com.example.songlyrics.AudioCache.action.DOWNLOAD",
                  null,
                  getApplicationContext(),
                  AudioCacheService
                    .class);
              cacheItemIntent
                .putExtra(
                  "com.example.songlyrics.extra.FROM_URI",
                  playlistItem.uri);
              cacheItemIntent
                .putExtra(
                  "com.example.songlyrics.extra.AUTOPLAY",
                  false);
              startService(
                cacheItemIntent);
            }
          }
        }
        return true;
      }
      // Cancels only while the cache map reports the uri as QUEUED or DOWNLOADING. It sends CANCEL
      // to FileDownloader with the uri, the current time and the current cache file name, and it
      // needs a bound cache service.
      case 13: {
        if (playlist !=
              null &&
            audioCacheService !=
              null) {
          AudioItem playlistItem =
            playlist
              .getItem(position);
          if (playlistItem !=
              null) {
            String fromUri =
              playlistItem.uri;
            if (audioCacheService.cacheMap != null &&
                fromUri != null &&
                fromUri.length() > 0) {
              CacheItem.Status status =
                audioCacheService.cacheMap.getStatus(fromUri);
              if (status == CacheItem.Status.QUEUED ||
                  status == CacheItem.Status.DOWNLOADING) {
                Intent cancelIntent =
                  new Intent(
                    "com.example.songlyrics.FileDownloader.action.CANCEL",
                    null,
                    audioCacheService.getApplicationContext(),
                    FileDownloader.class);
                cancelIntent.putExtra(
                  "com.example.songlyrics.extra.FROM_URI",
                  fromUri);
                cancelIntent.putExtra(
                  "com.example.songlyrics.extra.TIMESTAMP",
                  System.currentTimeMillis());
                cancelIntent.putExtra(
                  "com.example.songlyrics.extra.AUDIO_CACHE_FILENAME",
                  audioCacheService.currentFilename);
                audioCacheService.startService(
                  cancelIntent);
              }
            }
          }
        }
        return true;
      }
      case 14:
      case 15: {
        playTrack(
          position);
        return true;
      }
      case 16: {
        // Only pause the audio
        // service if pausing the
        // currently playing item
        if (audioService !=
              null &&
            playlist !=
              null &&
            (playlist
               .isSamePlaylist(
                 audioService
                   .getPlaylist()) &&
             playlist
               .isCurrentIndex(
                 position))) {
          audioService.skipCount = 0;
          audioService.setAutoPlay(
            false);
          Intent pauseIntent =
            new Intent(
              audioService
                .getPauseAction(),
              null,
              this,
              audioService
                .getClass());
          startService(
            pauseIntent);
        }
        return true;
      }
      case 17: {
        // Only stop the audio
        // service if stopping the
        // currently playing item
        if (audioService !=
              null &&
            playlist !=
              null &&
            (playlist
               .isSamePlaylist(
                 audioService
                   .getPlaylist()) &&
             playlist
               .isCurrentIndex(
                 position))) {
          audioService.skipCount = 0;
          audioService.setAutoPlay(
            false);
          Intent stopIntent =
            new Intent(
              audioService
                .getStopAction(),
              null,
              this,
              audioService
                .getClass());
          startService(
            stopIntent);
        }
        return true;
      }
      // Rewinds an item to 0. If the item is the one playing, the service also seeks to the start.
      // In both cases the cache's stored position is reset when the cache service is bound, and
      // the list redraws only when something changed.
      case 18: {
        if (audioService !=
              null &&
            playlist !=
              null) {
          boolean updated = false;
          if ((playlist
                 .isSamePlaylist(
                   audioService
                     .getPlaylist()) &&
               playlist
                 .isCurrentIndex(
                   position))) {
            audioService.skipCount = 0;
            audioService.setAutoPlay(
              false);
            audioService
              .seekTo(
                0);
            if (audioCacheService !=
                null) {
              audioCacheService.setPosition(
                playlist.getItemUri(position), 0);
            }
            updated = true;
          } else if (audioCacheService !=
                     null) {
            audioCacheService.setPosition(
              playlist.getItemUri(position), 0);
            updated = true;
          }
          if (updated) {
            RecyclerView.Adapter
              adapter =
              recyclerView
                .getAdapter();
            if (adapter != null) {
              adapter
                .notifyDataSetChanged();
            }
          }
        }
        return true;
      }
      // Deletes the item's cached copy, either directly through the bound cache service or with a
      // DELETE intent.
      case 19: {
        if (playlist != null) {
          AudioItem playlistItem =
            playlist
              .getItem(position);
          if (playlistItem !=
              null) {
            if (audioCacheService !=
                  null) {
              audioCacheService
                .deleteCache(
                  playlistItem.uri);
            } else {
              Intent deleteIntent =
                new Intent(
                  "com.example.songlyrics.AudioCache.action.DELETE",
                  null,
                  getApplicationContext(),
                  AudioCacheService
                    .class);
              deleteIntent
                .putExtra(
                  "com.example.songlyrics.extra.FROM_URI",
                  playlistItem.uri);
              startService(
                deleteIntent);
            }
          }
        }
        return true;
      }
      default:
        return super
                 .onContextItemSelected(
                   item);
    }
    return true;
  }

  /**
   * Inflates the music controls into their stub, wires the buttons and the list, restores dialog
   * and refresh state, and then obtains a playlist. An in-memory manager playlist is reused, an
   * expandable playlist is loaded from file, and anything else is built right here from the four
   * track arrays. Volume keys are routed to the music stream, and ads and toolbar colors are set
   * up last.
   */
  @Override
  public void onCreate(Bundle
                         savedInstanceState) {
    super.onCreate(savedInstanceState);

    broadcastManager =
      LocalBroadcastManager.getInstance(
        this);

    setToolbarTitle(
      R.string.Audio490540_activity_title);

    ViewStub stub =
      findViewById(R.id
                      .music_controls);
    if (stub != null) {
      stub.setLayoutResource(
        R.layout.music_controls);
      // NO_ID keeps the id declared on the inflated layout's root instead of overriding it.
      stub.setInflatedId(
        View.NO_ID);
      View inflated =
        stub.inflate();
      if (inflated == null) {
        stub.setVisibility(
          View.GONE);
      }
    }

    if (playButton == null) {
      playButton =
        findViewById(
            R.id.play);
    }
    if (playButton != null) {
      playButton
        .setOnClickListener(this);
    }

    if (pauseButton == null) {
      pauseButton =
        findViewById(
            R.id.pause);
    }
    if (pauseButton != null) {
      pauseButton
        .setOnClickListener(this);
    }

    ImageButton prevButton =
      findViewById(R.id.prev);
    if (prevButton != null) {
      prevButton
        .setOnClickListener(this);
    }

    ImageButton nextButton =
      findViewById(R.id.next);
    if (nextButton != null) {
      nextButton
        .setOnClickListener(this);
    }

    ImageButton shuffleButton =
      findViewById(R.id
                       .indicator_shuffle);
    if (shuffleButton != null) {
      shuffleButton.setOnClickListener(
        this);
    }

    ImageButton repeatButton =
      findViewById(R.id
                       .indicator_repeat);
    if (repeatButton != null) {
      repeatButton.setOnClickListener(
        this);
    }

    recyclerView =
      findViewById(
          R.id.recycler);
    // Declares that adapter changes never change the RecyclerView's own size, so it can skip
    // relayout of itself.
    recyclerView.setHasFixedSize(true);
    layoutManager =
      new LinearLayoutManager(this);
    recyclerView.setLayoutManager(
      layoutManager);

    if (appLabelId == -1) {
      appLabelId =
        AppInfo.getLabelResId(this);
    }

    boolean configChanged = false;
    if (savedInstanceState != null) {
      showingTrackInfo =
        savedInstanceState
          .getBoolean(
            "ShowingTrackInfo");
      // The key must match the one written in onSaveInstanceState exactly.
      lastBadHtml =
        savedInstanceState.getString(
          "LastBad7Html");
      pendingTrackInfoItem =
        savedInstanceState
          .getParcelable(
            "GettingTrackInfo");
      // A saved pending item means recreation interrupted a fetch; below, it forces a zero maximum
      // age when the playlist is loaded from file.
      configChanged =
        (pendingTrackInfoItem !=
         null);
      trackInfoTitle =
        savedInstanceState.getString(
          "TrackInfoTitle");
      trackInfoAlbum =
        savedInstanceState.getString(
          "TrackInfoAlbum");
      trackInfoArtist =
        savedInstanceState.getString(
          "TrackInfoArtist");
      trackInfoYear =
        savedInstanceState.getString(
          "TrackInfoYear");
      trackInfoShoutcast =
        savedInstanceState
          .getString(
            "TrackInfoShoutcast");
      trackInfoDescription =
        savedInstanceState
          .getString(
            "TrackInfoDescription");
      trackInfoScrollY =
        savedInstanceState.getInt(
          "TrackInfoScrollY", 0);
      statusText =
        savedInstanceState.getString(
          "StatusText");
      if (statusText != null) {
        setTrackTitle(statusText);
      }

      startProgressWhenReady =
        savedInstanceState.getBoolean(
          "StartProgressWhenActionReady");

      needRefreshAction =
        savedInstanceState.getBoolean(
          "NeedRefreshAction");

      playlistExpandable =
        savedInstanceState.getBoolean(
          "PlaylistIsExpandable");
    }

    Intent intent = getIntent();
    if (intent != null) {
      // See if we're auto-playing one of the preset files
      autoPlayTrack =
        intent.getIntExtra(
          "AutoPlayTrack", -1);
      intent.getBooleanExtra(
        "fromNotification",
        false);
    }

    autoPlayPending = false;

    if (!Audio490540_PlaylistManager
            .hasPlaylist(
              this)) {
      playlistExpandable =
        Playlist.isExpandable(
          this);
      if (playlistExpandable) {
        needRefreshAction = true;
        long maxAgeMillis;
        // Zero is passed when restoring the info dialog or an interrupted fetch; otherwise the age
        // is one day, 86,400,000 milliseconds.
        if (showingTrackInfo ||
            configChanged) {
          maxAgeMillis = 0L;
        } else {
          maxAgeMillis =
            DateUtils.DAY_IN_MILLIS;
        }
        loadPlaylistIfStale(
          maxAgeMillis);
      } else {
        Playlist.Builder playlistBuilder =
          new Playlist
            .Builder(
            this);
        playlistBuilder
          .name =
          "Audio490540/playlist_924777_714959_490540";
        playlistBuilder
          .state =
          Playlist.Builder.State.IN_PROGRESS;
        Resources resources =
          getResources();
        String[] audioFiles =
          resources
            .getStringArray(
              R.array
                .Audio490540_track_files);
        String[] audioTitles =
          resources
            .getStringArray(
              R.array
                .Audio490540_track_titles);
        String[]
          audioDescriptions =
          resources
            .getStringArray(
              R.array
                .Audio490540_track_descriptions);
        String[] trackTypes =
          resources
            .getStringArray(
              R.array
                .Audio490540_track_types);
        // Initialize the list of
        // AudioItems from the
        // bundled resources
        playlistBuilder
          .items = null;
        playlistBuilder
          .state =
          Playlist.Builder.State.IN_PROGRESS;
        boolean cancelled = false;
        // The four arrays are parallel: entry i of each describes track i. All four must exist and
        // have equal lengths, or the playlist gets no item list.
        if (audioFiles != null &&
            audioTitles != null &&
            audioDescriptions != null &&
            trackTypes != null &&
            audioFiles.length ==
              audioTitles.length &&
            audioFiles.length ==
              audioDescriptions.length &&
            audioFiles.length ==
              trackTypes.length) {
          playlistBuilder.items =
            new ArrayList<>(
              audioFiles.length);
          for (int i = 0,
                 count =
                   audioFiles.length;
               i < count; ++i) {
            if (playlistBuilder.state ==
                Playlist.Builder.State.CANCELLED) {
              cancelled = true;
              break;
            }
            String path = audioFiles[i];
            // valueOf throws if a type string does not name an AudioItem.Type constant.
            AudioItem.Type type =
              AudioItem.Type
                .valueOf(
                  trackTypes[i]);
            AudioItem.Builder builder =
              new AudioItem
                .Builder();
            builder.uri = path;
            builder.title =
              audioTitles[i];
            builder.description =
              audioDescriptions[i];
            builder.type = type;
            AudioItem item =
              builder.build();
            playlistBuilder.items.add(item);
          }
        }
        // The timestamp and the COMPLETE state are set only for a build that was not cancelled.
        if (!cancelled) {
          playlistBuilder
            .timestamp =
            System
              .currentTimeMillis();
          playlistBuilder
            .state =
            Playlist.Builder.State.COMPLETE;
        }
        playlistBuilder
          .type =
          Playlist
            .Type.AUTOMATIC;
        playlistBuilder
          .shuffleMode =
          getShuffleMode();
        playlistBuilder
          .repeatMode =
          getRepeatMode();
        playlistBuilder.id =
          this.getClass()
            .getName();
        playlist =
          playlistBuilder
            .build();
        refreshPlaylistView();
      }
    } else {
      // Only on a fresh start; after recreation the saved flags are kept.
      if (savedInstanceState ==
          null) {
        // Playlist is
        // currently loaded
        // from a previous
        // run.
        playlistExpandable =
          needRefreshAction =
            Playlist.isExpandable(
              this);
      }
      if (Audio490540_PlaylistManager
            .isBusy(
              this)) {
        startRefreshAnimation();
      }
      playlist = Audio490540_PlaylistManager.getPlaylist();
      refreshPlaylistView();
    }

    // Adjust the stream volume controls for the activity
    setVolumeControlStream(
      AudioManager.STREAM_MUSIC);

    // Set up the content ads
    LinearLayout adLayout = findViewById(R.id.contentAdLayout);
    ContentAds.load(this, adLayout);

    // Initialize the last rotation
    Display display =
      ((WindowManager)
        getSystemService(
          Context.WINDOW_SERVICE))
        .getDefaultDisplay();
    if (display != null) {
      lastRotation =
        display.getRotation();
    }
    // -1 makes applyToolbarTheme take colors from the toolbar theme until onToolbarSwatchReady
    // supplies a swatch color.
    applyToolbarTheme(-1);
  }

  /**
   * Dialog 2 is the track-info view, and onPrepareDialog fills it on each show. Dialog 3 is an
   * indeterminate progress dialog, and cancelling it aborts the fetch. Closing dialog 2 either way
   * sets showingTrackInfo to false, so it is not restored after recreation.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    switch (id) {
      case 2: {
        trackInfoView =
          LayoutInflater
            .from(
              this)
            .inflate(
              R.layout
                .audio_track_info,
              null);
        android.support.v7.app.AlertDialog.Builder builder =
          new android.support.v7.app.AlertDialog.Builder(
            this);
        builder.setTitle(
            R.string
              .track_info_dialog_title);
        return builder
               .setView(trackInfoView)
               .setPositiveButton(android.R.string.ok,
                 new DialogInterface
                   .OnClickListener() {
                   @Override
                   public final void onClick(
                     DialogInterface dialog,
                     int which) {
                     showingTrackInfo =
                       false;
                   }
                 })
               .setOnCancelListener(
                 new DialogInterface
                   .OnCancelListener() {
                   @Override
                   public final void onCancel(
                     DialogInterface dialog) {
                     showingTrackInfo =
                       false;
                   }
                 })
               .create();
      }
      case 3: {
        ProgressDialog
          progressDialog =
          new ProgressDialog(this);
        progressDialog
          .setMessage(
            getString(
              R.string
                .getting_track_info));
        progressDialog
          .setIndeterminate(true);
        progressDialog
          .setOnCancelListener(
            new DialogInterface
              .OnCancelListener() {
              @Override
              public final void onCancel(
                DialogInterface dialog) {
                // Only when a fetch is running: the task is cancelled, the pending item dropped
                // and the dialog removed, so the next showDialog(3) builds it again.
                if (trackInfoTask !=
                    null) {
                  trackInfoTask
                    .cancel(
                      true);
                  trackInfoTask =
                    null;
                  pendingTrackInfoItem =
                    null;
                  removeDialog(3);
                }
              }
            });
        return progressDialog;
      }
      default:
        return super.onCreateDialog(
          id);
    }
  }

  /**
   * Keeps the share action in the toolbar when it is enabled and removes it otherwise. The refresh
   * item stays only when needRefreshAction is set, and a refresh requested before the menu existed
   * starts now.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);

    if (shareMenuEnabled) {
      MenuItem item = menu.findItem(R.id.share);
      if (item != null) {
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (item != null) {
          item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          item.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      menu.removeItem(R.id.share);
    }
    // refreshMenuItem is set only in this branch, which lets startRefreshAnimation expand it.
    if (needRefreshAction) {
      refreshMenuItem =
              menu.findItem(R.id.refresh);
      if (startProgressWhenReady) {
        startRefreshAnimation();
      }
    } else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  /**
   * Reloads content ads into the same layout that onCreate used.
   */
  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    ContentAds.load(
      this,
      findViewById(
          R.id
            .contentAdLayout));
  }

  /**
   * Cancels a running track-info fetch and drops the pending item and the player service reference
   * before the base class tears down.
   */
  @Override
  protected void onDestroy() {

    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }

    pendingTrackInfoItem = null;
    audioService = null;

    super.onDestroy();
  }

  /**
   * Handles the options menu. Refresh saves the scroll position and player state first, then
   * expands the playlist again. The repeat items need a loaded playlist. Share text prefers the
   * service's now-playing text once it is prepared, appending a remote uri, then falls back to the
   * local current item, and finally to the app name.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = false;
    switch (item.getItemId()) {
      // This item only shows the no_current_track toast.
      case R.id.goto_current_track:
        Toast.makeText(this,
          R.string
            .no_current_track,
          Toast.LENGTH_LONG)
          .show();
        handled = true;
        break;
      // State is saved before expanding so the list can return to the same row once the new
      // playlist arrives.
      case R.id.refresh:
        savePlaybackState();
        expandPlaylist();
        handled = true;
        break;
      case R.id.repeat_mode_all:
        if (playlist != null) {
          setRepeatMode(
            Playlist.RepeatMode
              .ALL_TRACKS,
            null);
          handled = true;
        }
        break;
      case R.id.repeat_mode_off:
        if (playlist != null) {
          setRepeatMode(
            Playlist.RepeatMode.OFF,
            null);
          handled = true;
        }
        break;
      case R.id.repeat_mode_single:
        if (playlist != null) {
          setRepeatMode(
            Playlist.RepeatMode
              .ONE_TRACK,
            null);
          handled = true;
        }
        break;
      case R.id.share:
        String nowPlaying = "";
        if (audioService != null &&
            audioService.isPrepared()) {
          String title =
            audioService.getNowPlayingText();
          if (title != null &&
              title.length() > 0 &&
              !(title
                 .equals(
                   getString(
                     R.string
                       .no_track)))) {
            nowPlaying =
              getString(
                R.string
                  .listening_to,
                title);
          }
          AudioItem currentItem =
            audioService
              .getCurrentItem();
          if (currentItem != null &&
              currentItem.isRemote()) {
            if (nowPlaying.length() >
                0) {
              nowPlaying +=
                " ";
            }
            nowPlaying +=
              currentItem.uri;
          }
        } else if (playlist != null &&
                   playlist.getCurrentIndex() !=
                     -1) {
          nowPlaying =
            buildNowPlayingText(
              playlist.getCurrentItem());
        }

        if (nowPlaying.length() ==
            0) {
          nowPlaying =
            getString(
              R.string
                .listening_to,
              AppInfo.getLabel(
                this,
                appLabelId));
        }

        Intent sendIntent =
          new Intent(
            Intent.ACTION_SEND);
        sendIntent.setType(
          "text/plain");
        sendIntent
          .putExtra(
            Intent
              .EXTRA_TEXT,
            nowPlaying);
        startActivity(
          sendIntent);
        handled = true;
        break;
      case R.id.shuffle_mode_off:
        setShuffleMode(
          Playlist.ShuffleMode.SEQUENTIAL,
          null);
        // Reported as unhandled, so the base class's onOptionsItemSelected also receives the
        // shuffle items.
        handled = false;
        break;
      case R.id.shuffle_mode_on:
        setShuffleMode(
          Playlist.ShuffleMode.SHUFFLE,
          null);
        handled = false;
        break;
      case R.id.stop:
        if (audioService != null) {
          Intent serviceIntent =
            new Intent(
              audioService
                .getStopAction(),
              null,
              this,
              audioService
                .getClass());
          startService(
            serviceIntent);
        }
        handled = true;
        break;
      default:
        handled = false;
        break;
    }
    if (!handled) {
      return super
               .onOptionsItemSelected(
                 item);
    }
    return true;
  }

  /**
   * Runs on every pause, so refreshPlaylistView can restore the list position the next time the
   * screen is built.
   */
  @Override
  protected void onPause() {
    super.onPause();

    // Only save the playback state currently
    savePlaybackState();

    configRetained = false;
  }

  /**
   * Dialog 3 starts a fetch for pendingTrackInfoItem. Live streams use ShoutcastInfoTask unless
   * their uri equals lastBadHtml, asset items use AssetInfoTask on the opened file descriptor, and
   * all other items use HtmlInfoTask. Each task finishes in showTrackInfo, which replaces the
   * progress dialog with dialog 2. Dialog 2 copies the stored text fields into its view and hides
   * each section whose text is empty.
   */
  @Override
  protected void onPrepareDialog(
    int id, Dialog dialog) {
    super.onPrepareDialog(id,
      dialog);

    switch (id) {
      case 3: {
        final AudioItem item =
          pendingTrackInfoItem;
        if (item != null) {
          if (item.type.isLiveStream()) {
            if (isDifferentFromLastBadHtml(
              item.uri)) {
              pendingTrackInfoItem =
                item;
              AsyncResult<TrackInfo>
                result =
                new AsyncResult<TrackInfo>() {
                  @Override
                  public void
                  onFinish(
                    TrackInfo
                      trackInfo) {
                    // A failed stream lookup still shows the dialog with empty info, so only the
                    // title and description appear.
                    if (trackInfo ==
                          null) {
                      trackInfo =
                        TrackInfo
                          .empty();
                    }
                    showTrackInfo(
                      item,
                      trackInfo);
                  }
                };
              ShoutcastInfoTask shoutcastTask =
                new ShoutcastInfoTask(
                  result, new Audio490540TrackInfoListener(this, item));
              trackInfoTask =
                shoutcastTask;
              shoutcastTask
                .execute(
                  new String[]{item.uri});
              return;
            }
            showTrackInfo(
              item,
              TrackInfo
                .empty());
            return;
          }
          pendingTrackInfoItem =
            item;
          AsyncResult<TrackInfo>
            result =
            new AsyncResult<TrackInfo>() {
              @Override
              public void onFinish(
                TrackInfo trackInfo) {
                showTrackInfo(
                  item,
                  trackInfo);
              }
            };
          if (item.isAsset()) {
            AssetInfoTask
              assetTask =
              new AssetInfoTask(
                result);
            trackInfoTask =
              assetTask;
            try {
              String filename =
                item.uri;
              // A screen restored before its playlist has loaded again uses the default folder.
              String audioFolder =
                playlist != null ? playlist.audioFolder : Playlist.DEFAULT_AUDIO_FOLDER;
              // Example: folder audio and file a.mp3 open audio/a.mp3, while a null or empty
              // folder opens a.mp3 from the root of the assets.
              String path =
                audioFolder !=
                  null &&
                !("".equals(
                  audioFolder))
                  ? audioFolder
                    + "/"
                    + filename
                  : filename;
              assetTask
                .execute(
                  new AssetFileDescriptor[]{
                    getAssets()
                      .openFd(
                        path)});
              return;
            } catch (IOException e) {
              e.printStackTrace();
              trackInfoTask =
                null;
              pendingTrackInfoItem =
                null;
              if (uiHandler !=
                  null) {
                uiHandler
                  .post(
                    new Runnable() {
                      @Override
                      public final void run() {
                        showTrackInfo(
                          item,
                          null);
                      }
                    });
              }
              return;
            }
          }
          HtmlInfoTask
            htmlTask =
            new HtmlInfoTask(
              result);
          trackInfoTask =
            htmlTask;
          htmlTask
            .execute(
              new String[]{item.uri});
          return;
        }
        // With no pending item, the progress dialog is removed on the UI handler's next pass.
        if (uiHandler != null) {
          uiHandler.post(
            new Runnable() {
              @Override
              public final void run() {
                removeDialog(
                  3);
              }
            });
        }
      }
      break;
      case 2:
        // Sections are filled only while showingTrackInfo is set. The same show or hide pattern
        // repeats for artist, album, year, Shoutcast and description: heading, divider line and
        // text share one visibility.
        if (showingTrackInfo) {
          if (trackInfoView !=
              null) {
            TextView view =
              trackInfoView
                  .findViewById(
                    R.id
                      .title_text);
            if (view != null) {
              view
                .setText(
                  (trackInfoTitle !=
                   null &&
                   trackInfoTitle
                     .length() >
                     0)
                    ? trackInfoTitle
                    : getString(
                      R.string
                        .track_has_no_title));
            }
            View heading =
              trackInfoView
                .findViewById(
                  R.id
                    .artist_heading);
            View line =
              trackInfoView
                .findViewById(
                  R.id
                    .artist_line);
            view =
              trackInfoView
                  .findViewById(
                    R.id
                      .artist_text);
            if (trackInfoArtist !=
                null &&
                trackInfoArtist
                  .length() >
                0) {
              if (heading != null) {
                heading.setVisibility(
                  View
                    .VISIBLE);
              }
              if (line !=
                  null) {
                line
                  .setVisibility(
                    View
                      .VISIBLE);
              }
              if (view != null) {
                view
                  .setText(
                    trackInfoArtist);
                view
                  .setVisibility(
                    View
                      .VISIBLE);
              }
            } else {
              if (heading != null) {
                heading.setVisibility(
                  View.GONE);
              }
              if (line !=
                  null) {
                line
                  .setVisibility(
                    View
                      .GONE);
              }
              if (view != null) {
                view
                  .setVisibility(
                    View
                      .GONE);
              }
            }
            heading =
              trackInfoView
                .findViewById(
                  R.id
                    .album_heading);
            line =
              trackInfoView
                .findViewById(
                  R.id
                    .album_line);
            view =
              trackInfoView
                  .findViewById(
                    R.id
                      .album_text);
            if (trackInfoAlbum !=
                null &&
                trackInfoAlbum
                  .length() >
                0) {
              if (heading != null) {
                heading.setVisibility(
                  View
                    .VISIBLE);
              }
              if (line !=
                  null) {
                line
                  .setVisibility(
                    View
                      .VISIBLE);
              }
              if (view != null) {
                view
                  .setText(
                    trackInfoAlbum);
                view
                  .setVisibility(
                    View
                      .VISIBLE);
              }
            } else {
              if (heading != null) {
                heading.setVisibility(
                  View.GONE);
              }
              if (line !=
                  null) {
                line
                  .setVisibility(
                    View
                      .GONE);
              }
              if (view != null) {
                view
                  .setVisibility(
                    View
                      .GONE);
              }
            }
            heading =
              trackInfoView
                .findViewById(
                  R.id.year_heading);
            line =
              trackInfoView
                .findViewById(
                  R.id.year_line);
            view =
              trackInfoView
                  .findViewById(
                    R.id
                      .year_text);
            if (trackInfoYear !=
                null &&
                trackInfoYear
                  .length() >
                0) {
              if (heading != null) {
                heading.setVisibility(
                  View
                    .VISIBLE);
              }
              if (line !=
                  null) {
                line
                  .setVisibility(
                    View
                      .VISIBLE);
              }
              if (view != null) {
                view
                  .setText(
                    trackInfoYear);
                view
                  .setVisibility(
                    View
                      .VISIBLE);
              }
            } else {
              if (heading != null) {
                heading.setVisibility(
                  View.GONE);
              }
              if (line !=
                  null) {
                line
                  .setVisibility(
                    View
                      .GONE);
              }
              if (view != null) {
                view
                  .setVisibility(
                    View
                      .GONE);
              }
            }
            heading =
              trackInfoView
                .findViewById(
                  R.id
                    .shoutcast_heading);
            line =
              trackInfoView
                .findViewById(
                  R.id
                    .shoutcast_line);
            view =
              trackInfoView
                  .findViewById(
                    R.id
                      .shoutcast_text);
            if (trackInfoShoutcast !=
                null &&
                trackInfoShoutcast
                  .length() >
                0) {
              if (heading != null) {
                heading.setVisibility(
                  View
                    .VISIBLE);
              }
              if (line !=
                  null) {
                line
                  .setVisibility(
                    View
                      .VISIBLE);
              }
              if (view != null) {
                view
                  .setText(
                    trackInfoShoutcast);
                view
                  .setVisibility(
                    View
                      .VISIBLE);
              }
            } else {
              if (heading != null) {
                heading.setVisibility(
                  View.GONE);
              }
              if (line !=
                  null) {
                line
                  .setVisibility(
                    View
                      .GONE);
              }
              if (view != null) {
                view
                  .setVisibility(
                    View
                      .GONE);
              }
            }
            heading =
              trackInfoView
                .findViewById(
                  R.id
                    .description_heading);
            line =
              trackInfoView
                .findViewById(
                  R.id
                    .description_line);
            view =
              trackInfoView
                  .findViewById(
                    R.id
                      .description_text);
            if (trackInfoDescription !=
                null &&
                trackInfoDescription
                  .length() >
                0) {
              if (heading != null) {
                heading.setVisibility(
                  View
                    .VISIBLE);
              }
              if (line !=
                  null) {
                line
                  .setVisibility(
                    View
                      .VISIBLE);
              }
              if (view != null) {
                view
                  .setText(
                    trackInfoDescription);
                view
                  .setVisibility(
                    View
                      .VISIBLE);
                // The saved offset is applied through a post, so it runs after the scroll view has
                // laid out its new text.
                final ScrollView
                  scrollView =
                  trackInfoView
                      .findViewById(
                        R.id
                          .scrollview);
                if (scrollView !=
                    null) {
                  scrollView
                    .post(
                      new Runnable() {
                        @Override
                        public final void run() {
                          scrollView
                            .scrollTo(
                              0,
                              trackInfoScrollY);
                        }
                      });
                }
              }
            } else {
              if (heading != null) {
                heading.setVisibility(
                  View.GONE);
              }
              if (line !=
                  null) {
                line
                  .setVisibility(
                    View
                      .GONE);
              }
              if (view != null) {
                view
                  .setVisibility(
                    View
                      .GONE);
              }
            }
          }
        }
        break;
      default:
        break;
    }
  }

  /**
   * Each time the menu opens, checks the submenu entries that match the stored shuffle and repeat
   * modes. Any repeat mode other than ONE_TRACK or ALL_TRACKS checks the off entry.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    // Set the shuffle mode
    MenuItem shuffleModeItem =
      menu.findItem(R.id.shuffle_mode);
    if (shuffleModeItem != null) {
      SubMenu shuffleModeMenu =
        shuffleModeItem.getSubMenu();
      if (shuffleModeMenu != null) {
        MenuItem modeItem;
        Playlist.ShuffleMode currentMode =
          getShuffleMode();
        modeItem =
          shuffleModeMenu
            .findItem(
              currentMode ==
                Playlist.ShuffleMode
                  .SEQUENTIAL
                ? R.id
                .shuffle_mode_off
                : R.id
                .shuffle_mode_on);
        if (modeItem != null) {
          modeItem.setChecked(true);
        }
      }
    }
    MenuItem repeatModeItem =
      menu.findItem(R.id.repeat_mode);
    if (repeatModeItem != null) {
      SubMenu repeatModeMenu =
        repeatModeItem.getSubMenu();
      if (repeatModeMenu != null) {
        MenuItem modeItem;
        Playlist.RepeatMode currentMode =
          getRepeatMode();
        int modeItemId =
          R.id.repeat_mode_off;
        switch (currentMode) {
          case ONE_TRACK:
            modeItemId =
              R.id
                .repeat_mode_single;
            break;
          case ALL_TRACKS:
            modeItemId =
              R.id
                .repeat_mode_all;
            break;
          default:
            break;
        }
        modeItem =
          repeatModeMenu.findItem(
            modeItemId);
        if (modeItem != null) {
          modeItem.setChecked(true);
        }
      }
    }
    return super.onPrepareOptionsMenu(
      menu);
  }

  /**
   * Codes 1, 2 and 3 are the ringtone types that requestStoragePermissionThenSet used as request
   * codes. A grant resumes setRingtone with the remembered track; a denial does nothing.
   */
  @Override
  public void
  onRequestPermissionsResult(
    int requestCode,
    String permissions[],
    int[] grantResults) {
    switch (requestCode) {
      case 1: {
        // If request is cancelled, the
        // result arrays are empty.
        if (grantResults.length >
            0 &&
            grantResults[0] ==
              PackageManager
                .PERMISSION_GRANTED) {
          // Permission was granted.
          // Resume the
          // currently-requested operation.
          setRingtone(
            pendingTrackIndex,
            RingtoneManager
              .TYPE_RINGTONE);
        }
        break;
      }
      case 2: {
        if (grantResults.length >
            0 &&
            grantResults[0] ==
              PackageManager
                .PERMISSION_GRANTED) {
          setRingtone(
            pendingTrackIndex,
            RingtoneManager
              .TYPE_NOTIFICATION);
        }
        break;
      }
      case 3: {
        if (grantResults.length >
            0 &&
            grantResults[0] ==
              PackageManager
                .PERMISSION_GRANTED) {
          setRingtone(
            pendingTrackIndex,
            RingtoneManager
              .TYPE_ALARM);
        }
        break;
      }
      default:
        super
          .onRequestPermissionsResult(
            requestCode,
            permissions,
            grantResults);
        break;
    }
    // The pending request is cleared for every request code, including those passed to the base
    // class.
    permissionRequestCode =
      -1;
    pendingTrackIndex =
      -1;
  }

  /**
   * For expandable playlists, resets content ads and brings the playlist up to date on return. A
   * status of EXPANDED starts a new expansion, SAVED a reload allowing one day of age, and any
   * other status does nothing.
   */
  @Override
  protected void onRestart() {
    super.onRestart();
    if (playlistExpandable) {
      PlaylistStatus playlistStatus;
      ContentAds.reset();
      playlistStatus =
        Audio490540_PlaylistManager
          .getStatus(
            this);
      if (playlistStatus ==
          PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (playlistStatus ==
                 PlaylistStatus.SAVED) {
        loadPlaylistIfStale(
          DateUtils.DAY_IN_MILLIS);
      }
    }
  }

  @Override
  protected void onRestoreInstanceState(
    Bundle savedInstanceState) {
    super.onRestoreInstanceState(
      savedInstanceState);
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  /**
   * Marks that the activity is retaining state for a configuration change; the next onPause clears
   * the flag again.
   */
  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    configRetained = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * Saves dialog and refresh state under the keys onCreate reads back. The pending item is saved
   * only when one exists, and the scroll offset only while dialog 2 is showing; otherwise onCreate
   * falls back to 0.
   */
  @Override
  public void onSaveInstanceState(
    Bundle savedInstanceState) {
    super.onSaveInstanceState(
      savedInstanceState);

    if (pendingTrackInfoItem != null) {
      savedInstanceState.putParcelable(
        "GettingTrackInfo",
        pendingTrackInfoItem);
    }

    savedInstanceState.putString(
      "LastBad7Html", lastBadHtml);

    savedInstanceState.putBoolean(
      "ShowingTrackInfo",
      showingTrackInfo);
    // The scroll position is read from the live view, since trackInfoScrollY is otherwise updated
    // only by showTrackInfo.
    if (showingTrackInfo &&
        trackInfoView != null) {
      View scrollView =
        trackInfoView
          .findViewById(
            R.id.scrollview);
      if (scrollView != null) {
        trackInfoScrollY =
          scrollView.getScrollY();
        savedInstanceState.putInt(
          "TrackInfoScrollY",
          trackInfoScrollY);
      }
    }
    savedInstanceState.putString(
      "TrackInfoTitle", trackInfoTitle);
    savedInstanceState.putString(
      "TrackInfoAlbum", trackInfoAlbum);
    savedInstanceState.putString(
      "TrackInfoArtist",
      trackInfoArtist);
    savedInstanceState.putString(
      "TrackInfoYear", trackInfoYear);
    savedInstanceState.putString(
      "TrackInfoShoutcast",
      trackInfoShoutcast);
    savedInstanceState.putString(
      "TrackInfoDescription",
      trackInfoDescription);

    savedInstanceState.putBoolean(
      "StartProgressWhenActionReady",
      startProgressWhenReady);

    savedInstanceState.putBoolean(
      "NeedRefreshAction",
      needRefreshAction);

    savedInstanceState.putBoolean(
      "PlaylistIsExpandable",
      playlistExpandable);

    savedInstanceState
      .putString("StatusText", statusText);
  }

  /**
   * Binds to the player service with the START action unless a bind is already connected or
   * requested, binds the cache service, registers each of the three local receivers if it is not
   * registered yet, then syncs the controls. The connections complete later, in playerConnection
   * and cacheConnection.
   */
  @Override
  protected void onStart() {
    super.onStart();

    playerType =
      PodcastPreferences.getPlayerType(
        this);
    // Set up receivers and bind to the audio service
    if (!serviceBound &&
        !serviceBindRequested) {
      // Set before binding, so playTrack does not start a second bind while this one is
      // outstanding.
      serviceBindRequested = true;
      Intent serviceIntent =
        new Intent(
          "com.bririlia.songandlrics.wahyudev.audio.action.START",
          null,
          this,
          AudioService.class);
      serviceIntent.putExtra(
        EXTRA_PLAYER_TYPE,
        0);
      bindService(serviceIntent,
        playerConnection,
        BIND_AUTO_CREATE);
    }
    // Bound on every start and unbound on every stop, so the two calls must stay paired.
    bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
    if (audioServiceReceiver == null) {
      IntentFilter filter =
        new IntentFilter(
          BROADCAST_STATE_CHANGED);
      filter.addAction(
        BROADCAST_NOW_PLAYING_TEXT_CHANGED);
      filter.addAction(
        BROADCAST_POSITION_CHANGED);
      filter.addAction(
        BROADCAST_TRACK_CHANGED);
      filter.addAction(
        BROADCAST_ERROR);
      filter.addCategory(
        Intent.CATEGORY_DEFAULT);
      audioServiceReceiver =
        new AudioServiceReceiver();
      if (audioServiceReceiver !=
          null) {
        broadcastManager
          .registerReceiver(
            audioServiceReceiver,
            filter);
      }
    }

    if (setRingtoneReceiver == null) {
      IntentFilter filter =
        new IntentFilter(
          RINGTONE_SET);
      filter.addAction(ERROR);
      filter.addCategory(
        Intent.CATEGORY_DEFAULT);
      setRingtoneReceiver =
        new SetRingtoneReceiver();
      if (setRingtoneReceiver !=
          null) {
        broadcastManager
          .registerReceiver(
            setRingtoneReceiver,
            filter);
      }
    }

    if (playlistManagerReceiver ==
        null) {
      IntentFilter filter =
        new IntentFilter(
          "com.bririlia.songandlrics.wahyudev.Audio490540.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction(
        "com.bririlia.songandlrics.wahyudev.Audio490540.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction(
        "com.bririlia.songandlrics.wahyudev.Audio490540.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction(
        "com.bririlia.songandlrics.wahyudev.Audio490540.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction(
        "com.bririlia.songandlrics.wahyudev.Audio490540.PlaylistManager.broadcast.ERROR");
      filter.addCategory(
        Intent.CATEGORY_DEFAULT);
      playlistManagerReceiver =
        new PlaylistManagerReceiver();
      if (playlistManagerReceiver !=
          null) {
        broadcastManager
          .registerReceiver(
            playlistManagerReceiver,
            filter);
      }
    }

    bindPlayerControls();

  }

  /**
   * Saves an expandable playlist that the manager has not saved yet, cancels the cache sync,
   * unbinds both services, unregisters the receivers, and drops the cached views so
   * bindPlayerControls looks them up again.
   */
  @Override
  protected void onStop() {
    super.onStop();

    // A playlist built directly in onCreate is never saved here, because playlistExpandable is
    // false for it.
    if (playlistExpandable && !Audio490540_PlaylistManager.isSaved(this)) {
      savePlaylist();
    }

    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }

    if (serviceBound) {
      unbindService(
        playerConnection);
      serviceBound = false;
      serviceBindRequested =
        false;
    }
    // Unbinding the cache connection without a check matches the unconditional bind in onStart.
    unbindService(cacheConnection);
    cacheServiceBound = false;
    if (audioServiceReceiver !=
        null) {
      broadcastManager
        .unregisterReceiver(
          audioServiceReceiver);
      audioServiceReceiver = null;
    }
    if (setRingtoneReceiver !=
        null) {
      broadcastManager
        .unregisterReceiver(
          setRingtoneReceiver);
      setRingtoneReceiver = null;
    }
    if (playlistManagerReceiver !=
        null) {
      broadcastManager
        .unregisterReceiver(
          playlistManagerReceiver);
      playlistManagerReceiver = null;
    }
    // Cleared views are looked up again the next time they are used, after onStart rebinds.
    titleView = null;
    seekBar = null;
    stopRefreshAnimation();
  }

  /**
   * Gives the music controls the swatch background unless the background is -1, then retints the
   * controls with the swatch text color.
   */
  @Override
  protected void
  onToolbarSwatchReady(
    int backgroundColor,
    int textColor) {
    if (backgroundColor !=
        -1) {
      swatchColor =
        backgroundColor;
      LinearLayout musicControls =
        findViewById(
            R.id
              .music_controls);
      if (musicControls !=
          null) {
        musicControls
          .setBackgroundColor(
            swatchColor);
      }
    }
    applyToolbarTheme(
      textColor);
  }

  @Override
  protected void onUserLeaveHint() {

  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  // ---------------------------- Inner classes ---------------------------

  public class SetRingtoneReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (!RINGTONE_SET.equals(action)) {
        ERROR.equals(action);
      }
    }
  }

  /**
   * Reacts to the playlist manager's broadcasts. LOADED and EXPANDED both replace the playlist
   * with the manager's, reapply the stored modes, sync the service and redraw; LOADED also saves
   * and refreshes the controls, while EXPANDED stops the refresh animation. NOT_LOADED falls back
   * to expanding from the resources. Among errors, only ERROR_EXPANDING has an effect.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.bririlia.songandlrics.wahyudev.Audio490540.PlaylistManager.broadcast.PLAYLIST_LOADED"
            .equals(action)) {
        // Computed before the playlist is replaced. It is true when the service has no playlist or
        // one matching the old list, and in that case the service is also handed the new list
        // directly below.
        boolean serviceIsPlaying =
          (audioService != null &&
           (audioService.getPlaylist() == null ||
            audioService.getPlaylist().isSamePlaylist(
              playlist)));
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist newPlaylist =
          Audio490540_PlaylistManager
            .getPlaylist();
        if (newPlaylist != null) {
          playlist = newPlaylist;
          // The stored preferences win over whatever modes the loaded file carried.
          playlist.repeatMode =
            repeatMode;
          playlist.shuffleMode =
            shuffleMode;
          syncServicePlaylist(playlist);
          refreshPlaylistView();
          updateShuffleIndicator(
            getShuffleMode());
          updateRepeatIndicator(
            getRepeatMode());
          // Saving right after the load writes the reapplied modes back to the file.
          savePlaylist();
          if (serviceIsPlaying) {
            audioService
              .setPlaylist(
                playlist);
            audioService.skipCount =
              0;
          }
          bindPlayerControls();
          if (audioService != null &&
              isServicePlayingPlaylist() &&
              audioService.getState()
                == AudioService.State.Paused) {
            startTitleBlink();
          }
        }
        return;
      }
      if ("com.bririlia.songandlrics.wahyudev.Audio490540.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
            .equals(action)) {
        expandPlaylist();
        return;
      }
      if ("com.bririlia.songandlrics.wahyudev.Audio490540.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
            .equals(action)) {
        boolean serviceIsPlaying =
          (audioService != null &&
           (audioService.getPlaylist() == null ||
            audioService.getPlaylist().isSamePlaylist(
              playlist)));
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist newPlaylist =
          Audio490540_PlaylistManager
            .getPlaylist();
        if (newPlaylist != null) {
          playlist = newPlaylist;
          playlist.repeatMode =
            repeatMode;
          playlist.shuffleMode =
            shuffleMode;
          syncServicePlaylist(playlist);
          refreshPlaylistView();
          updateShuffleIndicator(
            getShuffleMode());
          updateRepeatIndicator(
            getRepeatMode());
          if (serviceIsPlaying) {
            audioService
              .setPlaylist(
                playlist);
            audioService.skipCount =
              0;
          }
        }
        stopRefreshAnimation();
        return;
      }
      // PLAYLIST_SAVED needs no handling; only ERROR reaches the status switch.
      if (!"com.bririlia.songandlrics.wahyudev.Audio490540.PlaylistManager.broadcast.PLAYLIST_SAVED"
             .equals(action) &&
          "com.bririlia.songandlrics.wahyudev.Audio490540.PlaylistManager.broadcast.ERROR"
            .equals(action)) {
        String statusStr =
          intent.getStringExtra(
            "com.bririlia.songandlrics.wahyudev.PlaylistManager.extra.STATUS");
        if (statusStr != null) {
          // valueOf throws if the STATUS extra is not a PlaylistStatus name.
          PlaylistStatus status =
            PlaylistStatus
              .valueOf(
                statusStr);
          switch (status) {
            case ERROR_SAVING:
            case ERROR_LOADING:
              break;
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

  public class AudioCacheServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }

  /**
   * Mirrors player broadcasts in the controls. State changes set the buttons, blinking, seek bar
   * and title, then redraw the list. Position and now-playing text broadcasts update single views,
   * and errors replace the title with the message.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      // Broadcasts are ignored entirely while the service is not playing this screen's playlist.
      if (!isServicePlayingPlaylist()) return;

      if (BROADCAST_STATE_CHANGED.equals(action)) {
        String stateString = intent.getStringExtra(EXTRA_STATE);
        // A null or unknown EXTRA_STATE makes valueOf throw.
        switch (AudioService.State.valueOf(stateString)) {
          case Preparing:
            if (audioService != null) {
              setTrackTitle(audioService.getNowPlayingText());
            }
            updatePlayPauseButtons(true);
            stopTitleBlink();
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTimeText("0:00");
            break;
          case Stopped:
            if (seekBar == null) {
              seekBar = findViewById(R.id.seekbar);
            }
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTimeText("0:00");
            updatePlayPauseButtons(false);
            stopTitleBlink();
            // After a stop, a real title is blanked, while the no_track text is kept.
            if (statusText != null &&
                !statusText.equals(getString(R.string.no_track))) {
              setTrackTitle("");
            }
            break;
          case Playing:
            bindPlayerControls();
            updatePlayPauseButtons(true);
            stopTitleBlink();
            break;
          case Paused:
            updatePlayPauseButtons(false);
            startTitleBlink();
            break;
          default:
            break;
        }
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else if (BROADCAST_POSITION_CHANGED.equals(action)) {
        if (seekBar != null) {
          int position = intent.getIntExtra(EXTRA_SEEK_POSITION, 0);
          seekBar.setProgress(position);
          setCurrentTimeText(TimeFormat.format(position));
        }
      } else if (BROADCAST_NOW_PLAYING_TEXT_CHANGED.equals(action)) {
        String text =
          intent.getStringExtra(EXTRA_NOW_PLAYING_TEXT);
        // Empty text shows no_track. While the service is stopped, new text blanks any title that
        // is not no_track.
        if (text == null || text.length() == 0) {
          text = getString(R.string.no_track);
        } else if (audioService != null &&
                   audioService.getState() == AudioService.State.Stopped &&
                   statusText != null &&
                   !statusText.equals(getString(R.string.no_track))){
          text = "";
        }
        setTrackTitle(text);
      } else if (!BROADCAST_TRACK_CHANGED.equals(action) &&
                 BROADCAST_ERROR.equals(action)) {
        String errorMessage =
          intent.getStringExtra(EXTRA_ERROR_MESSAGE);
        if (errorMessage != null) {
          setTrackTitle(errorMessage);
        }
      }
    }
  }

  // Reconciles the cache map with the playlist and the player state
  final class CacheSyncTask extends AsyncTask<Void, Boolean, Boolean> {

    /**
     * Set by cacheConnection before execute. The background pass reads the playlist, both services
     * and isCacheFileReady through it.
     */
    Audio490540 activity;

    /**
     * Walks the playlist once off the main thread and returns whether any cache entry changed;
     * cancellation is checked before each item. Entries flagged as downloaded lose the flag when
     * storage is unmounted or the file is gone, and unflagged DOWNLOADED entries either gain the
     * flag or fall back to NONE. With a player service, the pass also requeues QUEUED items when
     * downloading is allowed, stops stale PLAYING or STREAMING statuses, and sets the current
     * item's status.
     */
    @Override
    protected Boolean doInBackground(Void... params) {
      Playlist playlist = activity.playlist;
      boolean changed = false;
      if (playlist != null && activity.audioCacheService != null) {
        // Check external storage
        String externalStorageState = Environment.getExternalStorageState();
        // Read-only media counts as mounted here, as well as read-write.
        boolean externalMounted =
          Environment.MEDIA_MOUNTED.equals(externalStorageState) ||
          Environment.MEDIA_MOUNTED_READ_ONLY.equals(externalStorageState);

        boolean downloadAllowed = ConnectivityCheck.isDownloadAllowed();

        if (activity.audioService != null) {
          // Check the playlist against the playlist being played
          boolean playingPlaylist =
            activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
          AudioItem nowPlaying;
          if (playingPlaylist) {
            nowPlaying = activity.audioService.getCurrentItem();
          } else {
            nowPlaying = AudioItem.empty();
          }

          int count = activity.playlist.size();
          changed = false;
          for (int i = 0; i < count && !isCancelled(); ++i) {
            AudioItem item = activity.playlist.getItem(i);
            if (item == null) {
              continue;
            }
            String fromUri = item.uri;
            boolean isPlaying;
            // An item is the playing one when its normalized uri equals the playing item's,
            // ignoring case.
            if (nowPlaying != null &&
                item.uri != null &&
                nowPlaying.uri != null) {
              isPlaying =
                AudioItem.normalizeUri(item.uri)
                  .equalsIgnoreCase(
                    AudioItem.normalizeUri(nowPlaying.uri));
            } else {
              isPlaying = false;
            }

            // Reconcile the cache map
            if (activity.audioCacheService.hasItem(fromUri)) {
              CacheItem cacheItem = activity.audioCacheService.getItem(fromUri);
              if (cacheItem.downloaded) {
                if (!(externalMounted && activity.isCacheFileReady(cacheItem.fileName))) {
                  activity.audioCacheService.setDownloaded(fromUri, false);
                  changed = true;
                }
              } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                if (externalMounted && activity.isCacheFileReady(cacheItem.fileName)) {
                  activity.audioCacheService.setDownloaded(fromUri, true);
                } else {
                  activity.audioCacheService.setStatus(fromUri, CacheItem.Status.NONE);
                }
                changed = true;
              }

              CacheItem.Status cacheStatus = cacheItem.status;
              // Example: a QUEUED entry is queued again when downloading is allowed and left alone
              // otherwise, while a STREAMING entry for a track that is no longer playing becomes
              // STOPPED.
              if (downloadAllowed &&
                  cacheStatus == CacheItem.Status.QUEUED) {
                if (item.isDownloadable() && !item.type.isLiveStream()) {
                  activity.audioCacheService.queueDownload(item.uri);
                }
              } else if ((cacheStatus == CacheItem.Status.PLAYING ||
                          cacheStatus == CacheItem.Status.STREAMING) &&
                         (!playingPlaylist || !isPlaying)) {
                // Stop being PLAYING or STREAMING if the item is no longer the one being played
                activity.audioCacheService.setStatus(fromUri, CacheItem.Status.STOPPED);
                changed = true;
              }
            }

            // Reconcile status values for the item currently being played
            if (playingPlaylist && isPlaying) {
              CacheItem.Status playingStatus;
              if (activity.audioService.isPlaying()) {
                if (activity.audioService.isStreaming()) {
                  playingStatus = CacheItem.Status.STREAMING;
                } else {
                  playingStatus = CacheItem.Status.PLAYING;
                }
              } else {
                // When the player is neither playing nor paused, the item's status is left
                // unchanged.
                if (!activity.audioService.isPaused()) {
                  continue;
                }
                playingStatus = CacheItem.Status.PAUSED;
              }
              activity.audioCacheService.setStatus(fromUri, playingStatus);
              changed = true;
            }
          }
        } else {
          // Without a player service, only the downloaded flag and the DOWNLOADED status are
          // reconciled; other statuses are left alone.
          int count = activity.playlist.size();
          changed = false;
          for (int i = 0; i < count && !isCancelled(); ++i) {
            AudioItem item = activity.playlist.getItem(i);
            if (item == null) {
              continue;
            }
            String fromUri = item.uri;
            if (activity.audioCacheService.hasItem(fromUri)) {
              CacheItem cacheItem = activity.audioCacheService.getItem(fromUri);
              if (cacheItem.downloaded) {
                if (externalMounted && activity.isCacheFileReady(cacheItem.fileName)) {
                  continue;
                }
                activity.audioCacheService.setDownloaded(fromUri, false);
              } else {
                if (cacheItem.status != CacheItem.Status.DOWNLOADED) {
                  continue;
                }
                if (externalMounted && activity.isCacheFileReady(cacheItem.fileName)) {
                  activity.audioCacheService.setDownloaded(fromUri, true);
                } else {
                  activity.audioCacheService.setStatus(fromUri, CacheItem.Status.NONE);
                }
              }
              changed = true;
            }
          }
        }
      }
      return changed;
    }

    /**
     * Redraws the list only when the pass changed something and was not cancelled.
     */
    @Override
    protected void onPostExecute(Boolean changed) {
      if (!isCancelled() && changed && activity.recyclerView != null) {
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }

    @Override
    protected void onCancelled() {
    }

  }
}
