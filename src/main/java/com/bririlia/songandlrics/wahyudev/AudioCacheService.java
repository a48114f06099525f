/*
 * Keeps a map of cached audio files, keyed by source URI, inside an Android service that clients
 * reach both by binding and by start commands. The service hands the actual work to other
 * components: FileDownloader fetches files, AudioCacheSaver and AudioCacheLoader write and read
 * the map under a cache filename, and AudioCacheUpdater records downloads that belong to a cache
 * file other than the current one. Their results come back as local broadcasts to four inner
 * receivers, which update the active map and rebroadcast AudioCache events to the rest of the app.
 * Every status change stamps lastChangeTime. A save starts when that stamp is newer than
 * lastSaveTime, for example once the last running download ends and the foreground notification is
 * removed. Maps are also held in a static registry by filename, so getCacheMap can find them from
 * static code.
 */
package com.bririlia.songandlrics.wahyudev;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;
import com.bririlia.songandlrics.wahyudev.CacheItem.Status;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements AudioCacheApi for bound clients. Only one map, cacheMap, is active at a time, and
 * currentFilename names the cache file it belongs to; most queries and setters act on that map
 * alone.
 */
public class AudioCacheService extends Service implements AudioCacheApi {
  /**
   * Static registry shared by every instance of the service, created lazily by registerMap as a
   * ConcurrentHashMap; while it is still null, getCacheMap answers null for every name.
   */
  private static Map<String, AudioCacheMap> cacheMaps;

  /**
   * Time of the last status change, merge or load; it is compared with lastSaveTime to decide
   * whether the active map needs saving.
   */
  private long lastChangeTime;
  /**
   * Set only when the saver reports SAVED for the name in savingFilename.
   */
  private long lastSaveTime;
  /**
   * Filename of the save in progress, or empty; startSaver will not start a second save under the
   * same name until a saver reply clears it.
   */
  private String savingFilename;
  /**
   * Filename of the load in progress, or empty; loadFile will not start the loader again for the
   * same name while it is set.
   */
  private String loadingFilename;

  /**
   * URIs with a download in flight, created on first add and set back to null whenever it empties,
   * so a null set means no downloads are running.
   */
  private Set<String> downloadingSet;
  /**
   * Count of downloads that raised the foreground notification; each end event decrements it, and
   * it is clamped at zero before the notification is removed.
   */
  private int activeDownloads;

  private NotificationCompat.Builder notificationBuilder;
  private NotificationManager notificationManager;

  /**
   * Local broadcasts stay within the app process, and all four receivers are registered on this
   * same manager in onCreate.
   */
  LocalBroadcastManager broadcaster;
  private FileDownloaderReceiver downloaderReceiver;
  private AudioCacheUpdaterReceiver updaterReceiver;

  private AudioCacheSaverReceiver saverReceiver;
  private AudioCacheLoaderReceiver loaderReceiver;
  /**
   * Cache filename the active map belongs to, or empty; download stamps it into every request so
   * the downloader's replies can be matched back to it.
   */
  String currentFilename = "";
  /**
   * Filename to load once the running save replies; the save replies, loadFile and a plain LOADED
   * for that name all clear it.
   */
  private String pendingFilename = "";
  /**
   * Turns the map's delete results into a DELETED broadcast, or into an ERROR broadcast carrying
   * the unable_to_delete_file message with the path.
   */
  private AudioCacheMap.CacheDeleteCallback cacheCallback = new AudioCacheMap.CacheDeleteCallback() {
    @Override public final void onDeleteResult(String filename, String path, boolean succeeded) {
      if (succeeded) {
        broadcastDeleted(filename, path);
      } else {
        broadcastErrorMessage(filename, getString(R.string.unable_to_delete_file, path));
      }
    }
  };

  /**
   * This first map has no status listener until onCreate attaches one, and loadCache may later
   * replace it with a map taken from the registry.
   */
  AudioCacheMap cacheMap = new AudioCacheMap(cacheCallback);
  private StatusListener externalListener;
  /**
   * Installed on every map this service makes active, so status changes from any source reach the
   * broadcast below.
   */
  private StatusListener statusListener = new StatusListener() {
    @Override public final void onStatusChanged(String filename, Status newStatus) {
      // Stamping the time here is what makes hasPendingChanges report true and lets saveIfChanged
      // start a save later.
      lastChangeTime = System.currentTimeMillis();
      Intent statusChangeIntent = new Intent();
      statusChangeIntent.setAction("com.example.songlyrics.AudioCache.broadcast.STATUS_CHANGE");
      statusChangeIntent.addCategory(Intent.CATEGORY_DEFAULT);
      statusChangeIntent.putExtra("com.example.songlyrics.extra.STATUS", newStatus.name());
      statusChangeIntent.putExtra("com.example.songlyrics.extra.FILE", filename);
      broadcaster.sendBroadcast(statusChangeIntent);
      // The optional external listener is told only after the broadcast has gone out.
      if (externalListener != null) externalListener.onStatusChanged(filename, newStatus);
    }
  };

  /**
   * Returns true when the uri is already downloading, already cached with its file present, or a
   * download was started. Returns false for a null or empty uri, a null map or no connection. With
   * overwriteExisting the cached check is skipped, so a fresh path is created and the file fetched
   * again.
   */
  public final boolean download(final String uri, final boolean overwriteExisting, final boolean autoplay,
      final PendingIntent autoplayIntent){
    if(isDownloading(uri)) return true; // if we are already downloading it then no need to start another download.

    if(cacheMap != null && uri != null && uri.length() > 0) {
      if(!overwriteExisting && cacheMap.isCached(uri)) {
        String path = cacheMap.getCachePath(uri);
        // A cache entry whose file has vanished from disk falls through to the code below and is
        // downloaded again.
        if(new File(path).exists()) {
          // Setting READY also stamps lastChangeTime through the status listener, so the map
          // counts as changed and a later save will write it.
          cacheMap.setStatus(uri, Status.READY);
          Intent readyIntent = new Intent();
          readyIntent.setAction("com.example.songlyrics.AudioCache.broadcast.ALREADY_IN_CACHE");
          readyIntent.addCategory(Intent.CATEGORY_DEFAULT);
          readyIntent.putExtra("com.example.songlyrics.extra.FROM_URI", uri);
          readyIntent.putExtra("com.example.songlyrics.extra.TO_PATH", path);
          broadcaster.sendBroadcast(readyIntent);

          return true;
        }
      }

      if(ConnectivityCheck.isConnected()) {
        cacheMap.setStatus(uri, Status.QUEUED);
        // The cache folder is created before the path is made; mkdirs does nothing when the folder
        // already exists.
        File dir = new File(cacheMap.getCacheDir());
        dir.mkdirs();

        String path = cacheMap.createPath(uri);
        cacheMap.setPath(uri, path);

        // The foreground notification is raised only for a download that starts, so every raise
        // is matched by the decrement of its DOWNLOADED, CANCELLED or ERROR.
        Notification notification = getNotificationBuilder()
            .setContentText("")
            .build();
        ++activeDownloads;
        // All downloads share one notification id, so concurrent downloads show as a single
        // notification that the PROGRESS branch keeps updating.
        startForeground(R.id.audio_download_notification, notification);

        Intent downloadIntent = new Intent(AudioCacheService.this, FileDownloader.class);
        downloadIntent.putExtra("com.example.songlyrics.extra.FROM_URI", uri);
        downloadIntent.putExtra("com.example.songlyrics.extra.TO_PATH", cacheMap.getCachePath(uri));
        downloadIntent.putExtra("com.example.songlyrics.extra.ACCEPT_HEADER", "audio/*");
        downloadIntent.putExtra("com.example.songlyrics.extra.AUTOPLAY", autoplay);
        // The current cache filename travels with the request and comes back in the downloader's
        // broadcasts, where it decides isCurrent.
        downloadIntent.putExtra("com.example.songlyrics.extra.AUDIO_CACHE_FILENAME", currentFilename);
        downloadIntent.putExtra("com.example.songlyrics.extra.TIMESTAMP", System.currentTimeMillis());
        if(autoplayIntent != null) downloadIntent.putExtra("com.example.songlyrics.extra.AUTOPLAY_INTENT", autoplayIntent);
        downloadIntent.putExtra("com.example.songlyrics.extra.OVERWRITE", false);
        // Responses typed text/html are listed as unacceptable, since only an audio body is wanted
        // for this request.
        ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
        unacceptableMimeTypes.add("text/html");
        downloadIntent.putStringArrayListExtra("com.example.songlyrics.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
        startService(downloadIntent);

        // Marking the uri here lets the guard at the top turn away repeat requests until an end
        // event removes it from the set.
        addDownloading(uri);

        return true;
      }
    }

    return false;
  }

  /**
   * Sends a generic ERROR with an empty FILE extra and no ERROR_MESSAGE, unlike
   * broadcastErrorMessage, which names the file and carries a message.
   */
  final void broadcastError() {
    Intent errorIntent = new Intent();
    errorIntent.setAction("com.example.songlyrics.AudioCache.broadcast.ERROR");
    errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
    errorIntent.putExtra("com.example.songlyrics.extra.FILE", "");
    broadcaster.sendBroadcast(errorIntent);
  }

  /**
   * Reads the flag that markNotFound writes in the private preferences named AudioCacheService; an
   * empty filename, or a name never flagged, gives false.
   */
  static boolean isNotFound(Context context, String filename) {
    if(filename.length() > 0) {
      SharedPreferences sharedPreferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
      if(sharedPreferences != null) {
        return sharedPreferences.getBoolean("notfound_" + filename, false);
      }
    }

    return false;
  }

  /**
   * Puts the map into the static registry under filename, or removes the entry when map is null; a
   * null or empty filename changes nothing at all.
   */
  public static void registerMap(String filename, AudioCacheMap cacheMap) {
    if(filename != null && filename.length() > 0) {
      if(cacheMaps == null) cacheMaps = new ConcurrentHashMap<>();
      if(cacheMaps != null) {
        if(cacheMap != null) {
          cacheMaps.put(filename, cacheMap);
        } else {
          cacheMaps.remove(filename);
        }
      }
    }
  }

  /**
   * Records in private preferences that filename has been merged away or was missing, so hasCache
   * treats it as handled; apply writes to disk asynchronously.
   */
  private static void markNotFound(Context context, String filename) {
    if(filename != null && filename.length() > 0) {
      SharedPreferences sharedPreferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
      if(sharedPreferences != null) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        if(editor != null) {
          editor.putBoolean("notfound_" + filename, true);
          editor.apply();
        }
      }
    }
  }

  /**
   * Starts a save of the active map only when a change is newer than the last save, so calling it
   * several times without new changes starts nothing.
   */
  private void saveIfChanged() {
    if(hasPendingChanges()) {
      startSaver(currentFilename, cacheMap);
    }
  }
  /**
   * For example, a change at 5000 ms after a save at 4000 ms gives true; once SAVED sets
   * lastSaveTime to 6000 it gives false until the next change.
   */
  private boolean hasPendingChanges() {
    return lastChangeTime > lastSaveTime;
  }

  /**
   * The saver intent carries only the filename, so the map is registered under that name first to
   * make it reachable through getCacheMap. A name already being saved, an empty name or a null map
   * starts nothing.
   */
  private void startSaver(String filename, AudioCacheMap map) {
    if(filename != null && filename.length() > 0 && map != null && !filename.equals(savingFilename)) {
      Intent saverIntent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
      registerMap(filename, map);
      saverIntent.putExtra("com.example.songlyrics.extra.FILENAME", filename);
      savingFilename = filename;

      // ContextCompat starts it as a foreground service on Android O and later and as a plain
      // service before that.
      ContextCompat.startForegroundService(AudioCacheService.this, saverIntent);
    }
  }

  final void saveCache(String filename) {
    startSaver(filename, cacheMap);
  }

  /**
   * Built once and reused, so the texts and progress set in download and in the PROGRESS branch
   * change the same builder; its channel id matches the channel created in onCreate.
   */
  private NotificationCompat.Builder getNotificationBuilder() {
    if(notificationBuilder == null) {
      notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
          .setContentTitle(getString(R.string.status_downloading))
          .setCategory(NotificationCompat.CATEGORY_SERVICE)
          .setSmallIcon(android.R.drawable.stat_sys_download)
          .setTicker("")
          .setOnlyAlertOnce(true)
          .setOngoing(true)
          .setShowWhen(false);
    }

    return notificationBuilder;
  }

  /**
   * Returns null for a null or empty filename, for an unknown name, or before anything was ever
   * registered.
   */
  public static AudioCacheMap getCacheMap(String filename) {
    if(filename != null && filename.length() > 0 && cacheMaps != null) {
      return cacheMaps.get(filename);
    }

    return null;
  }

  /**
   * ArraySet ignores duplicates, so adding a uri that is already listed has no effect.
   */
  private void addDownloading(String uri) {
    if (downloadingSet == null) {
      downloadingSet = new ArraySet<>();
    }

    downloadingSet.add(uri);
  }

  /**
   * Forwards the progress to setProgress on the active map and does nothing once onDestroy has
   * cleared cacheMap.
   */
  public final void setPosition(String uri, int progress) {
    if (cacheMap != null) {
      cacheMap.setProgress(uri, progress);
    }
  }

  /**
   * Goes through the active map, so the status listener stamps the change and broadcasts
   * STATUS_CHANGE.
   */
  public final void setStatus(String uri, Status status) {
    if (cacheMap != null) {
      cacheMap.setStatus(uri, status);
    }
  }

  public final void setDownloaded(String uri, boolean downloaded) {
    if (cacheMap != null) {
      cacheMap.setDownloaded(uri, downloaded);
    }
  }

  /**
   * Detaches the active map when it belongs to filename, so the next loadCache starts afresh; the
   * map stays registered for a save still under way.
   */
  final void unloadCache(String filename) {
    if (cacheMap != null && filename != null && filename.equals(currentFilename)) {
      cacheMap.statusListener = null;
      cacheMap.cacheCallback = null;
      currentFilename = "";
    }
  }

  /**
   * True when the cache file is loaded (a map is registered under it) or was flagged not found
   * (merged and deleted, or missing when a merge was tried).
   */
  static boolean hasCache(Context context, String filename) {
    return getCacheMap(filename) != null || isNotFound(context, filename);
  }

  /** The path in the active map's cache folder of the cached file named fileName. */
  final String getCacheFilePath(String fileName) {
    return new File(cacheMap.getCacheDir(), fileName).getPath();
  }

  /**
   * Announces a finished download with its source uri and target path, used both for downloads of
   * the current file and for the updater's SAVED reply.
   */
  final void broadcastDownloaded(String uri, String path){
    Intent downloadedIntent = new Intent();
    downloadedIntent.setAction("com.example.songlyrics.AudioCache.broadcast.DOWNLOADED");
    downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
    downloadedIntent.putExtra("com.example.songlyrics.extra.FROM_URI", uri);
    downloadedIntent.putExtra("com.example.songlyrics.extra.TO_PATH", path);
    broadcaster.sendBroadcast(downloadedIntent);
  }

  /**
   * Makes the map for filename active. With nothing registered under it, a new empty map is
   * registered and the loader is started; the loaded data arrives later through LOADED. With a
   * registered map, the callbacks are attached, the old map is handed to transferFrom when
   * transfer is set, and the found map becomes active.
   */
  final void loadCache(String filename, boolean transfer) {
    AudioCacheMap map = getCacheMap(filename);

    if(map == null) {
      cacheMap = new AudioCacheMap(cacheCallback);
      cacheMap.statusListener = statusListener;
      registerMap(filename, cacheMap);
      loadFile(filename);
    } else {
      map.cacheCallback = cacheCallback;
      map.statusListener = statusListener;
      // No transfer happens when the found map is already the active one, so a map is never handed
      // to its own transferFrom.
      if(transfer && cacheMap != null && map != cacheMap) map.transferFrom(cacheMap);
      cacheMap = map;
    }

    // Set on both paths, so later download replies are matched against this filename from here on.
    currentFilename = filename;
  }

  /**
   * Starts the loader for filename unless that same name is already loading; a null or empty name
   * starts nothing, and loadingFilename stays set until a loader reply clears it.
   */
  final void loadFile(String filename) {
    if(filename != null && filename.length() > 0 && !filename.equals(loadingFilename)) {
      Intent loaderIntent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
      loaderIntent.putExtra("com.example.songlyrics.extra.FILENAME", filename);
      loadingFilename = filename;
      startService(loaderIntent);

      // A load started for the pending name satisfies it, so the save replies will not start that
      // load a second time.
      if(filename.equals(pendingFilename)) pendingFilename = "";
    }
  }
  /**
   * Announces that the cached file for uri at path was deleted.
   */
  final void broadcastDeleted(final String uri, final String path){
    Intent deletedIntent = new Intent();
    deletedIntent.setAction("com.example.songlyrics.AudioCache.broadcast.DELETED");
    deletedIntent.addCategory(Intent.CATEGORY_DEFAULT);
    deletedIntent.putExtra("com.example.songlyrics.extra.FROM_URI", uri);
    deletedIntent.putExtra("com.example.songlyrics.extra.TO_PATH", path);
    broadcaster.sendBroadcast(deletedIntent);
  }

  /**
   * Pins or unpins uri in the active map; nothing happens when there is no map.
   */
  public final void setPinned(String uri, boolean pinned) {
    if(cacheMap != null) cacheMap.setPinned(uri, pinned);
  }

  @Override
  public final boolean queueDownload(final String uri){
    return download(uri, false, false, null);
  }

  /**
   * Returns true whenever the uri is cached in the active map, even when its path is empty and
   * nothing is done; returns false without a map, with a null or empty uri, with no connection, or
   * when the uri is not cached.
   */
  @Override public final boolean deleteCache(final String uri) {
    if(cacheMap != null && uri != null && uri.length() > 0 && ConnectivityCheck.isConnected()) {
      if(cacheMap.isCached(uri)){
        final String path = cacheMap.getCachePath(uri);
        if(path != null && path.length() > 0) {
          if(new File(path).exists()) {
            // Deletion runs as a task; only its callback unpins the uri, marks it READY and
            // broadcasts DELETED, so until then the entry is left unchanged.
            FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
              @Override public final void onResult(final boolean succeeded) {
                if(succeeded) {
                  cacheMap.setPinned(uri, false);
                  cacheMap.setStatus(uri, Status.READY);
                  broadcastDeleted(uri, path);
                } else {
                  broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
                }
              }
            });
            deleteTask.execute(path);
          } else {
            // The file is already gone, so only the entry is reset and no DELETED broadcast is
            // sent.
            cacheMap.setPinned(uri, false);
            cacheMap.setStatus(uri, Status.READY);
          }
        }
        return true;
      }
    }
    return false;
  }

  /**
   * Sends ERROR naming the uri, or the cache filename, together with a message for the user.
   */
  final void broadcastErrorMessage(String uri, String message) {
    Intent errorIntent = new Intent();
    errorIntent.setAction("com.example.songlyrics.AudioCache.broadcast.ERROR");
    errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
    errorIntent.putExtra("com.example.songlyrics.extra.ERROR_MESSAGE", message);
    errorIntent.putExtra("com.example.songlyrics.extra.FILE", uri);
    broadcaster.sendBroadcast(errorIntent);
  }

  /**
   * False when no download is tracked, because the set is null whenever it is empty.
   */
  final boolean isDownloading(String uri) {
    return downloadingSet != null && uri != null && downloadingSet.contains(uri);
  }

  @Override public final CacheItem getItem(String uri) {
    // Each of these queries delegates to the active map; without one they return an empty item,
    // false or an empty path.
    if(cacheMap != null) return cacheMap.getItem(uri);
    return CacheItem.empty();
  }

  @Override public final boolean hasItem(String uri) {
    if(cacheMap != null) return cacheMap.hasItem(uri);
    return false;
  }

  /**
   * @param uri The uri of the file to check
   * @return True if the supplied uri is present in the cache.
   */
  @Override public final boolean isCached(String uri) {
    if(cacheMap != null) return cacheMap.isCached(uri);
    return false;
  }

  @Override public final String getCachePath(String uri) {
    if(cacheMap != null) return cacheMap.getCachePath(uri);
    return "";
  }

  /**
   * Announces that the map for filename is loaded, or merged into the active map.
   */
  final void broadcastLoaded(String filename) {
    Intent intent = new Intent();
    intent.setAction("com.example.songlyrics.AudioCache.broadcast.LOADED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.example.songlyrics.extra.FILENAME", filename);
    broadcaster.sendBroadcast(intent);
  }

  /**
   * Announces that a save or load of filename was cancelled.
   */
  final void broadcastCancelled(String filename) {
    Intent intent = new Intent();
    intent.setAction("com.example.songlyrics.AudioCache.broadcast.CANCELLED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.example.songlyrics.extra.FILENAME", filename);
    broadcaster.sendBroadcast(intent);
  }

  @Override public IBinder onBind(Intent intent) {
    // Each bind gets a new binder wrapping this service.
    return new ServiceBinder<>(this);
  }

  @Override public boolean onUnbind(Intent intent) {
    // Returning true asks Android to call onRebind when a client binds again after all clients
    // have unbound.
    return true;
  }

  /**
   * Sets up the notification channel, the active map's listener and the four receivers; the null
   * checks keep a receiver from being registered twice.
   */
  @Override public void onCreate() {
    super.onCreate();

    broadcaster = LocalBroadcastManager.getInstance(this);
    notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    // Notification channels exist only from Android O; the id audio_cache matches the builder's,
    // and low importance with lights, vibration and badge off keeps the download notification
    // quiet.
    if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
      NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
      channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
      channel.setShowBadge(false);
      channel.enableLights(false);
      channel.enableVibration(false);
      notificationManager.createNotificationChannel(channel);
    }

    // Replaces a missing map or the shared EMPTY map with a new one, so the listener below is
    // never attached to EMPTY.
    if(cacheMap == null || cacheMap == AudioCacheMap.EMPTY) cacheMap = new AudioCacheMap(cacheCallback);
    cacheMap.statusListener = statusListener;

    if(downloaderReceiver == null) {
      IntentFilter filter = new IntentFilter("com.example.songlyrics.FileDownloader.broadcast.DOWNLOADED");
      filter.addAction("com.example.songlyrics.FileDownloader.broadcast.DOWNLOADING");
      filter.addAction("com.example.songlyrics.FileDownloader.broadcast.PROGRESS");
      filter.addAction("com.example.songlyrics.FileDownloader.broadcast.CANCELLED");
      filter.addAction("com.example.songlyrics.FileDownloader.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      downloaderReceiver = new FileDownloaderReceiver();
      if(downloaderReceiver != null) broadcaster.registerReceiver(downloaderReceiver, filter);
    }

    if(saverReceiver == null) {
      IntentFilter filter = new IntentFilter("com.example.songlyrics.AudioCacheSaver.broadcast.SAVED");
      filter.addAction("com.example.songlyrics.AudioCacheSaver.broadcast.CANCELLED");
      filter.addAction("com.example.songlyrics.AudioCacheSaver.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      saverReceiver = new AudioCacheSaverReceiver();
      if(saverReceiver != null) {
        broadcaster.registerReceiver(saverReceiver, filter);
        // Clearing the guard here means a save can start as soon as the receiver is there to hear
        // its reply.
        savingFilename = "";
      }
    }

    if(loaderReceiver == null) {
      IntentFilter filter = new IntentFilter("com.example.songlyrics.AudioCacheLoader.broadcast.LOADED");
      filter.addAction("com.example.songlyrics.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
      filter.addAction("com.example.songlyrics.AudioCacheLoader.broadcast.CANCELLED");
      filter.addAction("com.example.songlyrics.AudioCacheLoader.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      loaderReceiver = new AudioCacheLoaderReceiver();
      if(loaderReceiver != null) {
        broadcaster.registerReceiver(loaderReceiver, filter);
        // Likewise clears the load guard once the loader's replies can be received.
        loadingFilename = "";
      }
    }

    if(updaterReceiver == null) {
      IntentFilter filter = new IntentFilter("com.example.songlyrics.AudioCacheUpdater.broadcast.SAVED");
      filter.addAction("com.example.songlyrics.AudioCacheUpdater.broadcast.CANCELLED");
      filter.addAction("com.example.songlyrics.AudioCacheUpdater.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      updaterReceiver = new AudioCacheUpdaterReceiver();
      if(updaterReceiver != null) broadcaster.registerReceiver(updaterReceiver, filter);
    }
  }

  /**
   * Unregisters every receiver, starts a save if there are unsaved changes, and then detaches the
   * active map from this service's listener and callback.
   */
  @Override public void onDestroy() {
    if(downloaderReceiver != null) {
      broadcaster.unregisterReceiver(downloaderReceiver);
      downloaderReceiver = null;
    }

    if(saverReceiver != null) {
      broadcaster.unregisterReceiver(saverReceiver);
      saverReceiver = null;
      savingFilename = "";
    }

    if(loaderReceiver != null) {
      broadcaster.unregisterReceiver(loaderReceiver);
      loaderReceiver = null;
      loadingFilename = "";
    }

    if(updaterReceiver != null) {
      broadcaster.unregisterReceiver(updaterReceiver);
      updaterReceiver = null;
    }

    // The save is started before cacheMap is cleared, because startSaver needs the map and
    // registers it under currentFilename.
    saveIfChanged();

    if(cacheMap != null) {
      cacheMap.statusListener = null;
      cacheMap.cacheCallback = null;
    }

    cacheMap = null;

    super.onDestroy();
  }

  @Override public void onLowMemory() {
    super.onLowMemory();
  }

  @Override public void onTaskRemoved(Intent rootIntent) {
    super.onTaskRemoved(rootIntent);
  }

  @Override public int onStartCommand(Intent intent, int flags, int startId) {
    // Every command is expected to carry an action; the branches below compare it against the
    // known actions one by one.
    String action = intent.getAction();

    if(action.equals("com.example.songlyrics.AudioCache.action.START")) {
      // nothing to do, starting the service is enough
    } else if(action.equals("com.example.songlyrics.AudioCache.action.SAVE_CACHE")) {
      String filename = intent.getStringExtra("com.example.songlyrics.extra.FILENAME");
      // An empty or missing FILENAME falls back to the current cache filename.
      if((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) filename = currentFilename;
      // With ONLY_IF_CHANGED the save runs only when hasPendingChanges is true; otherwise it
      // always runs, subject to startSaver's own guards.
      if(!intent.getBooleanExtra("com.example.songlyrics.extra.ONLY_IF_CHANGED", false) || hasPendingChanges()) saveCache(filename);
    } else if(action.equals("com.example.songlyrics.AudioCache.action.LOAD_CACHE")) {
      String filename = intent.getStringExtra("com.example.songlyrics.extra.FILENAME");
      if((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) filename = currentFilename;
      // Only the loader is started here; the map itself is applied when LOADED arrives naming the
      // current file.
      loadFile(filename);
    } else if(action.equals("com.example.songlyrics.AudioCache.action.SET_ITEM")) {
      // not handled
    } else if(action.equals("com.example.songlyrics.AudioCache.action.DOWNLOAD")) {
      download(
          intent.getStringExtra("com.example.songlyrics.extra.FROM_URI"),
          intent.getBooleanExtra("com.example.songlyrics.extra.OVERWRITE", false),
          intent.getBooleanExtra("com.example.songlyrics.extra.AUTOPLAY", false),
          intent.getParcelableExtra("com.example.songlyrics.extra.AUTOPLAY_INTENT"));
    } else if(action.equals("com.example.songlyrics.AudioCache.action.DELETE")) {
      deleteCache(intent.getStringExtra("com.example.songlyrics.extra.FROM_URI"));
    }

    // The system does not restart the service with these commands after it has been killed.
    return START_NOT_STICKY;
  }

  /**
   * Turns the downloader's broadcasts into status changes on the active map, AudioCache broadcasts
   * and notification updates, and balances activeDownloads when a download ends.
   */
  public class FileDownloaderReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      String filename = intent.getStringExtra("com.example.songlyrics.extra.AUDIO_CACHE_FILENAME");
      // Compares the filename stamped by download with the current one; it is false when the reply
      // carries no filename.
      boolean isCurrent = filename != null && filename.equals(currentFilename);
      if("com.example.songlyrics.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
        String uri = intent.getStringExtra("com.example.songlyrics.extra.FROM_URI");
        if(uri != null && uri.length() > 0) {
          // Events for another cache file are still applied when the active map happens to hold
          // the same uri.
          if (isCurrent || cacheMap.hasItem(uri)) {
            String path = intent.getStringExtra("com.example.songlyrics.extra.TO_PATH");
            cacheMap.setStatus(uri, Status.DOWNLOADING);
            // Adding here also tracks downloads that this service did not start through download.
            addDownloading(uri);
            Intent downloadingIntent = new Intent();
            downloadingIntent.setAction("com.example.songlyrics.AudioCache.broadcast.DOWNLOADING");
            downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
            downloadingIntent.putExtra("com.example.songlyrics.extra.FROM_URI", uri);
            downloadingIntent.putExtra("com.example.songlyrics.extra.TO_PATH", path);
            broadcaster.sendBroadcast(downloadingIntent);
          }
        }
      }
      if("com.example.songlyrics.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
        String uri = intent.getStringExtra("com.example.songlyrics.extra.FROM_URI");
        if(uri != null && uri.length() > 0) {
          if (isCurrent || cacheMap.hasItem(uri)) {
            String path = intent.getStringExtra("com.example.songlyrics.extra.TO_PATH");
            // A finished download is pinned and marked DOWNLOADED in the active map.
            cacheMap.setPinned(uri, true);
            cacheMap.setStatus(uri, Status.DOWNLOADED);

            // The autoplay intent is fired only when the request asked for it; a cancelled
            // PendingIntent is ignored.
            if(intent.getBooleanExtra("com.example.songlyrics.extra.AUTOPLAY", false)) {
              PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.songlyrics.extra.AUTOPLAY_INTENT");
              if(autoplayIntent != null) {
                try {
                  autoplayIntent.send();
                } catch(PendingIntent.CanceledException ignored) {
                }
              }
            }

            // Worked out before the uri leaves the set, since afterwards isDownloading would
            // report false for it.
            boolean hadDownloadNotification = (isCurrent || isDownloading(uri));
            if (downloadingSet != null) {
              downloadingSet.remove(uri);
              if (downloadingSet.isEmpty()) downloadingSet = null;
            }
            broadcastDownloaded(uri, path);

            if (hadDownloadNotification) {
              --activeDownloads;
              // When the last download ends, changes are saved before stopForeground(true) removes
              // the shared notification.
              if (activeDownloads <= 0) {
                activeDownloads = 0;
                saveIfChanged();
                stopForeground(true);
              }
            }
          }

          // This runs even when the active map does not hold the uri, as long as the reply belongs
          // to another cache file.
          if(!isCurrent) {
            // the download belongs to another cache file, let the updater record it there
            final String path = intent.getStringExtra("com.example.songlyrics.extra.TO_PATH");
            if (filename != null && filename.length() > 0 && uri != null && uri.length() > 0 && path != null &&
                path.length() > 0) {
              Intent updateIntent = new Intent("com.example.songlyrics.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
              // All extras of the downloader's broadcast are copied first, so AUTOPLAY and
              // AUTOPLAY_INTENT are passed along to the updater as well.
              if(intent != null) updateIntent.putExtras(intent.getExtras());
              updateIntent.putExtra("com.example.songlyrics.extra.AUDIO_CACHE_FILENAME", filename);
              updateIntent.putExtra("com.example.songlyrics.extra.KEY", uri);
              updateIntent.putExtra("com.example.songlyrics.extra.PATH", path);

              ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
            }
          }
        }
      } else if("com.example.songlyrics.FileDownloader.broadcast.PROGRESS".equals(action)) {
        String uri = intent.getStringExtra("com.example.songlyrics.extra.FROM_URI");
        if(uri != null && uri.length() > 0) {
          if (isCurrent || cacheMap.hasItem(uri)) {
            long progressBytes = intent.getLongExtra("com.example.songlyrics.extra.PROGRESS_BYTES", 0);
            long totalBytes = intent.getLongExtra("com.example.songlyrics.extra.TOTAL_BYTES", 0);
            String path = intent.getStringExtra("com.example.songlyrics.extra.TO_PATH");
            String filenameText = "";
            if (path != null) {
              // Keeps the last path segment for the notification text: "/music/cache/song.mp3"
              // gives "song.mp3", a path with only backslashes splits on the last one, and a path
              // with no separator is used whole.
              int end = path.lastIndexOf('/');
              if (end < 0) end = path.lastIndexOf('\\');
              if (end >= 0) {
                filenameText = path.substring(end + 1);
              } else {
                filenameText = path;
              }
            }
            // The byte counts are narrowed to int for setProgress, with the total as its maximum.
            Notification notification = getNotificationBuilder()
                .setContentText(filenameText)
                .setProgress((int) totalBytes, (int) progressBytes, false)
                .build();
            // Uses the id passed to startForeground, so this updates the existing download
            // notification in place rather than adding another.
            notificationManager.notify(R.id.audio_download_notification, notification);
          }
        }
      } else if("com.example.songlyrics.FileDownloader.broadcast.CANCELLED".equals(action)) {
        String uri = intent.getStringExtra("com.example.songlyrics.extra.FROM_URI");
        if(uri != null && uri.length() > 0) {
          if (isCurrent || cacheMap.hasItem(uri)) {
            cacheMap.setStatus(uri, Status.CANCELLED);
            // Only downloads this service tracks or that belong to the current file are
            // decremented, keeping the count in step with the notification.
            if (isCurrent || isDownloading(uri)) {
              if (downloadingSet != null) {
                downloadingSet.remove(uri);
                if (downloadingSet.isEmpty()) downloadingSet = null;
              }
              --activeDownloads;
              if (activeDownloads <= 0) {
                activeDownloads = 0;
                saveIfChanged();
                stopForeground(true);
              }
            }
          }
        }
      } else if("com.example.songlyrics.FileDownloader.broadcast.ERROR".equals(action)) {
        String uri = intent.getStringExtra("com.example.songlyrics.extra.FROM_URI");
        if(uri != null && uri.length() > 0) {
          if (isCurrent || cacheMap.hasItem(uri)) {
            cacheMap.setStatus(uri, Status.ERROR);
            String errorMessage = intent.getStringExtra("com.example.songlyrics.extra.ERROR_MESSAGE");
            // The downloader's message is forwarded when there is one; otherwise the generic error
            // without a file is sent.
            if (errorMessage != null && errorMessage.length() > 0) {
              Intent errorIntent = new Intent();
              errorIntent.setAction("com.example.songlyrics.AudioCache.broadcast.ERROR");
              errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
              errorIntent.putExtra("com.example.songlyrics.extra.ERROR_MESSAGE", errorMessage);
              errorIntent.putExtra("com.example.songlyrics.extra.FILE", uri);
              broadcaster.sendBroadcast(errorIntent);
            } else {
              broadcastError();
            }
            if (isCurrent || isDownloading(uri)) {
              if (downloadingSet != null) {
                downloadingSet.remove(uri);
                if (downloadingSet.isEmpty()) downloadingSet = null;
              }
              --activeDownloads;
              if (activeDownloads <= 0) {
                activeDownloads = 0;
                saveIfChanged();
                stopForeground(true);
              }
            }
          }
        }
      }
    }
  }

  /**
   * Handles the updater's replies for downloads that were recorded in another cache file: fires
   * autoplay and, when the uri was still tracked, finishes its bookkeeping.
   */
  public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if("com.example.songlyrics.AudioCacheUpdater.broadcast.SAVED".equals(action)){
        String uri = intent.getStringExtra("com.example.songlyrics.extra.KEY");
        if(uri != null && uri.length() > 0) {
          String path = intent.getStringExtra("com.example.songlyrics.extra.PATH");

          if(intent.getBooleanExtra("com.example.songlyrics.extra.AUTOPLAY", false)) {
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.songlyrics.extra.AUTOPLAY_INTENT");
            if(autoplayIntent != null) {
              try {
                autoplayIntent.send();
              } catch(PendingIntent.CanceledException ignored) {
              }
            }
          }

          // A uri that is still tracked releases its share of the notification; an untracked one
          // only gets the DOWNLOADED broadcast.
          if (isDownloading(uri)) {
            downloadingSet.remove(uri);
            if (downloadingSet.isEmpty()) downloadingSet = null;

            broadcastDownloaded(uri, path);
            --activeDownloads;
            if (activeDownloads <= 0) {
              activeDownloads = 0;
              saveIfChanged();
              stopForeground(true);
            }
          } else {
            broadcastDownloaded(uri, path);
          }
        }
      } else if("com.example.songlyrics.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
        String uri = intent.getStringExtra("com.example.songlyrics.extra.KEY");
        // Cancellation and error release a tracked uri in the same way as SAVED, but send no
        // broadcast.
        if(uri != null && uri.length() > 0 && isDownloading(uri)) {
          if (downloadingSet != null) {
            downloadingSet.remove(uri);
            if (downloadingSet.isEmpty()) downloadingSet = null;
          }
          --activeDownloads;
          if (activeDownloads <= 0) {
            activeDownloads = 0;
            saveIfChanged();
            stopForeground(true);
          }
        }
      } else if("com.example.songlyrics.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
        String uri = intent.getStringExtra("com.example.songlyrics.extra.KEY");
        if(uri != null && uri.length() > 0 && isDownloading(uri)) {
          if (downloadingSet != null) {
            downloadingSet.remove(uri);
            if (downloadingSet.isEmpty()) downloadingSet = null;
          }
          --activeDownloads;
          if (activeDownloads <= 0) {
            activeDownloads = 0;
            saveIfChanged();
            stopForeground(true);
          }
        }
      }
    }
  }

  /**
   * Handles replies for the save named in savingFilename; replies for other names are ignored.
   * Each reply clears the guard and then starts the pending load, if any.
   */
  public class AudioCacheSaverReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if("com.example.songlyrics.AudioCacheSaver.broadcast.SAVED".equals(action)) {
        String filename = intent.getStringExtra("com.example.songlyrics.extra.FILENAME");
        if(filename != null && filename.equals(savingFilename)) {
          // Only a successful save stamps lastSaveTime, so after a cancel or error
          // hasPendingChanges still reports the changes and a later save can try again.
          lastSaveTime = System.currentTimeMillis();
          Intent savedIntent = new Intent();
          savedIntent.setAction("com.example.songlyrics.AudioCache.broadcast.SAVED");
          savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
          savedIntent.putExtra("com.example.songlyrics.extra.FILENAME", filename);
          broadcaster.sendBroadcast(savedIntent);
          savingFilename = "";
          // The pending load waits for the save to finish first.
          if(pendingFilename != null && pendingFilename.length() > 0) {
            loadFile(pendingFilename);
            pendingFilename = "";
          }
        }
      } else if("com.example.songlyrics.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
        String filename = intent.getStringExtra("com.example.songlyrics.extra.FILENAME");
        if(filename != null && filename.equals(savingFilename)) {
          broadcastCancelled(filename);
          savingFilename = "";
          if(pendingFilename != null && pendingFilename.length() > 0) {
            loadFile(pendingFilename);
            pendingFilename = "";
          }
        }
      } else if("com.example.songlyrics.AudioCacheSaver.broadcast.ERROR".equals(action)) {
        String filename = intent.getStringExtra("com.example.songlyrics.extra.FILENAME");
        if(filename != null && filename.equals(savingFilename)) {
          broadcastError();
          savingFilename = "";
          if(pendingFilename != null && pendingFilename.length() > 0) {
            loadFile(pendingFilename);
            pendingFilename = "";
          }
        }
      }
    }
  }

  /**
   * Handles the loader's replies, both for plain loads of a cache file and for merges, where
   * another file's map is folded into the active one.
   */
  public class AudioCacheLoaderReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if("com.example.songlyrics.AudioCacheLoader.broadcast.LOADED".equals(action)) {
        String filename = intent.getStringExtra("com.example.songlyrics.extra.FILENAME");
        if(filename != null && filename.length() > 0) {
          // A merge applies only to a file other than the current one whose map is already
          // registered. For example, with current file a and merged file b, b's map takes over a's
          // entries, is registered under a, b is dropped from the registry, its file is deleted
          // and it is flagged not found.
          if (intent.getBooleanExtra("com.example.songlyrics.extra.MERGE_AND_DELETE", false)) {
            boolean refresh = false;

            if (filename.length() > 0 && !filename.equals(currentFilename)) {
              AudioCacheMap map = getCacheMap(filename);

              if (map != null) {
                map.cacheCallback = cacheCallback;
                map.statusListener = statusListener;
                if (map != cacheMap && cacheMap != null) map.transferFrom(cacheMap);
                cacheMap = map;

                // The merged map now stands for the current file under its name in the registry.
                registerMap(currentFilename, cacheMap);

                // getFileStreamPath resolves the name in the app's private files directory.
                File file = getFileStreamPath(filename);
                final String path = file.getAbsolutePath();
                if (file.exists()) {
                  FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                    @Override public final void onResult(final boolean succeeded) {
                      // the result of deleting the merged file is ignored
                    }
                  });
                  deleteTask.execute(path);
                }

                // Flagging the merged name makes hasCache report it as handled, even though it is
                // removed from the registry next.
                markNotFound(AudioCacheService.this, filename);

                if (filename.length() > 0 && cacheMaps != null) cacheMaps.remove(filename);

                refresh = true;
              }
            }

            if (refresh) {
              // The merge counts as a change, so the merged map is saved under the current
              // filename later.
              lastChangeTime = System.currentTimeMillis();
              broadcastLoaded(filename);
            }
          } else {
            // Plain loads are applied only for the current file; a reply for any other file only
            // clears loadingFilename when it names that file.
            if (filename.equals(currentFilename)) {
              // loadCache looks the map up again through getCacheMap, so it adopts whatever
              // is now registered under the filename; with transfer, the map held until now is
              // passed to transferFrom.
              loadCache(filename, true);

              // A load of the pending name has now finished, so that load is not started again.
              if (filename.equals(pendingFilename)) pendingFilename = "";

              // The loaded map counts as changed, so the next saveIfChanged writes it.
              lastChangeTime = System.currentTimeMillis();
              broadcastLoaded(filename);
              loadingFilename = "";
            } else if (filename.equals(loadingFilename)) {
              loadingFilename = "";
            }
          }
        }
      } else if("com.example.songlyrics.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
        String filename = intent.getStringExtra("com.example.songlyrics.extra.FILENAME");
        // Only a cancel for the load in progress is reported and clears the guard.
        if(filename != null && filename.equals(loadingFilename)) {
          broadcastCancelled(filename);
          loadingFilename = "";
        }
      } else if("com.example.songlyrics.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
        String filename = intent.getStringExtra("com.example.songlyrics.extra.FILENAME");
        boolean merged = intent.getBooleanExtra("com.example.songlyrics.extra.MERGE_AND_DELETE", false);

        // A file that is missing during a merge is just flagged, so it is not tried again; for a
        // plain load of the file in progress, a generic error is sent instead.
        if(merged) {
          markNotFound(AudioCacheService.this, filename);
        } else {
          if(filename != null && filename.equals(loadingFilename)) {
            broadcastError();
            loadingFilename = "";
          }
        }
      } else if("com.example.songlyrics.AudioCacheLoader.broadcast.ERROR".equals(action)) {
        String filename = intent.getStringExtra("com.example.songlyrics.extra.FILENAME");
        // Errors during a merge are not reported; only an error for the plain load in progress
        // sends a generic error and clears the guard.
        if (!intent.getBooleanExtra("com.example.songlyrics.extra.MERGE_AND_DELETE", false)) {
          if(filename != null && filename.equals(loadingFilename)) {
            broadcastError();
            loadingFilename = "";
          }
        }
      }
    }
  }
}
